/*
 * Builds one vertical pager page per action from the BannerPager's data. Each page is a list of
 * labels, and each label has a nested grid of photos ending in a placeholder cell. Live page lists
 * are tracked by position in pageLists, so refresh and selectItem reach only pages the pager has
 * built. Label events from the shared OrderPhotoLabelDataViewModel drive the changes: an update
 * redraws every live page, while data events mutate the matching LabelData in place before
 * redrawing. Cell taps go back to the view model, the activity or the media viewer.
 */
package com.zentafen.m.feature.orderphoto.v2.upload;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.calneno.common.framework.livevw.ActionEvent;
import com.calneno.common.view.viewpager.VerticalViewPager;
import com.calneno.order.photo.database.TaskStateFormatter;
import com.zentafen.m.R;
import com.zentafen.m.feature.mediaviewer.MediaType;
import com.zentafen.m.feature.mediaviewer.MediaViewerAlbum;
import com.zentafen.m.feature.mediaviewer.MediaViewerItem;
import com.zentafen.m.feature.mediaviewer.MediaViewerPluginActivity;
import com.zentafen.m.feature.orderphoto.LegendSampleDialog;
import com.zentafen.m.feature.orderphoto.OrderPhotoLabelDataViewModel;
import com.zentafen.m.tool.BannerPager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import model.ActionItem;
import model.LabelData;
import model.LegendSampleData;
import model.PhotoData;

/**
 * The pages of the upload screen, one per action: each lists the action's labels with a grid of
 * their photos and an "add" cell. The add cell picks photos (camera or album) through the label
 * view model; picked photos join their label and go to the screen to upload, photos deleted in the
 * viewer leave it, and update events redraw the states and progress.
 */
public class CategoryPageAdapter extends PagerAdapter {

    /**
     * Grid width of each label's photo list. A label with max 5 and 2 photos shows 2 photos plus
     * the add cell, which fill one row of 3.
     */
    private static final int PHOTO_COLUMNS = 3;

    private final OrderPhotoUploadActivity activity;
    private final VerticalViewPager viewPager;
    private final BannerPager<ActionItem> pageSwitcher;
    private final OrderPhotoLabelDataViewModel labelDataViewModel;
    /**
     * Keyed by pager position. Entries are filled in instantiateItem and removed in destroyItem.
     */
    private final SparseArray<RecyclerView> pageLists = new SparseArray<>();

    public CategoryPageAdapter(OrderPhotoUploadActivity activity, VerticalViewPager viewPager, BannerPager<ActionItem> pageSwitcher) {
        this.activity = activity;
        this.viewPager = viewPager;
        this.pageSwitcher = pageSwitcher;
        // The view model comes from the activity's scope, so this adapter shares the instance with
        // anything else asking that activity. The observer is bound to the activity's lifecycle.
        this.labelDataViewModel = ViewModelProviders.of(activity).get(OrderPhotoLabelDataViewModel.class);
        labelDataViewModel.getLiveData().observe(activity, this::onLabelEvent);
    }

    @Override
    public int getCount() {
        // The page count follows the banner's item count, and getAction maps a position to a data
        // index through toRealPosition.
        return pageSwitcher.getItemCount();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key object, so identity is the
        // match.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(container.getContext()).inflate(R.layout.page_order_photo_action, container, false);
        RecyclerView list = page.findViewById(R.id.rv_labels);
        list.setLayoutManager(new LinearLayoutManager(container.getContext()));
        list.setAdapter(new LabelAdapter(getAction(position)));
        pageLists.put(position, list);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        pageLists.remove(position);
    }

    private ActionItem getAction(int position) {
        return pageSwitcher.getData().get(pageSwitcher.toRealPosition(position));
    }

    /**
     * Shows the action's page and scrolls it to the label.
     */
    public void selectItem(int actionIndex, int labelIndex, int photoIndex) {
        viewPager.setCurrentItem(actionIndex, false);
        // When the target page has not been built, the pager still switches but no scroll happens.
        RecyclerView list = pageLists.get(actionIndex);
        if (list != null) {
            list.scrollToPosition(labelIndex);
        }
    }

    /**
     * Redraws every page that exists.
     */
    void refresh() {
        for (int i = 0; i < pageLists.size(); i++) {
            // Each label list rebinds its holders, and bind creates a fresh PhotoAdapter, so the
            // nested grids also show the changed photo lists.
            RecyclerView.Adapter<?> adapter = pageLists.valueAt(i).getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void onLabelEvent(ActionEvent<LabelData> event) {
        if (event == null) {
            return;
        }
        // Update events only redraw. Data events carry a LabelData whose eventId picks the step: 1
        // adds picked photos, 2 removes deleted ones, and any other id is ignored.
        if (event.type == OrderPhotoLabelDataViewModel.ACTION_UPDATE) {
            refresh();
        } else if (event.type == ActionEvent.TYPE_DATA && event.data != null) {
            if (event.data.eventId == 1) {
                addPickedPhotos(event.data);
            } else if (event.data.eventId == 2) {
                removeDeletedPhotos(event.data);
            }
        }
    }

    /**
     * Linear search over all actions. An empty categoryId matches any category. So if one action
     * has two labels with the same labelId in different categories, the first one in list order
     * wins.
     */
    private LabelData findLabel(String categoryId, String actionId, String labelId) {
        List<ActionItem> actions = pageSwitcher.getData();
        if (actions == null) {
            return null;
        }
        for (ActionItem action : actions) {
            if (action.labels == null || !TextUtils.equals(action.actionId, actionId)) {
                continue;
            }
            for (LabelData label : action.labels) {
                if (TextUtils.equals(label.labelId, labelId)
                        && (TextUtils.isEmpty(categoryId) || TextUtils.equals(label.categoryId, categoryId))) {
                    return label;
                }
            }
        }
        return null;
    }

    /**
     * Picked photos go before the add cell, as many as the label still takes, and are handed to the
     * screen to upload.
     */
    private void addPickedPhotos(LabelData picked) {
        LabelData label = findLabel(picked.categoryId, picked.actionId, picked.labelId);
        // An unknown label or an empty pick returns early, so the activity is never handed an
        // empty upload list.
        if (label == null || picked.photos == null || picked.photos.isEmpty()) {
            return;
        }
        if (label.photos == null) {
            label.photos = new ArrayList<>();
        }
        // Placeholders are removed first so they neither count toward the max nor end up between
        // real photos; one is appended again at the end. Example with max 3, photos [A, +] and
        // picks [B, C, D]: + is dropped, B joins and fills the label, C and D are skipped, and no
        // add cell comes back because the label is full.
        removePlaceholders(label);
        List<PhotoData> added = new ArrayList<>();
        for (PhotoData photo : picked.photos) {
            if (label.photos.size() >= label.getMaxCount()) {
                break;
            }
            label.photos.add(photo);
            added.add(photo);
        }
        // The new add cell carries the orderId of the first picked photo.
        addPlaceholderIfRoom(label, picked.photos.get(0).orderId);
        refresh();
        // Only the photos that fit are passed on. The rest of picked.photos is not uploaded.
        activity.saveAllToUpload(added);
    }

    private void removeDeletedPhotos(LabelData deleted) {
        if (deleted.photos == null) {
            return;
        }
        for (PhotoData photo : deleted.photos) {
            // Each deleted photo is looked up by its own ids rather than by the event's, so one
            // event can change several labels.
            LabelData label = findLabel(photo.categoryId, photo.actionId, photo.labelId);
            if (label == null || label.photos == null) {
                continue;
            }
            removePlaceholders(label);
            Iterator<PhotoData> iterator = label.photos.iterator();
            while (iterator.hasNext()) {
                // Matching uses PhotoData.equals, and every equal entry is removed, not only the
                // first.
                if (photo.equals(iterator.next())) {
                    iterator.remove();
                }
            }
            // Once the label has room again, the add cell returns at the end.
            addPlaceholderIfRoom(label, photo.orderId);
        }
        refresh();
    }

    /**
     * Expects label.photos to be non-null; both callers check for it or create it first.
     */
    private static void removePlaceholders(LabelData label) {
        Iterator<PhotoData> iterator = label.photos.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isPlaceholder()) {
                iterator.remove();
            }
        }
    }

    /**
     * Appends at most one placeholder. Callers run removePlaceholders first, so a label never
     * holds two.
     */
    private static void addPlaceholderIfRoom(LabelData label, String orderId) {
        if (label.photos.size() < label.getMaxCount()) {
            PhotoData placeholder = PhotoData.createPlaceholder(label);
            placeholder.orderId = orderId;
            label.photos.add(placeholder);
        }
    }

    /**
     * Counts real photos only. The result feeds the count text and the room left for picking.
     */
    private static int countPhotos(LabelData label) {
        int count = 0;
        if (label.photos != null) {
            for (PhotoData photo : label.photos) {
                if (!photo.isPlaceholder()) {
                    count++;
                }
            }
        }
        return count;
    }

    private void onPhotoClick(LabelData label, PhotoData photo) {
        if (photo.isPlaceholder()) {
            // Room is the max minus the real photos. For example, max 9 with 6 photos lets the
            // picker take up to 3, and a full label ignores the tap.
            int room = label.getMaxCount() - countPhotos(label);
            if (room > 0) {
                labelDataViewModel.pickPhotos(activity, photo, room, true);
            }
        } else if (photo.status == TaskStateFormatter.STATE_FAILED) {
            activity.onFailureRetry();
        } else {
            openViewer(label, photo);
        }
    }

    /**
     * The label's photos in the media viewer. Each item's id is
     * order_category_action_label_importTime_serverId, which the label view model reads back when
     * the viewer deletes a photo.
     */
    private void openViewer(LabelData label, PhotoData shown) {
        List<MediaViewerItem> items = new ArrayList<>();
        // showIndex counts only real photos, because placeholders are skipped before items are
        // added. The shown photo is matched by identity; if none matches, the viewer opens at the
        // first item.
        int showIndex = 0;
        for (PhotoData photo : label.photos) {
            if (photo.isPlaceholder()) {
                continue;
            }
            if (photo == shown) {
                showIndex = items.size();
            }
            // A null server id leaves the last part empty, so the id then ends with an underscore.
            String id = photo.orderId + "_" + photo.categoryId + "_" + photo.actionId + "_" + photo.labelId
                    + "_" + photo.getImportTime() + "_" + (photo.id == null ? "" : photo.id);
            // The cover uses the remote url, or the local path when url is empty.
            String cover = TextUtils.isEmpty(photo.url) ? photo.path : photo.url;
            MediaViewerItem item = new MediaViewerItem(MediaType.IMAGE, id, null, photo.url, cover);
            item.setFrom(OrderPhotoUploadActivity.MEDIA_VIEWER_SOURCE);
            MediaViewerItem.MediaInfo info = new MediaViewerItem.MediaInfo();
            info.id = photo.id;
            info.url = photo.url;
            info.path = photo.path;
            info.latitude = photo.latitude;
            info.longitude = photo.longitude;
            info.address = photo.address;
            info.timeShot = photo.timeShot;
            info.canDelete = true;
            info.name = photo.name;
            item.setExif(info);
            items.add(item);
        }
        MediaViewerPluginActivity.start(activity, new MediaViewerAlbum(label.labelName, null, items, showIndex));
    }

    private String stateText(PhotoData photo) {
        // Maps the numeric status to a string. 3 and 5 share the paused text, any unlisted value
        // shows waiting, and only the uploading text takes the progress argument.
        switch (photo.status) {
            case 4:
                return activity.getString(R.string.order_photo_state_uploaded);
            case 2:
                return activity.getString(R.string.order_photo_state_uploading, photo.progress);
            case 1:
                return activity.getString(R.string.order_photo_state_failed);
            case 3:
            case 5:
                return activity.getString(R.string.order_photo_state_paused);
            default:
                return activity.getString(R.string.order_photo_state_waiting);
        }
    }

    /**
     * The labels of one action.
     */
    private class LabelAdapter extends RecyclerView.Adapter<LabelHolder> {
        private final ActionItem action;

        LabelAdapter(ActionItem action) {
            this.action = action;
        }

        @NonNull
        @Override
        public LabelHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new LabelHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_photo_label, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull LabelHolder holder, int position) {
            // Only reached when getItemCount is above 0, so labels is non-null here.
            holder.bind(action.labels.get(position));
        }

        @Override
        public int getItemCount() {
            return action.labels == null ? 0 : action.labels.size();
        }
    }

    private class LabelHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView countView;
        private final TextView sampleView;
        private final RecyclerView photoList;

        LabelHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_label_name);
            countView = itemView.findViewById(R.id.tv_label_count);
            sampleView = itemView.findViewById(R.id.tv_label_sample);
            photoList = itemView.findViewById(R.id.rv_label_photos);
            // Nested scrolling is off so the grid moves with the outer label list instead of
            // scrolling on its own.
            photoList.setLayoutManager(new GridLayoutManager(itemView.getContext(), PHOTO_COLUMNS));
            photoList.setNestedScrollingEnabled(false);
        }

        void bind(LabelData label) {
            nameView.setText(label.labelName);
            // Passes the real-photo count and the max. The placeholder is never counted, so 2
            // photos plus an add cell with max 5 give 2 and 5.
            countView.setText(activity.getString(R.string.order_photo_label_count, countPhotos(label), label.getMaxCount()));
            LegendSampleData sample = label.sample;
            if (LegendSampleData.isValid(sample)) {
                sampleView.setVisibility(View.VISIBLE);
                // Holders are reused, so the click listener is set again on every bind to capture
                // this label's sample.
                sampleView.setOnClickListener(v -> new LegendSampleDialog(activity).setData(sample).show());
            } else {
                sampleView.setVisibility(View.GONE);
            }
            // A new PhotoAdapter per bind ties the grid to this label's live photos list, which is
            // why refresh reaches the grids too.
            photoList.setAdapter(new PhotoAdapter(label));
        }
    }

    private class PhotoAdapter extends RecyclerView.Adapter<PhotoHolder> {
        private final LabelData label;

        PhotoAdapter(LabelData label) {
            this.label = label;
        }

        @NonNull
        @Override
        public PhotoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PhotoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_photo_photo, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoHolder holder, int position) {
            holder.bind(label, label.photos.get(position));
        }

        @Override
        public int getItemCount() {
            return label.photos == null ? 0 : label.photos.size();
        }
    }

    private class PhotoHolder extends RecyclerView.ViewHolder {
        private final ImageView photoView;
        private final TextView stateView;
        private final View addView;

        PhotoHolder(View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.iv_photo);
            stateView = itemView.findViewById(R.id.tv_photo_state);
            addView = itemView.findViewById(R.id.iv_add);
        }

        void bind(LabelData label, PhotoData photo) {
            // The listener is reset on every bind because holders are recycled across labels and
            // photos.
            itemView.setOnClickListener(v -> onPhotoClick(label, photo));
            if (photo.isPlaceholder()) {
                addView.setVisibility(View.VISIBLE);
                stateView.setVisibility(View.GONE);
                // The image is cleared so a recycled cell does not keep an earlier photo behind
                // the add icon.
                photoView.setImageDrawable(null);
                return;
            }
            addView.setVisibility(View.GONE);
            // Remote url first, local path otherwise: the same choice the viewer uses for its
            // cover.
            Object source = TextUtils.isEmpty(photo.url) ? photo.path : photo.url;
            Glide.with(photoView).load(source).centerCrop().into(photoView);
            stateView.setVisibility(View.VISIBLE);
            stateView.setText(stateText(photo));
        }
    }
}
