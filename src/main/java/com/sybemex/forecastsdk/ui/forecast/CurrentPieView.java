/*
 * Keeps one cloud cover percentage, set from an observation, and draws it in onDraw. A
 * sky-coloured circle fits the smaller side, a cloud-coloured wedge runs clockwise from the top
 * for the covered share, and the number sits in the centre. The value -1 marks no data, which
 * draws a bare circle with "---". The same text goes into the content description.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.Observation.Condition;

/**
 * A pie of the current cloud cover: the covered share of the circle is drawn grey, with the
 * percentage in the middle.
 */
final class CurrentPieView extends View {
    private final Paint skyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cloudPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /** Cloud cover in percent, or -1 while there is none to show. */
    private double cloudCover = -1;

    public CurrentPieView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        skyPaint.setColor(Color.parseColor("#90CAF9"));
        cloudPaint.setColor(Color.parseColor("#CFD8DC"));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Text size is 14 scaled pixels, so it follows the user's font scale.
        textPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
        // The view starts in the no-data state until displayCurrentData gets a value.
        displayEmptyCurrentData();
    }

    public void displayCurrentData(final Condition metar) {
        if (metar.cloudCover == null) {
            displayEmptyCurrentData();
            return;
        }
        // Clamping to 0..100 keeps the wedge within one full circle; for example, 104.2 becomes
        // 100 and -3 becomes 0.
        cloudCover = Math.max(0, Math.min(100, metar.cloudCover.getSourceValue()));
        setContentDescription("CLOUDS: " + Math.round(cloudCover) + "%");
        invalidate();
    }

    public void displayEmptyCurrentData() {
        cloudCover = -1;
        setContentDescription("CLOUDS: ---");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The smaller side is the diameter, and the square is centred: a 300x200 view gives size
        // 200 and bounds (50,0)-(250,200).
        float size = Math.min(getWidth(), getHeight());
        bounds.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        canvas.drawOval(bounds, skyPaint);
        // Zero cover draws no wedge.
        if (cloudCover > 0) {
            // The angle -90 starts at the top, and each percent is 3.6 degrees, so 25% sweeps a
            // 90-degree wedge.
            canvas.drawArc(bounds, -90, (float) (cloudCover * 3.6), true, cloudPaint);
        }
        String label = cloudCover < 0 ? "---" : Math.round(cloudCover) + "%";
        // Shifting the baseline by half of ascent plus descent centres the text vertically on the
        // circle.
        canvas.drawText(label, bounds.centerX(), bounds.centerY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
