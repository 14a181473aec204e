/*
 * Draws a horizontal bar whose filled width is the given percentage of the view's width, in a
 * colour that can be set and starts as red.
 */
package com.melrolor.sdk.api.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {

    private int width;
    private int height;

    /**
     * Expected to be in 0..100; setProgress stores the value as given.
     */
    private int progress;// 进度 0~100
    private Paint paint;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);// 设置抗锯齿
        paint.setStrokeWidth(5f);
        paint.setColor(Color.RED);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cached so onDraw can scale the bar without querying the view.
        width = w;
        height = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Multiplying before dividing keeps integer precision: a width of 1080 at 37 gives 39960 /
        // 100 = 399 px.
        canvas.drawRect(0, 0, width * progress / 100, height, paint);

        super.onDraw(canvas);
    }

    /**
     * @param progress 进度 0~100
     */
    public void setProgress(int progress) {
        this.progress = progress;

        invalidate();
    }
    
    public void setColor(int color) {
        // Takes effect on the next redraw; unlike setProgress, it does not call invalidate.
        paint.setColor(color);
    }
}
