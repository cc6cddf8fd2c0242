package pl.torrotec.navbarapps.audio.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws one line per sampled FFT bin, taking every divisions-th byte pair as the real and
 * imaginary parts. Bars grow up from the bottom edge, or in from the right edge when orientation
 * is not 1 and forceVertical is false.
 */
public class BarsVisualizer extends Renderer {
	private int divisions = 20;
	private int barWidth = 40;
	private boolean rounded = true;
	private int size = 20;
	private int color = 0xFFFFFFFF;
	private boolean useStaticColor = false;
	private int staticColor = 0xFFFFFFFF;
	Paint paint = new Paint();
	public BarsVisualizer() {
		paint.setStrokeWidth(barWidth);
		paint.setAntiAlias(true);
		paint.setColor(color);
		if (isRounded())
			paint.setStrokeCap(Paint.Cap.ROUND);
		else
			paint.setStrokeCap(Paint.Cap.SQUARE);
	}
	/**
	 * Returns maxDb times log10(magnitude), and 0 for a zero magnitude so log10(0) never gives
	 * negative infinity. For example, with maxDb 20 and magnitude 100 the result is 40.
	 */
	public static float magnitudeToDb(int maxDb, float magnitude) {
		float magnitudeDb = 0;
		if (magnitude != 0)
			magnitudeDb = (float) (maxDb * Math.log10(magnitude));
		return magnitudeDb;
	}
	public boolean isRounded() {
		return rounded;
	}
	@Override
	public void onRender(Canvas canvas, byte[] bytes, Rect rect, int orientation, boolean forceVertical) {
		// Up to bytes.length / divisions bars are drawn, and each uses four floats. This fits within
		// the buffer that render() sizes to fft.length * 4 whenever divisions is at least 1. Each bar
		// reads a byte pair, so with divisions 1 the last byte starts none. A divisions of 0 throws
		// ArithmeticException.
		int i = 0;
		for (; i < bytes.length / divisions && divisions * i + 1 < bytes.length; i++) {
			if (orientation == 1 || forceVertical) {
				fftPoints[i * 4] = i * 4 * divisions;
				fftPoints[i * 4 + 2] = i * 4 * divisions;
			} else {
				fftPoints[i * 4 + 1] = i * 4 * divisions;
				fftPoints[i * 4 + 3] = i * 4 * divisions;
			}
			byte rfk = bytes[divisions * i];
			byte ifk = bytes[divisions * i + 1];
			// Squaring the signed bytes gives a value of at most 2 * 128 * 128, so the int sum
			// cannot overflow.
			float magnitude = (rfk * rfk + ifk * ifk);
			int dbValue = (int) magnitudeToDb(size, magnitude);
			if (orientation == 1 || forceVertical) {
				fftPoints[i * 4 + 1] = rect.height();
				// The bar length is dbValue * 2 - 10. A quiet bin with dbValue 5 or less gives
				// zero or negative length, so its end point lies at or past the edge.
				fftPoints[i * 4 + 3] = rect.height() - (dbValue * 2 - 10);
			} else {
				fftPoints[i * 4] = rect.width();
				fftPoints[i * 4 + 2] = rect.width() - (dbValue * 2 - 10);
			}
		}
		// Only the bars written this frame are drawn; the rest of the buffer holds none.
		canvas.drawLines(fftPoints, 0, i * 4, paint);
	}
	public void setBarWidth(int barWidth) {
		this.barWidth = barWidth;
		paint.setStrokeWidth(barWidth);
	}
	@Override
	public void setColor(int color) {
		this.color = color;
		updateColor();
	}
	public void setDivisions(int divisions) {
		this.divisions = divisions;
	}
	public void setRounded(boolean rounded) {
		this.rounded = rounded;
		if (isRounded())
			paint.setStrokeCap(Paint.Cap.ROUND);
		else
			paint.setStrokeCap(Paint.Cap.SQUARE);
	}
	public void setSize(int size) {
		this.size = size;
	}
	public void setStaticColor(int staticColor) {
		this.staticColor = staticColor;
		updateColor();
	}
	public void setUseStaticColor(boolean useStaticColor) {
		this.useStaticColor = useStaticColor;
		updateColor();
	}
	
	/**
	 * useStaticColor takes priority. A color of 0 also falls back to staticColor.
	 */
	void updateColor() {
		if (useStaticColor) 
			paint.setColor(staticColor);
		else if (color == 0)
			paint.setColor(staticColor);
		else 
			paint.setColor(color);
	}

}
