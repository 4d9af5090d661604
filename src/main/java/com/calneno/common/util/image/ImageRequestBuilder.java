/*
 * Subclasses Glide's RequestBuilder without adding behaviour: the constructor only passes its
 * arguments on, so requests of this type act exactly like Glide's own.
 */
package com.calneno.common.util.image;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * The request builder ImageRequestManager hands out, so requests built through it can be told
 * apart from plain Glide ones.
 */
public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {

    public ImageRequestBuilder(@NonNull Glide glide, @NonNull RequestManager requestManager,
                               @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        // The public constructor makes RequestBuilder's protected constructor reachable from
        // outside Glide's package.
        super(glide, requestManager, transcodeClass, context);
    }
}
