/*
 * Horizontal progress bar that draws its current percentage as white text centred over the bar.
 * setProgress recomputes the label, and onDraw paints it after the normal bar drawing.
 */
package cn.norvevik.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class YLHorizonalProgressBar extends ProgressBar {
    private Paint paint;
    private String text;

    public YLHorizonalProgressBar(Context context) {
        super(context);
        initPaint();
    }

    public YLHorizonalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public YLHorizonalProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        updateText(progress);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTextSize(18);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = new Rect();
        this.paint.getTextBounds(this.text, 0, this.text.length(), rect);
        // Text bounds are measured around the baseline origin, so subtracting their centre centres
        // the glyphs. For example, height 40 with bounds top -13 and bottom 0 gives centerY -7 and
        // a baseline at y 27.
        int x = getWidth() / 2 - rect.centerX();
        int y = getHeight() / 2 - rect.centerY();
        canvas.drawText(this.text, x, y, this.paint); //绘制上去
    }

    private void updateText(int progress) {
        // The cast truncates toward zero: progress 37 of max 150 is 24.67, so the label reads 24%.
        String value = String.valueOf((int) (progress * 1.0f / getMax() * 100));
        text = value + "%";
    }
}
