/*
 * Shows a paged onboarding guide once per guide version. shouldShowGuide compares a stored version
 * number with CURRENT_GUIDE_VERSION, and tapping the button on the last page stores the current
 * version and reports onFinish. showGuide fades the supplied guide view in, picks one of three
 * four-image sets by screen aspect ratio, builds one indicator dot per image and sets up a
 * ViewPager whose page changes move the selected dot. The image array and indicator container are
 * set in showGuide and read later by the adapter and the page listener, so showGuide must run
 * before any paging.
 */
package com.zentafen.m.feature.launch;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zentafen.m.R;
import com.calneno.common.util.DensityUtils;
import com.calneno.common.util.ScreenUtil;
import com.calneno.common.util.SpUtil;

public class GuideView {
    public static final String GUIDE_VERSION_KEY = "guide_version_name";

    /**
     * Raising this value makes shouldShowGuide true again for every user with a lower stored
     * version, including those with no stored value, which reads as 0.
     */
    private static final int CURRENT_GUIDE_VERSION = 5;

    private Activity activity;
    
    private int[] images;
    
    private LinearLayout indicatorContainer;
    
    /**
     * Set in showGuide. The adapter uses it to lift the last page's button.
     */
    private boolean isWideScreen;
    
    private GuideListener listener;
    
    public GuideView(Activity activity) {
        this.activity = activity;
    }
    
    private void finishGuide() {
        markGuideShown();

        if (listener != null) {
            listener.onFinish();
        }
    }

    /**
     * Adds one 10dp dot per image, with 10dp gaps between them, and selects the first. images must
     * hold at least one entry, or getChildAt(0) returns null.
     */
    private void buildIndicators() {
        indicatorContainer.removeAllViews();
        indicatorContainer.setVisibility(View.VISIBLE);
        for (int i = 0; i < images.length; i++) {
            ImageView imageView = new ImageView(activity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtils.dp2px(10), DensityUtils.dp2px(10));
            if (i > 0){
                layoutParams.leftMargin = DensityUtils.dp2px(10);
            }
            imageView.setLayoutParams(layoutParams);
            imageView.setImageResource(R.drawable.selector_banner_indicator);
            indicatorContainer.addView(imageView);
        }
        indicatorContainer.getChildAt(0).setSelected(true);
    }
    
    public static boolean shouldShowGuide() {
        int guideVersion = SpUtil.getInt(GUIDE_VERSION_KEY, 0);
        return guideVersion < CURRENT_GUIDE_VERSION;
    }
    
    /**
     * commit writes the preference synchronously and returns whether it succeeded. finishGuide
     * ignores the result.
     */
    private boolean markGuideShown() {
        return SpUtil.getPreferences().edit().putInt(GUIDE_VERSION_KEY, CURRENT_GUIDE_VERSION).commit();
    }

    public void showGuide(View guide) {
        // Fades from 0.8 to full opacity over 200 ms. listener.onShown fires when the animation
        // ends, using whichever listener is set by then.
        ObjectAnimator animator = ObjectAnimator.ofFloat(guide, "alpha",0.8f, 1.0f);
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onShown();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationStart(Animator animation) {}
        });
        animator.start();
        ViewPager viewPager = (ViewPager) guide.findViewById(R.id.guidePager);
        indicatorContainer = (LinearLayout) guide.findViewById(R.id.ll_banner_navigation);

        DisplayMetrics dm = ScreenUtil.getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Wide means width/height is at least 3/4, so 1080x1440 qualifies (4320 >= 4320). Tall
        // means height is at least twice the width, so 1080x2160 qualifies. 1080x1920 is neither
        // (4320 < 5760 and 2160 > 1920), so it gets the default set.
        isWideScreen = width * 4 >= (height * 3);
        if (isWideScreen) {
            images = new int[]{R.drawable.img_intro_01_fat,R.drawable.img_intro_02_fat, R.drawable.img_intro_03_fat, R.drawable.img_intro_04_fat};
        } else if (width * 2 <= height){
            // Tall, narrow screens
            images = new int[]{R.drawable.img_intro_01_lanky,R.drawable.img_intro_02_lanky, R.drawable.img_intro_03_lanky, R.drawable.img_intro_04_lanky};
        } else {
            images = new int[]{R.drawable.img_intro_01,R.drawable.img_intro_02, R.drawable.img_intro_03, R.drawable.img_intro_04};
        }

        buildIndicators();

        // With four pages, keeping three pages off screen on each side means every page stays
        // attached once it is created.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new GuideAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pagerIndex) {
                int childCount = indicatorContainer.getChildCount();
                // Walks the dots from last to first and selects only the one at the new page
                // index.
                while (--childCount >= 0) {
                    indicatorContainer.getChildAt(childCount).setSelected(childCount == pagerIndex);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) { }
        });
    }
    
    private class GuideAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page is a fresh inflation of guide_item. destroyItem removes it again, and
            // isViewFromObject works because the page view itself is the object returned here.
            View view = ((LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.guide_item, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.guide_image_iv);
            Button button = (Button) view.findViewById(R.id.guide_go_btn);

            imageView.setImageResource(images[position]);
            imageView.setVisibility(View.VISIBLE);

            if (position == images.length - 1) {
                // On wide screens the button's bottom margin becomes 70dp. The cast assumes the
                // button sits in a RelativeLayout in guide_item.
                if (isWideScreen) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
                    params.bottomMargin = DensityUtils.dp2px(70);
                }
                // Only the last page offers the button that ends the guide
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finishGuide();
                    }
                });
                button.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so the hidden button takes no space on earlier
                // pages.
                button.setVisibility(View.GONE);
            }


            container.addView(view);
            return view;
        }
    }

    /**
     * The listener is read only when callbacks fire, so setting it any time before the fade ends
     * still delivers onShown.
     */
    public void setListener(GuideListener listener) {
        this.listener = listener;
    }

    public interface GuideListener {
        void onShown();

        void onFinish();
    }
}
