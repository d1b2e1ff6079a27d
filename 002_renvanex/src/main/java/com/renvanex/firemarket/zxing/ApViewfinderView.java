package com.renvanex.firemarket.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.renvanex.market.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描框：框外半透明遮罩、框线、移动的激光线，以及解码器报告的可能的定位点。
 */
public final class ApViewfinderView extends View {

	private static final long ANIMATION_DELAY = 80L;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();
	private int laserY;
	/** 预览帧的宽高，用来把定位点换算到屏幕上 */
	private int frameWidth, frameHeight;

	public ApViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 居中的正方形扫描框，边长为短边的 5/8 */
	public Rect getFramingRect() {
		int size = Math.min(getWidth(), getHeight()) * 5 / 8;
		int left = (getWidth() - size) / 2;
		int top = (getHeight() - size) / 2;
		return new Rect(left, top, left + size, top + size);
	}

	public void setFrameSize(int width, int height) {
		frameWidth = width;
		frameHeight = height;
	}

	@Override
	public void onDraw(Canvas canvas) {
		Rect frame = getFramingRect();
		int width = getWidth();
		int height = getHeight();
		paint.setColor(getResources().getColor(R.color.viewfinder_mask));
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		paint.setColor(getResources().getColor(R.color.viewfinder_frame));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		canvas.drawRect(frame, paint);
		paint.setStyle(Paint.Style.FILL);

		paint.setColor(getResources().getColor(R.color.viewfinder_laser));
		laserY = laserY < frame.top || laserY > frame.bottom - 2 ? frame.top : laserY + 6;
		canvas.drawRect(frame.left + 2, laserY, frame.right - 2, laserY + 2, paint);

		List<ResultPoint> points;
		synchronized (this) {
			points = possibleResultPoints;
			possibleResultPoints = new ArrayList<ResultPoint>();
		}
		if (frameWidth > 0 && frameHeight > 0) {
			paint.setColor(getResources().getColor(R.color.possible_result_points));
			for (ResultPoint point : points) {
				canvas.drawCircle(point.getX() * width / frameWidth, point.getY() * height / frameHeight, 6, paint);
			}
		}
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
	}

	public synchronized void addPossibleResultPoint(ResultPoint point) {
		possibleResultPoints.add(point);
	}
}
