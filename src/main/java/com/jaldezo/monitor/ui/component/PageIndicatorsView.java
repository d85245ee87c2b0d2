package com.jaldezo.monitor.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Shows the live grid's page as "page/count", counting pages from 1. */
public class PageIndicatorsView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int page;
    private int pageCount;

    public PageIndicatorsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTextColor(int argb) {
        paint.setColor(argb);
        invalidate();
    }

    public void setPageInfo(int page, int pageCount) {
        this.page = page;
        this.pageCount = pageCount;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 0) {
            return;
        }
        float y = (getHeight() - paint.ascent() - paint.descent()) / 2;
        canvas.drawText((page + 1) + "/" + pageCount, getWidth() / 2f, y, paint);
    }
}
