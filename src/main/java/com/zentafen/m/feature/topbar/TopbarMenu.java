/*
 * Keeps an ordered list of TopBarItem, filled with three defaults at construction and replaced by
 * setItems, and builds a popup from it on each show. A click dismisses the popup, stamps the item
 * with the event name and posts it on EventBus. It then either opens a URL or runs a built-in
 * action. setEventName and setUrl are read at click time, not at show time. The same item objects
 * are reused across shows, so their position and from fields are overwritten.
 */
package com.zentafen.m.feature.topbar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentafen.app.util.UrlRouter;
import com.zentafen.m.R;
import com.zentafen.m.feature.share.ShareHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The top bar's "more" menu, a popup under the right button. Its items come from a page's JSON
 * array of TopBarItem ({"type":..,"title":..,"url":..} plus share fields) or, without one, are
 * home, share and contact service.
 * <p>
 * A click closes the menu and posts the item on EventBus, with its position and the event name
 * in from, so the page that set the items hears of it (TopbarPlugin). An item with a url opens
 * it; otherwise home and contact service open their pages and share shares the item, with the
 * menu's page url as its link when it has none. Other types are left to the page.
 */
public class TopbarMenu {
    private final Activity activity;
    /**
     * Changed in place and never reassigned, so the list returned by getItems stays the live one.
     */
    private final List<TopBarItem> items = new ArrayList<>();
    private String eventName;
    private String url;
    private PopupWindow popupWindow;

    public TopbarMenu(Activity activity) {
        this.activity = activity;
        // The defaults are added here so show works even if setItems is never called.
        setDefaultItems();
    }

    public TopbarMenu setEventName(String eventName) {
        this.eventName = eventName;
        return this;
    }

    /**
     * The url of the page the menu belongs to.
     */
    public TopbarMenu setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Replaces the items with the page's JSON array; an empty or unreadable one gives the default
     * items.
     */
    public TopbarMenu setItems(String json) {
        List<TopBarItem> parsed = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                parsed = new Gson().fromJson(json, new TypeToken<List<TopBarItem>>() {
                }.getType());
            } catch (RuntimeException e) {
                parsed = null;
            }
        }
        // The old items are cleared before the parsed ones are added. If nothing usable remains,
        // as with "[]", "[null]" or malformed JSON, the three defaults are put back.
        items.clear();
        if (parsed != null) {
            for (TopBarItem item : parsed) {
                if (item != null) items.add(item);
            }
        }
        if (items.isEmpty()) {
            setDefaultItems();
        }
        return this;
    }

    /**
     * The menu's items, in order; changes to the list change the menu.
     */
    public List<TopBarItem> getItems() {
        return items;
    }

    public void show(View anchor) {
        // A null anchor or a finishing activity shows nothing, since a popup attached to a closing
        // window can fail with a bad window token.
        if (anchor == null || activity.isFinishing()) {
            return;
        }
        // Only one popup is kept: a visible earlier one is closed before the field is replaced.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout content = (LinearLayout) inflater.inflate(R.layout.popup_topbar_menu, null);
        for (int i = 0; i < items.size(); i++) {
            final TopBarItem item = items.get(i);
            // Positions are rewritten on every show, so each item's position matches its current
            // index even after the list has changed.
            item.setPosition(i);
            TextView itemView = (TextView) inflater.inflate(R.layout.item_topbar_menu, content, false);
            itemView.setText(item.getTitle());
            itemView.setOnClickListener(v -> onItemClick(item));
            content.addView(itemView);
        }
        // The last argument makes the popup focusable, so back closes it. The background drawable
        // is what lets outside touches dismiss it on older platform versions.
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchor);
    }

    private void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private void onItemClick(TopBarItem item) {
        dismiss();
        item.from = eventName;
        // The item is posted before any navigation, so subscribers hear of every click, including
        // clicks the menu then handles itself.
        EventBus.getDefault().post(item);

        // A url on a share item is not opened here; it becomes the share link below. A share item
        // with url x shares x with the menu's url as its page url, while a home item with a url
        // opens that url instead of the home page.
        if (!TextUtils.isEmpty(item.getUrl()) && !TopBarItem.SHARE.equals(item.getType())) {
            UrlRouter.openUrl(activity, item.getUrl());
            return;
        }
        String type = item.getType();
        if (TopBarItem.HOME.equals(type)) {
            UrlRouter.openUrl(activity, UrlRouter.getServiceUrl("home"));
        } else if (TopBarItem.CONTACT_CS.equals(type)) {
            UrlRouter.openUrl(activity, UrlRouter.getServiceUrl("kf"));
        } else if (TopBarItem.SHARE.equals(type)) {
            if (TextUtils.isEmpty(item.getUrl())) {
                item.setUrl(url);
            }
            // The page url is always the menu's url, even when the item supplied its own link.
            item.setPageUrl(url);
            new ShareHelper().share2(activity, item);
        }
    }

    private void setDefaultItems() {
        // Appends without clearing, so callers must start from an empty list, as the constructor
        // and setItems do.
        items.add(createItem(TopBarItem.HOME, R.string.topbar_menu_home));
        items.add(createItem(TopBarItem.SHARE, R.string.topbar_menu_share));
        items.add(createItem(TopBarItem.CONTACT_CS, R.string.topbar_menu_contact));
    }

    private TopBarItem createItem(String type, int titleRes) {
        TopBarItem item = new TopBarItem(type);
        item.setTitle(activity.getString(titleRes));
        return item;
    }
}
