/*
 * Full-screen pager activity that shows a list of photos and, in preview mode, lets the user pick
 * some of them and return the picks to the caller. The photo list reaches the activity in one of
 * two ways: shared preferences written by the static intent builders, or a JSON array saved under
 * TAG when the EXTRA_IMAGE_VIEW flag is set. initFromIntent must run before the adapter is
 * created, because PhotosPagerAdapter reads pluginInfo on every call. While paging, the page
 * listener, the checkbox and the submit button all share currentIndex and selectedUrls, and the
 * result goes back through setResult.
 */
package com.zentafen.m.feature.imageviewer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zentafen.m.R;
import com.zentafen.m.common.MainApplication;
import com.zentafen.m.model.PhotosPluginInfo;
import com.zentafen.app.util.ErrorLogger;
import com.zentafen.m.view.PhotoViewPager;
import com.calneno.common.util.image.ImageUtils;
import com.calneno.common.util.SpUtil;
import com.calneno.common.util.ActivityUtil;
import com.calneno.common.util.ToastUtil;
import com.calneno.common.util.AppContextHolder;
import com.calneno.common.util.JsonUtils;
import com.calneno.common.util.statusbar.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.util.CookieUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotosBrowserPluginActivity extends AppCompatActivity implements View.OnClickListener{
    public static final String TAG = "PhotosBrowserPluginActivity";

    public static final String EXTRA_PHOTOS_PLUGIN_INFO = "zzc.extras.photosPluginInfo";

    public static final String EXTRA_PREVIEW_STRINGS = "zzc.extras.ispreview.strings";

    public static final String EXTRA_IS_PREVIEW = "zzc.extras.ispreview";

    public static final String EXTRA_IMAGE_VIEW = "zzc.extras.imageview";

    public static final String EXTRA_MAXIMUM = "zzc.extras.maximum";

    public static final String EXTRA_HAS_CHOOSE_NUM = "zzc.extras.hasChooseNum";

    public static final String EXTRA_SEND_TEXT = "zzc.extras.sendtext";

    /**
     * Source of every page. It is filled only by initFromIntent, and the adapter, updateCheckState
     * and onClick all read it by position.
     */
    private PhotosPluginInfo pluginInfo;

    PhotoViewPager viewPager;

    TextView numView;

    TextView descriptionView;

    RelativeLayout previewLayout;

    TextView previewView;

    TextView submitButton;

    CheckBox checkBox;

    RelativeLayout previewBottomLayout;

    ImageView backButton;
    /**
     * 是否为选择图片的预览模式
     */
    private boolean isPreview = false;
    /**
     * 最多选择图片数量
     */
    private int maximum = 9;
    /**
     * 已经选择图片数量
     */
    private int chosenCount = 0;

    /**
     * Created in onCreate after initFromIntent, so its getCount already sees the loaded photos.
     */
    private PhotosPagerAdapter adapter;
    /**
     * 已选择的照片
     */
    private ArrayList<String> selectedUrls;

    /**
     * Position of the visible page; the checkbox toggle and the submit fallback act on this index.
     */
    private int currentIndex;

    /**
     * Optional label that replaces the default send text; it is read only in preview mode.
     */
    private String sendText;

    /**
     * Only the target class goes into the intent; the plugin info is written as JSON to the
     * default shared preferences under EXTRA_PHOTOS_PLUGIN_INFO, and initFromIntent reads it back
     * from there. apply() writes asynchronously, but later reads in the same process already see
     * the new value.
     */
    public static Intent createIntent(Context context, PhotosPluginInfo pluginInfo) {
        Intent intent = new Intent(context, PhotosBrowserPluginActivity.class);
        PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext()).edit().
                putString(EXTRA_PHOTOS_PLUGIN_INFO, JsonUtils.toJson(pluginInfo)).apply();
        return intent;
    }

    /**
     * Adds the preview settings as intent extras on top of createIntent; hasChooseNum counts
     * images already picked elsewhere and lowers the remaining quota.
     */
    public static Intent createIntentWithOptions(Context context, PhotosPluginInfo pluginInfo, ArrayList<String> selectedUrls, boolean isPreview, int maximum, int hasChooseNum) {
        Intent intent = createIntent(context, pluginInfo);
        intent.putStringArrayListExtra(EXTRA_PREVIEW_STRINGS, selectedUrls);
        intent.putExtra(EXTRA_IS_PREVIEW, isPreview);
        intent.putExtra(EXTRA_MAXIMUM, maximum);
        intent.putExtra(EXTRA_HAS_CHOOSE_NUM, hasChooseNum);
        return intent;
    }

    public static Intent createIntentWithSendText(Context context, PhotosPluginInfo pluginInfo, ArrayList<String> selectedUrls
            , boolean isPreview, int maximum, int hasChooseNum, String sendText) {
        Intent intent = createIntentWithOptions(context, pluginInfo, selectedUrls, isPreview, maximum, hasChooseNum);
        // An empty or null text is not put into the intent, so updateSendButton falls back to the
        // default label.
        if (!TextUtils.isEmpty(sendText)) {
            intent.putExtra(EXTRA_SEND_TEXT, sendText);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photos_browser_plugin);
        StatusBarUtils.setStatusBarColor(this, Color.BLACK, 0);

        viewPager = (PhotoViewPager) findViewById(R.id.pbrowser_vp);
        numView = (TextView) findViewById(R.id.num);
        descriptionView = (TextView) findViewById(R.id.description);
        previewLayout = (RelativeLayout) findViewById(R.id.preview_layout);
        previewBottomLayout = (RelativeLayout) findViewById(R.id.preview_bottom);

        submitButton = (TextView) findViewById(R.id.submit_btn);
        submitButton.setOnClickListener(this);

        checkBox = (CheckBox) findViewById(R.id.isCheck);
        checkBox.setOnClickListener(this);

        previewView = (TextView) findViewById(R.id.preview);
        previewView.setOnClickListener(this);

        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        // Must come before the adapter is built, since getCount and instantiateItem dereference
        // pluginInfo.
        initFromIntent();

        // The listener is added before the adapter is set, so when setCurrentItem below moves away
        // from page 0, onPageSelected replaces the counter and title that were set for page 0.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                numView.setText((position + 1) + "/" + adapter.getCount());
                descriptionView.setText(adapter.getPageTitle(position));
                currentIndex = position;
                updateCheckState(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        adapter = new PhotosPagerAdapter(this);
        viewPager.setAdapter(adapter);

        int count = adapter.getCount();
        // With a single photo the counter stays as laid out, and no "1/1" is written.
        if (count > 1) {
            numView.setText("1/" + count);
        }
        currentIndex = pluginInfo.getShowIndex();
        descriptionView.setText(adapter.getPageTitle(0));
        viewPager.setCurrentItem(currentIndex);
        // Keeps two pages on each side of the current one alive, so nearby images are not reloaded
        // on every swipe.
        viewPager.setOffscreenPageLimit(2);

        // Check state and send label are synced only when the caller passed an existing selection;
        // otherwise the layout's defaults stay.
        if (selectedUrls != null && selectedUrls.size() > 0) {
            updateCheckState(currentIndex);
            updateSendButton();
        }

        if (isPreview) {
            previewLayout.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.GONE);
            numView.setVisibility(View.GONE);
        } else {
            previewLayout.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
            numView.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sets the checkbox from whether the page's URL is already in selectedUrls and refreshes the
     * send label; outside preview, selectedUrls is null and nothing happens.
     */
    private void updateCheckState(int position) {
        if (selectedUrls != null) {
            String url = pluginInfo.getPhotos().get(position).getUrl();
            if (selectedUrls.contains(url)) {
                checkBox.setChecked(true);
            }
            else checkBox.setChecked(false);
            updateSendButton();
        }
    }

    /**
     * 更新选择和恢复选择
     */
    private void toggleSelection(int position) {
        if (selectedUrls != null) {
            String url = pluginInfo.getPhotos().get(position).getUrl();
            if (selectedUrls.contains(url)) {
                checkBox.setChecked(false);
                selectedUrls.remove(url);
            } else if (selectedUrls.size() + chosenCount < maximum) {
                checkBox.setChecked(true);
                selectedUrls.add(url);
            } else {
                checkBox.setChecked(false);
                ToastUtil.show(getString(R.string.common_select_up_image, String.valueOf(maximum - chosenCount)));
            }
            updateSendButton();
        }
    }

    /**
     * Chooses the data source: the JSON array under TAG when EXTRA_IMAGE_VIEW is true, and the
     * shared-preferences plugin info otherwise, together with the preview extras when
     * EXTRA_IS_PREVIEW is true.
     */
    private void initFromIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        if (intent.getBooleanExtra(EXTRA_IMAGE_VIEW,false)){
            pluginInfo = new PhotosPluginInfo();
            PhotosPluginInfo.PhotosEntity entity;
            List<PhotosPluginInfo.PhotosEntity> photosEntitylist = new ArrayList<>();
            int index = 0;
            String title;
            int showIndex ;
            // Expected layout: element 0 is the title, element 1 is an array of objects with "url"
            // and an optional "description", and element 2 is the start page as a one-based
            // string.
            String s = SpUtil.getString(TAG,null);
            try {
                // If nothing is stored, pluginInfo stays a fresh object with no photos, so the
                // pager shows no pages.
                if (!TextUtils.isEmpty(s)) {
                    JSONArray jsonArray = new JSONArray(s);
                    title = jsonArray.getString(0);
                    String showIndexStr = jsonArray.getString(2);
                    // isDigitsOnly is true for an empty string, and parseInt("") then throws, so
                    // the index falls back to 0; a digit string too long for an int also ends in
                    // 0.
                    if (TextUtils.isDigitsOnly(showIndexStr)){
                        try {
                            showIndex = Integer.parseInt(showIndexStr);
                        } catch (NumberFormatException e) {
                            showIndex = 0;
                        }
                        // Converts one-based to zero-based: "3" becomes 2, while "0" and "1" both
                        // stay at or become 0.
                        if (showIndex > 0 ){
                            showIndex = showIndex -1;
                        }
                    }else showIndex = 0;
                    JSONArray imgs = jsonArray.getJSONArray(1);
                    JSONObject photoInfo;
                    while (imgs != null && index < imgs.length()){
                        entity = new PhotosPluginInfo.PhotosEntity();
                        photoInfo = imgs.getJSONObject(index);
                        entity.setUrl(photoInfo.getString("url"));
                        if (photoInfo.has("description")){
                            entity.setDescription(photoInfo.getString("description"));
                        }
                        photosEntitylist.add(entity);
                        index++;
                    }
                    // The setters run only after the whole array has parsed, so a JSONException in
                    // any element leaves pluginInfo empty rather than half filled.
                    pluginInfo.setTitle(title);
                    pluginInfo.setPhotos(photosEntitylist);
                    pluginInfo.setShowIndex(showIndex);
                }
            }catch (JSONException e){
                e.printStackTrace();
            }



        }else {
            isPreview = intent.getBooleanExtra(EXTRA_IS_PREVIEW, false);
            if (isPreview) {
                // In preview mode, maximum keeps its default of 9 when the caller sent no
                // EXTRA_MAXIMUM.
                selectedUrls = getIntent().getStringArrayListExtra(EXTRA_PREVIEW_STRINGS);
                pluginInfo = JsonUtils.fromJson(PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext()).getString(EXTRA_PHOTOS_PLUGIN_INFO, null), PhotosPluginInfo.class);
                maximum = getIntent().getIntExtra(EXTRA_MAXIMUM, maximum);
                chosenCount = getIntent().getIntExtra(EXTRA_HAS_CHOOSE_NUM, 0);
                sendText = getIntent().getStringExtra(EXTRA_SEND_TEXT);
            } else
                pluginInfo = JsonUtils.fromJson(PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext()).getString(EXTRA_PHOTOS_PLUGIN_INFO, null), PhotosPluginInfo.class);
        }

    }

    /**
     * 弹出对话框，确认后将图片保存到相册
     */
    private void showSaveImageDialog(final ImageView photoView) {
        try{
            AlertDialog.Builder builder=new AlertDialog.Builder(PhotosBrowserPluginActivity.this);
            builder.setMessage("是否保存相片到相册？");
            builder.setTitle("保存提示");
            builder.setCancelable(true);
            builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ImageUtils.saveImageFromView(AppContextHolder.getContext(),photoView);

                }
            });
            builder.setNegativeButton("取消", null);
            builder.show();
        }catch (Exception e){
            ErrorLogger.log("save image error",e);
        }
    }

    /**
     * Inner adapter that builds one inflated item per photo; each item view is also the key object
     * that ViewPager hands back, which is why isViewFromObject compares identity.
     */
    class PhotosPagerAdapter extends PagerAdapter {

        private Context context;

        public PhotosPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Returns 0 when no info or photo list was loaded, so an empty pager is created
            // instead of a crash.
            if(pluginInfo != null && pluginInfo.getPhotos() != null){
                return pluginInfo.getPhotos().size();
            }
            return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            List<PhotosPluginInfo.PhotosEntity> imageList = pluginInfo.getPhotos();
            return imageList == null ? "" : imageList.get(position).getDescription();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and added to the container by hand at the end, which
            // destroyItem then reverses.
            final View itemView = LayoutInflater.from(context).inflate(R.layout.photos_browser_item,null);
            final PhotoView photoView = (PhotoView) itemView.findViewById(R.id.photoView);
            final ProgressBar loadingBar = (ProgressBar) itemView.findViewById(R.id.loading);

            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    // A tap hides or shows both the preview bars in preview mode; in browse mode
                    // it closes the viewer with the exit transition.
                    if (isPreview) {
                        if (previewLayout.getVisibility() == View.VISIBLE) {
                            previewLayout.setVisibility(View.INVISIBLE);
                        } else {
                            previewLayout.setVisibility(View.VISIBLE);
                        }
                        if (previewBottomLayout.getVisibility() == View.VISIBLE) {
                            previewBottomLayout.setVisibility(View.INVISIBLE);
                        } else {
                            previewBottomLayout.setVisibility(View.VISIBLE);
                        }
                    }else {
                        ((Activity) context).finish();
                        ActivityUtil.applyExitTransition((Activity) context);
                    }
                }
            });

            photoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(!isPreview){
                        showSaveImageDialog(photoView);
                    }
                    // Returning false leaves the long press unconsumed, so other handlers on the
                    // view still receive it.
                    return false;
                }
            });

            PhotosPluginInfo.PhotosEntity photo = pluginInfo.getPhotos().get(position);
            String uri = photo.getUrl();
            //iv是base64形式
            int picStart = uri.indexOf("data:image/jpg;base64,");//前缀长度为22，之后是图片的编码
            if(picStart != -1){
                picStart = picStart + 22;
                // Flag 0 is Base64.DEFAULT; the decoded bytes are handed to Glide as an in-memory
                // image.
                byte[] src = Base64.decode(uri.substring(picStart).getBytes(), 0);
                // Each listener only hides the spinner and returns false, so Glide still applies
                // its normal image or error handling to the target.
                Glide.with(this.context).load(src).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        loadingBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        loadingBar.setVisibility(View.GONE);
                        return false;
                    }
                }).into(photoView);
            }
            else if (uri.startsWith("http")) {
                //请求头带上app的User-Agent和该图片地址下的cookie
                LazyHeaders.Builder builder = new LazyHeaders.Builder()
                        .addHeader("User-Agent", MainApplication.getInstance().getUserAgent(null));
                // The cookie is looked up for this exact image URL and sent only when one exists.
                String cookie = CookieUtils.getCookie(uri);
                if(!TextUtils.isEmpty(cookie)) builder.addHeader("cookie", cookie);

                GlideUrl glideUrl = new GlideUrl(uri, builder.build());

                Glide.with(this.context)
                        .load(glideUrl)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                loadingBar.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                loadingBar.setVisibility(View.GONE);
                                return false;
                            }
                        }).into(photoView);
            }else {
                // Everything else, such as local paths or unmatched data URIs, is passed to Glide
                // as a plain string.
                Glide.with(this.context).load(uri).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        loadingBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        loadingBar.setVisibility(View.GONE);
                        return false;
                    }
                }).into(photoView);
            }
            container.addView(itemView);
            return itemView;
        }
    }

    /**
     * The label becomes text plus "(picked/quota)": with 2 picked, maximum 9 and chosenCount 6 it
     * ends in "(2/3)". Callers must ensure selectedUrls is not null, since its size is read
     * directly.
     */
    private void updateSendButton() {

        String strSendText;

        if (TextUtils.isEmpty(sendText)) {
            strSendText = getString(R.string.common_send);
        }
        else {
            strSendText = sendText;
        }

        if (selectedUrls.size() > 0) {
            submitButton.setEnabled(true);
            strSendText += "(" + selectedUrls.size() + "/" + (maximum - chosenCount) + ")";
            submitButton.setText(strSendText);
        } else {
            submitButton.setText(strSendText);
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity; it carries the
        // current picks under "backImg" with code 1222, so the caller can keep the selection after
        // back navigation.
        if(selectedUrls != null && selectedUrls.size() > 0){
            Intent intent = new Intent();
            intent.putStringArrayListExtra("backImg", selectedUrls);
            setResult(1222, intent);
        }
        super.onBackPressed();
        ActivityUtil.applyExitTransition(PhotosBrowserPluginActivity.this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.isCheck:
                toggleSelection(currentIndex);
                break;

            case R.id.submit_btn:
                String[] selectedImage;
                if (selectedUrls != null && selectedUrls.size() > 0) {
                    selectedImage = selectedUrls.toArray(new String[selectedUrls.size()]);
                }
                else selectedImage = new String[]{pluginInfo.getPhotos().get(currentIndex).getUrl()};
                //选择图片结束，返回结果
                Intent resultIntent = new Intent();
                // The picks go back as a String array under "param_data" with RESULT_OK, unlike
                // the back path, which uses a list.
                resultIntent.putExtra("param_data", selectedImage);
                setResult(RESULT_OK, resultIntent);
                finish();
                break;

            case R.id.back:
                // The on-screen back icon reuses onBackPressed, so it returns the same "backImg"
                // result as the system back key.
                onBackPressed();
        }
    }
}
