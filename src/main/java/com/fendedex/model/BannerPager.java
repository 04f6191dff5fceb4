/*
 * Builds a paged banner strip from a collection of banner items, with one ImageView per item. The
 * constructor sizes the pager from the display's shorter side. For each item it then creates a
 * view that shows a placeholder, opens the item's link when clicked, and receives the item's image
 * once Universal Image Loader finishes fetching it. The finished views sit in one list, which the
 * pager adapter adds to and removes from the container by position.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fendedex.sdk.r.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BannerPager extends ViewPager {

    private static final Logger logger = LoggerFactory.getLogger(BannerPager.class);
    
    public BannerPager(final Activity activity, final Collection<BannerItem> data) {
        super(activity);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Installs a fresh params object first, so getLayoutParams below returns a non-null
        // instance whose width and height can be set in place.
        this.setLayoutParams(new WindowManager.LayoutParams());
        int minWidth;
        // minWidth is the shorter screen side, so the banner height stays the same in either
        // orientation.
        if (metrics.widthPixels < metrics.heightPixels) {
            minWidth = metrics.widthPixels;
        } else {
            minWidth = metrics.heightPixels;
        }
        // ratio is 1.0 in portrait and above 1 in landscape; on a 1920x1080 display it is
        // 1920/1080, about 1.78.
        final float ratio = (float) metrics.widthPixels / minWidth;
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        layoutParams.width = LayoutParams.MATCH_PARENT;
        // The height is a fixed fraction of the shorter side, rounded up: with minWidth 1080, 1080
        // * 0.4883 * 0.79 is about 416.6, so the height is 417 pixels.
        layoutParams.height = (int) Math.ceil(minWidth * 0.4883 * 0.79);

        final List<ImageView> imageViews = new ArrayList<>();
        final ImageLoader imageLoader = ImageLoader.getInstance();
        for (final BannerItem bi : data) {
            final ImageView banner = new ImageView(activity);
            banner.setScaleType(ImageView.ScaleType.FIT_START);
            banner.setImageResource(R.drawable.dssdk_banner);
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(((BannerItem) v.getTag()).linkUrl));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                }
            });
            banner.setTag(bi);
            ImageSize targetSize = new ImageSize(0, 0); // result Bitmap will be
                                                        // fit to this size
            final NonViewAware imageAware = new NonViewAware(targetSize, ViewScaleType.FIT_INSIDE);
            imageLoader.displayImage(bi.imageUrl, imageAware, new SimpleImageLoadingListener() {
                // Keeps a reference to this listener because inside the Runnable below, this would
                // name the Runnable, and the retry must pass the same listener again.
                private SimpleImageLoadingListener self = this;
                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                    // Posts to the UI thread because the ImageView may only be changed there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run () {
                            banner.setImageBitmap(loadedImage);
                        }
                    });
                }
                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // Retry the load when it was cancelled
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run () {
                            // Each retry reuses the same imageAware and listener, so a load that
                            // is cancelled again schedules yet another retry.
                            imageLoader.displayImage(bi.imageUrl, imageAware, self);
                        }
                    });
                }
            });
            imageViews.add(banner);
        }
        logger.info("dssdk_cross size is :{}", imageViews.size());
        // The adapter serves views from the prebuilt list; an empty data collection gives a count
        // of zero and no pages.
        this.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(imageViews.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The same ImageView instance is added and returned as the page key, which is why
                // isViewFromObject compares by identity.
                container.addView(imageViews.get(position));
                logger.info("container:{} {}", container, position);
                return imageViews.get(position);
            }

            @Override
            public int getCount() {
                return imageViews.size();
            }

            @Override
            public float getPageWidth(int position) {
                // Each page takes a fraction of the pager width: 1 / 1.0 / 1.25 is 0.8 in
                // portrait, and with ratio 1.78 it is about 0.45 in landscape, so part of the next
                // banner stays visible.
                return 1.0f / ratio / 1.25f;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

        });
        this.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                logger.info("onPageScrollStateChanged() index:{}", state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                logger.info("onPageScrolled() args:{} {} {}", position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int index) {
                logger.info("onPageSelected() index:{}", index);
            }
        });
    }
    
}
