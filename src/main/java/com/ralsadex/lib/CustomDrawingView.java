/*
 * Signature pad that draws touch strokes into a Path shown live and, when the finger lifts, paints
 * each stroke in black onto an off-screen white bitmap sized to the view. onDraw shows that bitmap
 * plus the stroke in progress. The dibujado flag records whether any stroke reached the bitmap. A
 * resize or clearDrawing resets it, and saveDrawing returns PNG bytes only while it is set.
 */
package com.ralsadex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/** Panel de firma: el trazo se dibuja en negro sobre un bitmap blanco. */
public class CustomDrawingView extends View {
	private final Path path = new Path();
	private final Paint paint = new Paint();
	private Bitmap bitmap;
	private Canvas canvasBitmap;
	private boolean dibujado = false;

	public CustomDrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(5f);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			// A resize replaces the bitmap, so strokes drawn before it are lost and the flag is
			// cleared.
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvasBitmap = new Canvas(bitmap);
			canvasBitmap.drawColor(Color.WHITE);
			dibujado = false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			// Returning true for DOWN is what lets the view receive the MOVE and UP events of the
			// same gesture.
			case MotionEvent.ACTION_DOWN:
				path.moveTo(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				path.lineTo(x, y);
				break;
			case MotionEvent.ACTION_UP:
				path.lineTo(x, y);
				// Until the view has a non-zero size there is no bitmap: the stroke shows briefly,
				// is not kept, and the flag stays false.
				if (canvasBitmap != null) {
					canvasBitmap.drawPath(path, paint);
					dibujado = true;
				}
				path.reset();
				break;
			default:
				// Other actions are not consumed and cause no redraw.
				return false;
		}
		invalidate();
		return true;
	}

	public void clearDrawing() {
		path.reset();
		if (canvasBitmap != null) {
			canvasBitmap.drawColor(Color.WHITE);
		}
		dibujado = false;
		invalidate();
	}

	/** PNG de la firma, o null si no se dibujó nada. */
	public byte[] saveDrawing() {
		if (!dibujado) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
