/*
 * Keeps a faded view's visibility in step with its alpha: the target is made visible as soon as a
 * fade starts and is removed from layout once the fade ends fully transparent.
 */
package com.zentafen.m.feature.mediaviewer;

import android.animation.Animator;
import android.view.View;

class FadeListener implements Animator.AnimatorListener {


    final MediaViewerPluginImageFragment fragment;
    final View target;

    FadeListener(MediaViewerPluginImageFragment fragment, View target) {
        this.fragment = fragment;

        this.target = target;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        target.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Only an end alpha of exactly 0 hides the view, so a fade-in that ends at 1 leaves it
        // shown.
        target.setVisibility(
                target.getAlpha() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
