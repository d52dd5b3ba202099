// Stand-in for CarouselView: a horizontal scrolling row of full-width ImageView pages, one per
// page count, each filled by the ImageListener.
package com.synnapps.carouselview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class CarouselView extends HorizontalScrollView {
    private final LinearLayout pages;
    private ImageListener imageListener;

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.HORIZONTAL);
        addView(pages, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
    }

    public void setPageCount(int count) {
        pages.removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView page = new ImageView(getContext());
            pages.addView(page, new LinearLayout.LayoutParams(getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
            if (imageListener != null) {
                // Every page is filled here, in order, during setPageCount; the library's
                // ViewPager fills pages only as they are created, and this stub has no indicator
                // and no auto-sliding.
                imageListener.setImageForPosition(i, page);
            }
        }
        scrollTo(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each page is as wide as the carousel itself.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < pages.getChildCount(); i++) {
            ViewGroup.LayoutParams lp = pages.getChildAt(i).getLayoutParams();
            if (lp.width != width) {
                lp.width = width;
                pages.forceLayout();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
