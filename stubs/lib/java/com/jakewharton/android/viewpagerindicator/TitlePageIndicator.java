// Stand-in for com.jakewharton.android.viewpagerindicator.TitlePageIndicator (ViewPagerIndicator's title strip).
package com.jakewharton.android.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A strip that shows the current page's title in the middle, bold, coloured and underlined, with
 * the previous and next titles at the sides. Tapping a side title selects that page. Page changes
 * are passed on to the listener set with setOnPageChangeListener.
 */
public class TitlePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final int SELECTED_COLOR = 0xFF33B5E5;
    private static final int TEXT_COLOR = 0xFF888888;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    /**
     * Colours and the 15dp text size are fixed in this stub, and attrs only reach View. The
     * library reads the indicator's colours and sizes from its XML attributes.
     */
    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(15 * density);
        textPaint.setColor(TEXT_COLOR);
        selectedPaint.setTextSize(15 * density);
        selectedPaint.setColor(SELECTED_COLOR);
        selectedPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void setViewPager(ViewPager view) {
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        if (!(view.getAdapter() instanceof TitleProvider)) {
            throw new IllegalStateException("ViewPager adapter must implement TitleProvider to be used with TitlePageIndicator.");
        }
        viewPager = view;
        viewPager.setOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Only forwards the scroll, so titles stay still during a swipe and jump when onPageSelected
     * redraws. The library's indicator moves its titles with the scroll offset.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics metrics = selectedPaint.getFontMetrics();
        int height = (int) Math.ceil(metrics.descent - metrics.ascent + 16 * density)
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) {
            return;
        }
        int page = Math.min(currentPage, count - 1);
        TitleProvider titles = (TitleProvider) viewPager.getAdapter();
        int width = getWidth();
        float left = getPaddingLeft();
        float right = width - getPaddingRight();
        float gap = 12 * density;
        Paint.FontMetrics metrics = selectedPaint.getFontMetrics();
        float baseline = (getHeight() - getPaddingBottom() + getPaddingTop()) / 2f
                - (metrics.ascent + metrics.descent) / 2f;

        String title = title(titles, page);
        float titleWidth = Math.min(selectedPaint.measureText(title), right - left);
        float titleLeft = (width - titleWidth) / 2f;
        canvas.save();
        canvas.clipRect(left, 0, right, getHeight());
        canvas.drawText(title, titleLeft, baseline, selectedPaint);
        canvas.restore();
        canvas.drawRect(titleLeft, getHeight() - getPaddingBottom() - 3 * density,
                titleLeft + titleWidth, getHeight() - getPaddingBottom(), selectedPaint);

        if (page > 0) {
            canvas.save();
            canvas.clipRect(left, 0, titleLeft - gap, getHeight());
            canvas.drawText(title(titles, page - 1), left, baseline, textPaint);
            canvas.restore();
        }
        if (page < count - 1) {
            String next = title(titles, page + 1);
            canvas.save();
            canvas.clipRect(titleLeft + titleWidth + gap, 0, right, getHeight());
            canvas.drawText(next, right - textPaint.measureText(next), baseline, textPaint);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pageCount() == 0) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            int page = viewPager.getCurrentItem();
            if (x < getWidth() / 3f && page > 0) {
                viewPager.setCurrentItem(page - 1);
            } else if (x > getWidth() * 2 / 3f && page < pageCount() - 1) {
                viewPager.setCurrentItem(page + 1);
            }
            performClick();
        }
        return true;
    }

    private int pageCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    private static String title(TitleProvider titles, int position) {
        String title = titles.getTitle(position);
        return title != null ? title : "";
    }
}
