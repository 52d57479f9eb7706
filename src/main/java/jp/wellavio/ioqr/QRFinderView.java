/*
 * Draws a square scanning frame over the camera preview. Everything outside a centered square, two
 * thirds the length of the canvas's shorter side, is filled with the mask color, and the square
 * gets a 2-pixel border in the box color.
 */
package jp.wellavio.ioqr;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class QRFinderView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect frameRect = new Rect();

	private final int mMaskColor;
	private final int mBoxColor;

	public QRFinderView(Context context) {
		super(context);

		Resources resources = getResources();
		mMaskColor = resources.getColor(R.color.viewfinder_mask);
		mBoxColor = resources.getColor(R.color.viewfinder_box);
	}

	@Override
	public void onDraw(Canvas canvas) {

		final int width = canvas.getWidth();
		final int height = canvas.getHeight();
		final int lowerSize = width > height ? height : width;
		// Example: a 1080x1920 canvas gives lowerSize 1080 and frameSize 720, so the frame spans
		// 180 to 900 horizontally and 600 to 1320 vertically.
		final int frameSize = lowerSize * 2 / 3;

		// フレームのサイズ
		frameRect.left = (width - frameSize) / 2;
		frameRect.right = frameRect.left + frameSize;
		frameRect.top = (height - frameSize) / 2;
		frameRect.bottom = frameRect.top + frameSize;

		// フレームの外側をマスク色で塗りつぶす
		paint.setColor(mMaskColor);
		paint.setStyle(Paint.Style.FILL);
		// The four bands tile the area outside the frame, and the right and bottom bands start one
		// pixel past the frame edge.
		canvas.drawRect(0, 0, width, frameRect.top, paint); // top
		canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom + 1, paint); // left
		canvas.drawRect(frameRect.right + 1, frameRect.top, width, frameRect.bottom + 1, paint);
		// right
		canvas.drawRect(0, frameRect.bottom + 1, width, height, paint); // bottom

		// フレームの枠
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(mBoxColor);

		canvas.drawRect(frameRect, paint);
	}
}
