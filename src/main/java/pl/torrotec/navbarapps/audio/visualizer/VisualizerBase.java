/*
 * Base for visualizers: draw sizes the shared points buffer to at least four floats per input
 * byte, then calls the subclass's onDraw, which writes line endpoints into that buffer and draws
 * them.
 */
package pl.torrotec.navbarapps.audio.visualizer;

import android.graphics.Canvas;
import android.graphics.Rect;

abstract public class VisualizerBase {

    abstract public void onDraw(Canvas canvas, byte[] data, Rect rect, int orientation, boolean forceVertical);

    protected float points[];

    abstract public void setColor(int color);

    /**
     * Call this method to display the visualizer on a canvas
     */
    final public void draw(Canvas canvas, byte[] data, Rect rect, int orientation, boolean forceVertical) {
        // The buffer only grows, so after a long frame a shorter one reuses the larger array and
        // onDraw must draw only the entries it wrote.
        if (points == null || points.length < data.length * 4) {
            points = new float[data.length * 4];
        }
        onDraw(canvas, data, rect, orientation, forceVertical);
    }
}
