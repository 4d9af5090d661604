/*
 * Collects a share's data in private fields, mostly set and returned unchanged. Two getters
 * normalize: getPageUrl maps null to "", and getActionIds builds its default list lazily on the
 * first call and then keeps returning that same list. The transient bitmaps and the dialog option
 * live only in memory.
 */
package com.zentafen.m.feature.share;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * What ShareHelper shares: a web page (url, title, content, photo), a WeChat mini program
 * (userName, path) or an image (image, thumb), and the panel entries to offer.
 * <p>
 * TopBarItem extends this class and is read from page JSON with Gson, which allows one field per
 * JSON name in a class and its superclasses: the share title field is therefore named apart from
 * TopBarItem's title, and bitmaps are transient.
 */
public class ShareContent {
    private String shareTitle;
    private String content;
    private String photo;
    private String url;
    private String pageUrl;
    private List<String> actionIds;
    private String drivingClubUrl;
    private String userName;
    private String path;
    /**
     * Public and without accessors, unlike the other fields.
     */
    public List<ActionItem> actionItems;
    private transient Bitmap image;
    private transient Bitmap thumb;
    private transient ShareDialog.Option dialogOption;

    public String getTitle() {
        return shareTitle;
    }

    public void setTitle(String title) {
        this.shareTitle = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Image URL of the share.
     */
    public String getPhoto() {
        return photo;
    }

    /**
     * setImg writes the field that getPhoto reads.
     */
    public void setImg(String img) {
        this.photo = img;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * URL of the page the share came from, never null ("" when unknown).
     */
    public String getPageUrl() {
        return pageUrl == null ? "" : pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    /**
     * The panel's default entries as given by the page. Null or empty leaves the defaults.
     */
    public void setPlatforms(List<String> platforms) {
        // Stores a copy, so later changes to the caller's list do not reach the panel. An empty
        // list counts as null, so getActionIds builds the defaults.
        this.actionIds = platforms == null || platforms.isEmpty() ? null : new ArrayList<>(platforms);
    }

    /**
     * The panel's default entries; a mutable list kept by this content. Unless the page gave its
     * own, it is WeChat session and timeline, plus copy link when there is a link to copy.
     */
    public List<String> getActionIds() {
        // The default is built only once. Setting url or photo after the first call does not add
        // or remove "copy" until setPlatforms(null) clears the list.
        if (actionIds == null) {
            actionIds = new ArrayList<>();
            actionIds.add("wxsession");
            actionIds.add("wxtimeline");
            // Copy is offered when url or photo is non-empty, so an image URL alone also gets the
            // entry.
            if (!TextUtils.isEmpty(url) || !TextUtils.isEmpty(photo)) {
                actionIds.add("copy");
            }
        }
        return actionIds;
    }

    public void setDrivingClubUrl(String drivingClubUrl) {
        this.drivingClubUrl = drivingClubUrl;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMiniProgramUserName() {
        return userName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMiniProgramPath() {
        return path;
    }

    /**
     * Look of the share panel; null gives the panel's defaults.
     */
    public ShareDialog.Option getDialogOption() {
        return dialogOption;
    }

    /**
     * The image to share; when set, the share sends this image instead of a web page.
     */
    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public Bitmap getThumb() {
        return thumb;
    }

    public void setThumbnail(Bitmap thumb) {
        this.thumb = thumb;
    }
}
