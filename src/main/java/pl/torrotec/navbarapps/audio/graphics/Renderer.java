/*
 * render makes sure fftPoints holds four floats per FFT byte, reallocating only when it is missing
 * or too small, then calls the subclass's onRender to fill and draw it.
 */
package pl.torrotec.navbarapps.audio.graphics;

import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class Renderer {
	protected float[] fftPoints;
	public abstract void onRender(Canvas canvas, byte[] fft, Rect rect, int orientation, boolean forceVertical);
    public abstract void setColor(int color);
	
	public final void render(Canvas canvas, byte[] fft, Rect rect, int orientation, boolean forceVertical) {
		if (fftPoints == null || fftPoints.length < fft.length * 4) {
			fftPoints = new float[fft.length*4];
		}
		onRender(canvas, fft, rect, orientation, forceVertical);
	}
}
