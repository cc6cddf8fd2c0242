/*
 * Draws audio data as a row of bars, one line per sampled pair of bytes, with bar length taken
 * from the pair's magnitude on a log scale. Bars stand on the bottom edge for orientation 1 or
 * forceVertical, and otherwise extend left from the right edge. The setters change the shared
 * Paint at once, so the next draw uses the new stroke, cap and colour. sampleStep and scale are
 * read again on each onDraw.
 */
package pl.torrotec.navbarapps.audio.visualizer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class VisualizerSettings extends VisualizerBase {
    private int sampleStep = 20;
    private int strokeWidth = 40;
    private boolean roundCaps = true;
    private int scale = 20;
    private int color = 0xffffffff;
    private boolean useAltColor = false;
    private int altColor = 0xffffffff;

    /**
     * The one Paint that onDraw uses for every line.
     */
    Paint paint = new Paint();

    public VisualizerSettings() {
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeCap(isRoundCaps() ? Paint.Cap.ROUND : Paint.Cap.SQUARE);
    }

    /**
     * Returns scale * log10(amp), or 0 for zero amplitude, where log10 would give negative
     * infinity; with scale 20 and amp 100 it returns 40.
     */
    public static float toDecibels(int scale, float amp) {
        if (amp == 0)
            return 0;

        return (float) (scale * Math.log10(amp));
    }

    public void setSampleStep(int sampleStep) {
        this.sampleStep = sampleStep;
    }

    @Override
    public void onDraw(Canvas canvas, byte[] data, Rect rect, int orientation, boolean forceVertical) {
        // Each sampled pair fills four floats at i * 4, two for each end of one line. With a
        // sampleStep of 1 the last byte starts no pair.
        int i = 0;
        // Stops when either the step count or the second byte of the pair would run past the data;
        // with 10 bytes and sampleStep 5 this gives i = 0 and 1, two lines.
        for (; i < data.length / sampleStep && sampleStep * i + 1 < data.length; i++) {
            if (orientation == 1 || forceVertical) {
                points[i * 4] = sampleStep * (i * 4); // x0
                points[i * 4 + 2] = (i * 4) * sampleStep; // x1
            } else {
                points[i * 4 + 1] = sampleStep * (i * 4); // y0
                points[i * 4 + 3] = (i * 4) * sampleStep; // y1
            }

            byte rfk = data[sampleStep * i];
            byte ifk = data[sampleStep * i + 1];
            // Sum of squares of the two signed bytes, at most 2 * 128 * 128 = 32768.
            float magnitude = rfk * rfk + ifk * ifk;
            // With bytes 3 and 4 the magnitude is 25, and with scale 20 this gives 20 * log10(25)
            // ≈ 27.96, truncated to 27.
            int dbValue = (int) toDecibels(scale, magnitude);

            if (orientation == 1 || forceVertical) {
                points[i * 4 + 1] = rect.height(); // y0
                // Bars start at the bottom edge and rise by dbValue * 2 - 10.
                points[i * 4 + 3] = rect.height() - (dbValue * 2 - 10); // y1
            } else {
                points[i * 4] = rect.width(); // x0
                // Horizontal bars start at the right edge and extend left by the same dbValue * 2
                // - 10.
                points[i * 4 + 2] = rect.width() - (dbValue * 2 - 10); // x1
            }
        }

        // only the lines written this frame; the rest of the buffer holds none
        canvas.drawLines(points, 0, i * 4, paint);
    }

    public void setRoundCaps(boolean roundCaps) {
        this.roundCaps = roundCaps;
        paint.setStrokeCap(isRoundCaps() ? Paint.Cap.ROUND : Paint.Cap.SQUARE);
    }

    public boolean isRoundCaps() {
        return roundCaps;
    }

    /**
     * Uses altColor when asked to, or when color is 0, so a zero colour never reaches the paint.
     */
    void applyColor() {
        paint.setColor(useAltColor || color == 0 ? altColor : color);
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        paint.setStrokeWidth(strokeWidth);
    }

    public void setUseAltColor(boolean useAltColor) {
        this.useAltColor = useAltColor;
        applyColor();
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
        applyColor();
    }

    public void setAltColor(int altColor) {
        this.altColor = altColor;
        applyColor();
    }
}
