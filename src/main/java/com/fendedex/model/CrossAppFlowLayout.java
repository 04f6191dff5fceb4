/*
 * Builds a recommendation panel of apps on top of FlowLayout. The constructor checks screen
 * orientation, then adds one inflated cell per CrossAppInfo entry, with gray one-pixel divider
 * views between them. Each cell shows a name, a coin count and a download button that opens the
 * entry's downloadUrl through an ACTION_VIEW intent. Icons load asynchronously through the shared
 * ImageLoader and are set on the cell's icon view on the UI thread, and a cancelled load is
 * started again. Layouts and view ids are resolved by name at runtime.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * app交叉推荐-容器
 *
 */
class CrossAppFlowLayout extends FlowLayout {
    private static final Logger logger = LoggerFactory.getLogger(CrossAppFlowLayout.class);

    /**
     * 功能描述：构造方法,生成列表对应的布局
     *
     * @param activity 所在的activity
     * @param data     对应的数据
     */
    public CrossAppFlowLayout(final Activity activity, List<CrossAppInfo> data) {
        super(activity);

        boolean isPortrait;
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Orientation is judged from the display's pixel size: height greater than width counts as
        // portrait, so a square 1080x1080 display is treated as landscape.
        if (dm.heightPixels > dm.widthPixels)
            isPortrait = true;
        else isPortrait = false;

        // Portrait passes 1 and landscape 2, matching the one-item-per-pass loop and the
        // two-items-per-row loop below.
        if (isPortrait)
            setCellsize(1);
        else
            setCellsize(2);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        // Shared by every divider: full width and one pixel high, so each gray View draws as a
        // thin horizontal line.
        LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        View childView = new View(activity);
        childView.setLayoutParams(childParams);
        childView.setBackgroundColor(Color.GRAY);
        // This first divider sits above all items in both orientations.
        addView(childView);

        final ImageLoader imageLoader = ImageLoader.getInstance();

        if (isPortrait) {

            for (int i = 0; i < data.size(); i++) {
                final CrossAppInfo info = data.get(i);
                // Inflated with a null root and then added directly, so the item gets the parent's
                // default layout params.
                final View itemView = LayoutInflater.from(activity).inflate(resolveResourceId(activity, "dssdk_cross_icon", "layout"), null);
                addView(itemView);

                TextView appNameTextView = (TextView) itemView.findViewById(resolveResourceId(activity, "cross_app_name", "id"));
                appNameTextView.setText(info.name);

                TextView coinNumTextView = (TextView) itemView.findViewById(resolveResourceId(activity, "cross_coin_num", "id"));
                // The coin count is shown with an "x " prefix, e.g. 50 becomes "x 50".
                coinNumTextView.setText("x " + info.coinNum);

                View downBtn = itemView.findViewById(resolveResourceId(activity, "cross_app_download", "id"));
                downBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // startActivity throws if nothing on the device handles the URI built from
                        // downloadUrl.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(info.downloadUrl));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        activity.startActivity(intent);
                    }
                });

                logger.info("add view to flowLayout:{}", itemView);

                // Uses the same one-pixel-high, full-width params as the other dividers, so
                // despite its name it draws a horizontal line under each item.
                View verticalLine = new View(activity);
                verticalLine.setLayoutParams(childParams);
                verticalLine.setBackgroundColor(Color.GRAY);
                addView(verticalLine);

                ImageSize imageSize = new ImageSize(0, 0);
                // A NonViewAware target is not bound to any on-screen view, so the loader never
                // sets the bitmap itself. It is applied by hand in onLoadingComplete.
                final NonViewAware imageAware = new NonViewAware(imageSize, ViewScaleType.FIT_INSIDE);

                imageLoader.displayImage(info.iconUrl, imageAware, new SimpleImageLoadingListener() {
                    // Holds the listener itself, because inside the Runnable below, this would
                    // refer to the Runnable instead.
                    private SimpleImageLoadingListener listener = this;

                    @Override
                    public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The icon view is looked up only when the bitmap arrives, inside
                                // the item this particular load belongs to.
                                ImageView imgView = (ImageView) itemView.findViewById(resolveResourceId(activity, "cross_app_icon", "id"));
                                imgView.setImageBitmap(loadedImage);
                            }
                        });
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        // retry loading on the UI thread
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reissues the same request with the same target and listener, so
                                // each cancellation starts another attempt.
                                imageLoader.displayImage(info.iconUrl, imageAware, listener);
                            }
                        });
                    }
                });
            }

        } else {
            // Landscape adds a second divider right after the first, so two lines come before the
            // grid.
            View horizontalLine = new View(activity);
            horizontalLine.setLayoutParams(childParams);
            horizontalLine.setBackgroundColor(Color.GRAY);
            addView(horizontalLine);

            // The double division rounds the row count up. For example, 5 items give 2.5, so i
            // runs 0, 1, 2 for three rows, and index 5 in the last row goes to the placeholder
            // branch.
            for (int i = 0; i < ((double) data.size() / 2); i++) {
                for (int j = 0; j < 2; j++) {
                    int index = i * 2 + j;
                    if (index < data.size()) {

                        final CrossAppInfo info = data.get(index);
                        final View itemCell = LayoutInflater.from(activity).inflate(resolveResourceId(activity, "dssdk_cross_icon", "layout"), null);

                        TextView appNameTextView = (TextView) itemCell.findViewById(resolveResourceId(activity, "cross_app_name", "id"));
                        appNameTextView.setText(info.name);

                        TextView coinNumTextView = (TextView) itemCell.findViewById(resolveResourceId(activity, "cross_coin_num", "id"));
                        coinNumTextView.setText("x " + info.coinNum);

                        View downBtn = itemCell.findViewById(resolveResourceId(activity, "cross_app_download", "id"));
                        downBtn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(info.downloadUrl));
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                activity.startActivity(intent);
                            }
                        });

                        // Here the cell is added after its fields are filled, whereas portrait
                        // adds it first. Either way, the listeners close over itemCell.
                        addView(itemCell);

                        // loadImage takes no target, so the bitmap reaches only this listener.
                        imageLoader.loadImage(info.iconUrl, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImageView imgView = (ImageView) itemCell.findViewById(resolveResourceId(activity, "cross_app_icon", "id"));
                                        imgView.setImageBitmap(loadedImage);
                                    }
                                });
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                // Here this is the listener itself, since the call is not inside a
                                // Runnable. The retry starts on whatever thread delivered the
                                // cancellation.
                                imageLoader.loadImage(imageUri, this);
                            }
                        });

                    } else {
                        // empty placeholder cell to keep the grid aligned
                        addView(new View(activity));
                    }
                }

                // Two dividers follow every row, one per column slot, even when the second slot is
                // a placeholder.
                for (int j = 0; j < 2; j++) {
                    View cellItem = new View(activity);
                    cellItem.setLayoutParams(childParams);
                    cellItem.setBackgroundColor(Color.GRAY);
                    addView(cellItem);
                }
            }
        }
    }

    /**
     * Looks up a resource by name and type in the activity's own package. Resources.getIdentifier
     * returns 0 when no such resource exists.
     */
    private int resolveResourceId(Activity activity, String idstr, String type) {
        return activity.getResources().getIdentifier(idstr, type, activity.getPackageName());
    }
}
