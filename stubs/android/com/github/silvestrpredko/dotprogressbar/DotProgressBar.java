package com.github.silvestrpredko.dotprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the DotProgressBar library, which no package registry serves: a plain view that
 * draws a row of dots while it is shown.
 */
public class DotProgressBar extends View {
    private static final int DOT_COUNT = 5;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DotProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / (float) DOT_COUNT;
        float radius = Math.min(step, getHeight()) / 4;
        for (int i = 0; i < DOT_COUNT; i++) {
            canvas.drawCircle(step * i + step / 2, getHeight() / 2f, radius, paint);
        }
    }
}
