/*
 * Keeps a circle path sized to the view and clips every draw to it.
 */
package com.elvibex.fbstalkers.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows its picture cut to a circle that fits the view.
 */
public class RoundedImageView extends ImageView {

    private final Path mCircle = new Path();

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCircle.reset();
        // The circle is centred with a radius of half the shorter side, so a 200 by 100 view gets
        // a circle of radius 50 centred at (100, 50).
        mCircle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping before super.onDraw keeps the image and everything ImageView draws inside the
        // circle.
        canvas.clipPath(mCircle);
        super.onDraw(canvas);
    }

}
