package rf.taxisoft.driver.android_base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Photo crop view: chosen photo on a black background, a FIXED centred
 * ring (the crop frame never moves) with everything outside dimmed, and the
 * photo pinch/drag-zoomed behind it.
 */
final class CropImageView extends View {

	private final Bitmap bitmap;
	private final Matrix matrix = new Matrix();
	private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path maskPath = new Path();
	private final RectF circleRect = new RectF();
	private final ScaleGestureDetector scaler;
	private final GestureDetector mover;
	private float dx;
	private float dy;
	private float scale = 1f;
	private float minScale = 1f;

	CropImageView(Context context, Bitmap bitmap) {
		super(context);
		this.bitmap = bitmap;
		dimPaint.setColor(Color.argb(185, 0, 0, 0));
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);

		scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Zoom stays between the cover-the-circle minimum and six times that minimum,
				// whatever the pinch factor.
				float next = Math.max(minScale, Math.min(minScale * 6, scale * detector.getScaleFactor()));
				float ratio = next / scale;
				// Keeps the image point under the pinch focus fixed: with focus 100, dx 0 and
				// ratio 2, dx becomes -100, so image x 100 (previously at screen 100) now sits at
				// 100 + 2 * -100 ... doubled to 200, minus 100, back at 100.
				dx = detector.getFocusX() - (detector.getFocusX() - dx) * ratio;
				dy = detector.getFocusY() - (detector.getFocusY() - dy) * ratio;
				scale = next;
				clampAndApply();
				return true;
			}
		});
		mover = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Scroll distances are previous minus current position, so subtracting moves the
				// photo with the finger.
				dx -= distanceX;
				dy -= distanceY;
				clampAndApply();
				return true;
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Leaves a 48dp margin around the ring; a 1080x1920 view at density 3 gives a 936px
		// diameter.
		float diameter = Math.min(w, h) - 48 * getResources().getDisplayMetrics().density;
		float left = (w - diameter) / 2f;
		float top = (h - diameter) / 2f;
		circleRect.set(left, top, left + diameter, top + diameter);
		maskPath.reset();
		// EVEN_ODD turns the oval into a hole, so the dim fill covers only what lies outside the
		// ring.
		maskPath.setFillType(Path.FillType.EVEN_ODD);
		maskPath.addRect(0, 0, w, h, Path.Direction.CW);
		maskPath.addOval(circleRect, Path.Direction.CW);
		// Minimum scale lets the photo always cover the whole crop circle, so
		// the exported square is never short of pixels.
		minScale = Math.max(diameter / bitmap.getWidth(), diameter / bitmap.getHeight());
		// Any size change discards the current zoom and pan and recentres at the minimum scale.
		scale = minScale;
		dx = circleRect.centerX() - bitmap.getWidth() * scale / 2f;
		dy = circleRect.centerY() - bitmap.getHeight() * scale / 2f;
		clampAndApply();
	}

	private void clampAndApply() {
		float scaledW = bitmap.getWidth() * scale;
		float scaledH = bitmap.getHeight() * scale;
		// The image must keep covering the whole circle, no empty gaps.
		dx = Math.min(circleRect.left, Math.max(circleRect.right - scaledW, dx));
		dy = Math.min(circleRect.top, Math.max(circleRect.bottom - scaledH, dy));
		matrix.setScale(scale, scale);
		matrix.postTranslate(dx, dy);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaler.onTouchEvent(event);
		// Drag is ignored during a pinch so both gestures never move dx and dy at once.
		if (!scaler.isInProgress()) {
			mover.onTouchEvent(event);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(bitmap, matrix, imagePaint);
		canvas.drawPath(maskPath, dimPaint);
		canvas.drawOval(circleRect, ringPaint);
	}

	/**
	 * Crop the circle window out of the source bitmap at full resolution and
	 * scale to at most {@code outSize}, keeping the source size on small images
	 * instead of inventing pixels by scaling up.
	 */
	Bitmap crop(int outSize) {
		// Maps view coordinates back to bitmap pixels: (view - offset) / scale.
		int srcX = Math.round((circleRect.left - dx) / scale);
		int srcY = Math.round((circleRect.top - dy) / scale);
		int srcSize = Math.round(circleRect.width() / scale);
		// Clamped so the region passed to createBitmap always lies inside the bitmap and is at
		// least 1px.
		srcX = Math.max(0, Math.min(srcX, bitmap.getWidth() - 1));
		srcY = Math.max(0, Math.min(srcY, bitmap.getHeight() - 1));
		srcSize = Math.max(1, Math.min(srcSize, Math.min(bitmap.getWidth() - srcX, bitmap.getHeight() - srcY)));
		// Never scales up; a 400px window with outSize 512 is kept at 400.
		int out = Math.min(outSize, srcSize);
		Matrix m = new Matrix();
		float scaleDown = (float) out / srcSize;
		m.setScale(scaleDown, scaleDown);
		return Bitmap.createBitmap(bitmap, srcX, srcY, srcSize, srcSize, m, true);
	}
}
