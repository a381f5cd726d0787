// Stand-in for the auto-image-slider library's SliderView (not served here): a FrameLayout that
// pages through the adapter's views with androidx ViewPager, auto-cycles on a main-looper Handler
// every scrollTime seconds and draws a simple dot indicator in the given colours.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;

public class SliderView extends FrameLayout {
    public static final int AUTO_CYCLE_DIRECTION_RIGHT = 0;
    public static final int AUTO_CYCLE_DIRECTION_LEFT = 1;
    public static final int AUTO_CYCLE_DIRECTION_BACK_AND_FORTH = 2;

    private final ViewPager pager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int direction = AUTO_CYCLE_DIRECTION_RIGHT, selectedColor = Color.WHITE, unselectedColor = Color.GRAY;
    private int scrollTimeSec = 2;
    private boolean cycling, forward = true;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            advance();
            handler.postDelayed(this, scrollTimeSec * 1000L);
        }
    };

    public SliderView(Context context) { this(context, null); }
    public SliderView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    /**
     * The attributes go only to FrameLayout; the library's SliderView also reads its own slider
     * attributes, such as scroll time, from them.
     */
    public SliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pager = new ViewPager(context) {
            // Zoomable pages (PhotoView) can hand ViewPager stale pointer ids; ignore those events.
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                try {
                    return super.onInterceptTouchEvent(ev);
                } catch (IllegalArgumentException e) {
                    return false;
                }
            }
        };
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) { invalidate(); }
        });
    }

    public void setSliderAdapter(SliderViewAdapter<?> adapter) {
        pager.setAdapter(adapter);
        if (adapter != null) adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() { invalidate(); }
        });
    }

    /**
     * The type is ignored and plain dots are always drawn, whereas the library's SliderView
     * animates its indicator in the chosen style.
     */
    public void setIndicatorAnimation(IndicatorAnimationType type) { }

    public void setSliderTransformAnimation(SliderAnimations animation) {
        pager.setPageTransformer(false, animation != SliderAnimations.DEPTHTRANSFORMATION ? null : (page, pos) -> {
            boolean leaving = pos > 0 && pos < 1;
            float scale = leaving ? 0.75f + 0.25f * (1 - pos) : 1f;
            page.setAlpha(leaving ? 1 - pos : 1f);
            page.setTranslationX(leaving ? page.getWidth() * -pos : 0f);
            page.setScaleX(scale);
            page.setScaleY(scale);
        });
    }

    public void setAutoCycleDirection(int direction) { this.direction = direction; }
    public void setIndicatorSelectedColor(int color) { selectedColor = color; invalidate(); }
    public void setIndicatorUnselectedColor(int color) { unselectedColor = color; invalidate(); }
    public void setScrollTimeInSec(int seconds) { scrollTimeSec = Math.max(1, seconds); }
    public void setCurrentPagePosition(int position) { pager.setCurrentItem(position, false); }
    public int getCurrentPagePosition() { return pager.getCurrentItem(); }

    public void startAutoCycle() {
        cycling = true;
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, scrollTimeSec * 1000L);
    }

    public void stopAutoCycle() {
        cycling = false;
        handler.removeCallbacks(tick);
    }

    private void advance() {
        PagerAdapter adapter = pager.getAdapter();
        int n = adapter == null ? 0 : adapter.getCount(), cur = pager.getCurrentItem(), next;
        if (n < 2) return;
        if (direction == AUTO_CYCLE_DIRECTION_LEFT) {
            next = cur <= 0 ? n - 1 : cur - 1;
        } else if (direction == AUTO_CYCLE_DIRECTION_BACK_AND_FORTH) {
            if (cur >= n - 1) forward = false;
            else if (cur <= 0) forward = true;
            next = forward ? cur + 1 : cur - 1;
        } else {
            next = (cur + 1) % n;
        }
        pager.setCurrentItem(next, true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (cycling) startAutoCycle();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        PagerAdapter adapter = pager.getAdapter();
        int n = adapter == null ? 0 : adapter.getCount();
        if (n < 2) return;
        float d = getResources().getDisplayMetrics().density, gap = 12 * d;
        float x = (getWidth() - (n - 1) * gap) / 2f, y = getHeight() - 10 * d;
        for (int i = 0; i < n; i++) {
            paint.setColor(i == pager.getCurrentItem() ? selectedColor : unselectedColor);
            canvas.drawCircle(x + i * gap, y, 3 * d, paint);
        }
    }
}
