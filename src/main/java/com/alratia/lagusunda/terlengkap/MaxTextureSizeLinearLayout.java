/*
 * A LinearLayout that, on its first draw, copies the canvas's maximum bitmap width and height into
 * the static MaxTextureSize fields. It records them only when the canvas is hardware accelerated
 * on API 14 or later, then turns off its own drawing.
 */
package com.alratia.lagusunda.terlengkap;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default; clearing willNotDraw lets the first onDraw run.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    // Records the hardware canvas's maximum bitmap size on the first draw, then stops drawing.
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            MaxTextureSize.width = canvas.getMaximumBitmapWidth();
            MaxTextureSize.height = canvas.getMaximumBitmapHeight();
        }
        setWillNotDraw(true);
    }
}
