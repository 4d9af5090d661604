/*
 * Pairs a screenshot bitmap with the card's QR code URL, logo URL and text. Only the bitmap has a
 * setter, and only the text getter replaces null.
 */
package com.zentafen.m.feature.share;

import android.graphics.Bitmap;

/**
 * A screenshot to share (posted by ScreenshotPoster) and the share card data the server gives for
 * it (ServerApi.getShareData: qrCodeUrl, logoUrl, shareText).
 */
public class ScreenShotEvent {
    /**
     * transient keeps the bitmap out of Java serialization and out of Gson.
     */
    private transient Bitmap bitmap;
    private String qrCodeUrl;
    private String logoUrl;
    private String shareText;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Image URL of the QR code drawn on the card, or null.
     */
    public String getQrCodeUrl() {
        return qrCodeUrl;
    }

    /**
     * Image URL of the logo drawn on the card, or null.
     */
    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * Text drawn on the card; "" when the server gave none.
     */
    public String getShareText() {
        return shareText == null ? "" : shareText;
    }
}
