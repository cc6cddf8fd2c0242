package pl.torrotec.navbarapps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import pl.torrotec.navbarapps.audio.graphics.Renderer;
import pl.torrotec.navbarapps.audio.visualizer.VisualizerSettings;

/**
 * Draws the last FFT frame with the renderers added by VisualizerAction and the settings given by
 * VisualizerController. Frames may arrive off the UI thread, so a new frame only posts a redraw.
 */
public class VisualizerView extends View {
    /**
     * Renderers draw in the order they were added, so a later one paints over an earlier one.
     */
    private final ArrayList<Renderer> renderers = new ArrayList<>();
    private final Rect rect = new Rect();
    private VisualizerSettings settings;
    private byte[] fft;

    public VisualizerView(Context context) {
        super(context);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addRenderer(Renderer renderer) {
        renderers.add(renderer);
    }

    /**
     * The same object stays with the view, so later changes to it show on the next frame.
     */
    public void setSettings(VisualizerSettings settings) {
        this.settings = settings;
    }

    /**
     * Frame for the renderers (VisualizerAction).
     */
    public void updateFft(byte[] bytes) {
        // The array is kept as given, not copied, so a later write into the same array shows on
        // the next redraw.
        fft = bytes;
        // postInvalidate may be called from any thread, while invalidate needs the UI thread.
        postInvalidate();
    }

    /**
     * Frame for the settings (VisualizerController); both draw the same last frame.
     */
    public void updateVisualizer(byte[] bytes) {
        updateFft(bytes);
    }

    /**
     * The running app's colour, used by renderers whose static colour is off.
     */
    public void setColor(int color) {
        for (Renderer renderer : renderers)
            renderer.setColor(color);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until the first frame arrives, nothing is drawn.
        if (fft == null)
            return;
        // The rect is reused on every draw, so onDraw allocates nothing.
        rect.set(0, 0, getWidth(), getHeight());
        // 1 draws bars rising from the bottom edge (a wide view, the bar at the bottom), 0 draws
        // them from the right edge (a tall view, the bar at the side).
        int orientation = getWidth() >= getHeight() ? 1 : 0;
        for (Renderer renderer : renderers)
            renderer.render(canvas, fft, rect, orientation, false);
        // The settings draw last, over every renderer.
        if (settings != null)
            settings.draw(canvas, fft, rect, orientation, false);
    }
}
