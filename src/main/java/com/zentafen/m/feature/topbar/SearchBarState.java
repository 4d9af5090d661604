/*
 * Holds the top-bar state a page sent: the title and hint to show, and a fade range whose bounds
 * are checked as they are set. setRight compares against the current start offset, so setLeft must
 * run first. In the other order, the end is checked against the old start, because setLeft never
 * looks at endOffset.
 */
package com.zentafen.m.feature.topbar;

import com.zentafen.m.model.CordovaEvent;

/**
 * What a page asked of its top bar (base_SetSearchBarState): the title and text it shows, and the
 * scroll range, in dp, over which the bar fades in up to the maximum alpha. The web view it came
 * from is the event's CordovaWebView.
 */
public class SearchBarState extends CordovaEvent {
    /**
     * Fade range used when the page gave none: the bar fades in over the first 100 dp.
     */
    private static final float DEFAULT_START_OFFSET = 0f;
    private static final float DEFAULT_END_OFFSET = 100f;

    /**
     * Id of the web view's view the state was made for.
     */
    private final String id;
    private String title;
    private String text;
    private String url;
    private float startOffset = DEFAULT_START_OFFSET;
    private float endOffset = DEFAULT_END_OFFSET;
    /**
     * Stored exactly as given, with no clamping to 0..1.
     */
    private float maxAlpha = 1f;

    /**
     * @param id the id of the web view's view the state belongs to; may be null
     */
    public SearchBarState(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The title shown in place of the search bar.
     */
    public void setPlaceholder(String placeholder) {
        this.title = placeholder;
    }

    public String getText() {
        return text;
    }

    /**
     * The hint text of the search bar.
     */
    public void setHint(String hint) {
        this.text = hint;
    }

    /**
     * Where a click on the bar goes; null lets the page handle the click.
     */
    public String getUrl() {
        return url;
    }

    public float getStartOffset() {
        return startOffset;
    }

    /**
     * Scroll offset in dp where the bar starts to show. Negative or non-finite values keep the
     * default.
     */
    public void setLeft(double left) {
        // NaN fails the >= 0 test, so it also keeps the default. For example, setLeft(-5) leaves 0
        // and setLeft(40) gives 40.
        if (left >= 0 && !Double.isInfinite(left)) {
            this.startOffset = (float) left;
        }
    }

    public float getEndOffset() {
        return endOffset;
    }

    /**
     * Scroll offset in dp where the bar is fully shown. A value not above the start offset keeps
     * the previous end.
     */
    public void setRight(double right) {
        // Compared with the start offset at the time of the call: after setLeft(40), setRight(30)
        // keeps 100 and setRight(200) gives 200. NaN fails the comparison and is ignored.
        if (right > startOffset && !Double.isInfinite(right)) {
            this.endOffset = (float) right;
        }
    }

    public float getMaxAlpha() {
        return maxAlpha;
    }

    public void setMaxAlpha(float maxAlpha) {
        this.maxAlpha = maxAlpha;
    }
}
