package com.calneno.common.util.image;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options type ImageRequestManager keeps as its defaults.
 */
public class ImageRequestOptions extends RequestOptions {
}
