/*
 * Draws a progress bar and its percent text by hand: the reached part from the left edge, light
 * grey up to a gap before the text, then the text at the right end. Each setter redraws.
 */
package com.prideren.hybridtemplate.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar filled to the progress (0 to 100), with the percent at its end.
 */
public class NumberProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;
    private int reachedBarColor = Color.rgb(0x1E, 0x88, 0xE5);
    private int progressTextColor = reachedBarColor;

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The text size is 12 scaled pixels, so it follows the user's font size setting.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setProgressTextColor(int color) {
        progressTextColor = color;
        invalidate();
    }

    public void setReachedBarColor(int color) {
        reachedBarColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height defaults to 1.6 times the text size unless the parent fixes it.
        super.onMeasure(widthMeasureSpec, resolveSize((int) (paint.getTextSize() * 1.6f), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = progress + "%";
        float textWidth = paint.measureText(text);
        // The bar stops 8 px before the text; with width 300, text width 40 and progress 50, the
        // reached end lands at 126.
        float barEnd = (getWidth() - textWidth - 8) * progress / 100f;
        float middle = getHeight() / 2f;
        paint.setStrokeWidth(getHeight() / 6f);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(barEnd, middle, getWidth() - textWidth - 8, middle, paint);
        paint.setColor(reachedBarColor);
        canvas.drawLine(0, middle, barEnd, middle, paint);
        paint.setColor(progressTextColor);
        // The baseline sits a third of the text size below the middle, roughly centring the digits
        // on the bar.
        canvas.drawText(text, getWidth() - textWidth, middle + paint.getTextSize() / 3, paint);
    }
}
