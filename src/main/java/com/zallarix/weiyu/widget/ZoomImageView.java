/*
 * An ImageView that fits a bitmap inside itself at the largest scale that still shows the whole
 * image, then lets the user pan with one finger, pinch-zoom with two, and double-tap to animate
 * between that fitted scale and a midway zoom, with single-tap and long-press callbacks.
 * onTouchEvent is the entry point: it rebuilds the shared matrix from the savedMatrix snapshot,
 * hands it to the view, and CheckView and center then clamp or recentre it. Timing uses AsyncTasks
 * that sleep on a background thread and act in their UI-thread callbacks: one decides a long
 * press, one separates single from double taps, and two animate zoom in steps. resetBitmap must
 * run with a known view size before any gesture is handled, since it sets the scale bounds and
 * starting matrix.
 */
package com.zallarix.weiyu.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {

	private static final String TAG = ZoomImageView.class.getSimpleName();

	/**
	 * The two animation tasks both split a zoom into ZOOM_TIME / ZOOM_EACH_TIME = 300 / 30 = 10
	 * steps, sleeping 30 ms before each one.
	 */
	private static final int ZOOM_TIME = 300;
	private static final int ZOOM_EACH_TIME = 30;
	/**
	 * LongClickTask sleeps this long before reporting a long press, and a release later than this
	 * is never treated as a tap.
	 */
	private static final int LONG_CLICK_TIME = 500;
	/**
	 * After a tap, Task waits this long; a second tap arriving inside the wait and within 40 px of
	 * the first becomes a double tap.
	 */
	private static final int DOUBLE_CLICK_TIME = 350;

	private static final float DIS_MIN = 15f; // 按下、放开位移最小值。在这个范围内视为点击

	/**
	 * matrix is the transform shown; savedMatrix is the snapshot taken when a gesture starts, so
	 * each MOVE applies the total offset or ratio since the start instead of adding per-event
	 * deltas. The zoom animations reuse savedMatrix as the previous frame.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	Bitmap bitmap = null;

	int bmWidth = 0, bmHeight = 0; // 图片原始宽高
	int ivWidth = 0, ivHeight = 0; // imageview宽高

	float minScale = 1f; // 最小缩放比例，为保证图片总是居中，设置为图片居中时所占imageview宽高比例中较小者
	/**
	 * resetBitmap only raises this to at least minScale and never lowers it, so a later bitmap
	 * keeps any larger value set earlier.
	 */
	float maxScale = 8f; // 最大缩放比例

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	/**
	 * DRAG is set on every DOWN and ZOOM on a wide enough second finger; POINTER_UP, UP and the
	 * animation tasks return to NONE.
	 */
	int mode = NONE;

	PointF prev = new PointF();
	PointF mid = new PointF();
	/**
	 * prev is the DOWN position, used both as the drag origin and for the tap distance test; dist
	 * is the finger spacing when the pinch began, so the pinch ratio is newDist / dist.
	 */
	float dist = 1f;

	/**
	 * Scales are floats, so the image counts as zoomed only when its scale exceeds minScale by
	 * more than this tolerance.
	 */
	double eps = 0.0001;

	// 初始化后图片的左上角坐标
	float initLeft = 0;
	/**
	 * Top-left of the fitted image, recorded in resetBitmap; showInitImage uses the gap between it
	 * and the current position as the total shift to undo.
	 */
	float initTop = 0;

	/**
	 * While false, which is the default until resetBitmap enables it, onTouchEvent forwards every
	 * event to ImageView.
	 */
	private boolean isAbleZoom = false;// 是否可以缩放

	// 当图片缩放到可以手势滑动时，取消onTouch方法内可能产生的长按事件，其优先级高一些。
	private boolean isLongClick = false;

	// 图片是否到达最左或者最右。图片缩放到可以手势滑动时，如果图片最左端和最右端显示不全，可以向两端滑动。
	private boolean isMostLeft = false;
	/**
	 * Only the DRAG branch of onTouchEvent reads these, to decide whether the parent may take over
	 * the touch stream.
	 */
	private boolean isMostRight = false;

	// 长按图片等功能的任务
	private LongClickTask longClickTask = null;
	/**
	 * 按下后是否仍视为单指点击，在DOWN置true，移动超出范围或多指按下时置false
	 */
	private boolean isSingleFinger;
	/**
	 * 记录每次按下的时间
	 */
	private long downTime;
	private OnImageClickListener onImageClickListener = null;
	/**
	 * A LongClickTask is started on DOWN only when a long-click listener is set.
	 */
	private OnImageLongClickListener onImageLongClickListener = null;

	public ZoomImageView(Context context) {
		super(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void setAbleZoom(boolean able) {
		isAbleZoom = able;
	}

	// 缩放接口
	public void resetBitmap(Bitmap bm, boolean able) {
		// getWidth and getHeight are 0 before layout, which would make minScale 0, so this
		// overload needs the view to be measured first.
		super.setImageBitmap(bm);
		bitmap = bm;
		if (bitmap == null) {
			bmWidth = bmHeight = 0;
			setAbleZoom(false);
		} else {
			setAbleZoom(able);
			bmWidth = bitmap.getWidth();
			bmHeight = bitmap.getHeight();

			ivWidth = getWidth();
			ivHeight = getHeight();
			// 图片居中时所占imageview宽高比例中较小者
			double scaleW = 1.0 * ivWidth / bmWidth;
			double scaleH = 1.0 * ivHeight / bmHeight;
			// Example: a 1080x1920 view and a 2000x1000 bitmap give scaleW 0.54 and scaleH 1.92,
			// so minScale is 0.54 and the width fills the view.
			minScale = (float) Math.min(scaleW, scaleH);
			maxScale = Math.max(minScale, maxScale);
			// Fresh matrices and gesture state drop any zoom or drag left over from the previous
			// bitmap.
			matrix = new Matrix();
			savedMatrix = new Matrix();
			mode = NONE;
			prev = new PointF();
			mid = new PointF();
			dist = 1f;
			// Scale to fit, then center pads the short side evenly: in the example the image is
			// 540 px tall, so its top lands at (1920 - 540) / 2 = 690.
			matrix.setScale(minScale, minScale);
			center();
			RectF rect = new RectF(0, 0, bmWidth, bmHeight);
			matrix.mapRect(rect);
			initLeft = rect.left;
			initTop = rect.top;
			setImageMatrix(matrix);
		}
	}
	/**
	 * Same as the other overload, but the view size comes from the arguments instead of the view;
	 * height is passed before width.
	 */
	public void resetBitmap(Bitmap bm, boolean able,int h,int w){
		super.setImageBitmap(bm);
		bitmap = bm;
		if (bitmap == null) {
			bmWidth = bmHeight = 0;
			setAbleZoom(false);
		} else {
			setAbleZoom(able);
			bmWidth = bitmap.getWidth();
			bmHeight = bitmap.getHeight();

			ivWidth = w;
			ivHeight = h;
			// 图片居中时所占imageview宽高比例中较小者
			double scaleW = 1.0 * ivWidth / bmWidth;
			double scaleH = 1.0 * ivHeight/ bmHeight;
			minScale = (float) Math.min(scaleW, scaleH);
			maxScale = Math.max(minScale, maxScale);
			matrix = new Matrix();
			savedMatrix = new Matrix();
			mode = NONE;
			prev = new PointF();
			mid = new PointF();
			dist = 1f;
			matrix.setScale(minScale, minScale);
			center();
			RectF rect = new RectF(0, 0, bmWidth, bmHeight);
			matrix.mapRect(rect);
			initLeft = rect.left;
			initTop = rect.top;
			setImageMatrix(matrix);
		}
	}

	// 以下两个方法在ViewPager中使用，利于协调事件分发

	// 由于图片可能整体左右移动，所以图片并不总是从0坐标开始的，有的可能从负坐标开始。
	// 这里的isMostLeft、isMostRight均是指相对于imageview(父容器)的左右边缘。
	public void setMostLeft(boolean bool){
		// These flags describe edges relative to the view, because a zoomed image may start at a
		// negative x.
		isMostLeft = bool;
	}
	public void setMostRight(boolean bool){
		isMostRight = bool;
	}

	// 放大缩小图片的过程，本质上是要基于imageview显示出的图片进行操作，而图片的宽高是默认ScaleType下的原始宽高。
	// matrix的操作大都是基于图片原始左上角为（0，0）点的。
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// When zoom is enabled every event is consumed, except where the code hands it to
		// ImageView explicitly.
		boolean returnValue = true;

		if (isAbleZoom && bitmap != null) {

			int action = event.getAction();
			// Masking strips the pointer index, so POINTER_DOWN and POINTER_UP match for any
			// finger.
			int i = action & event.ACTION_MASK;

			// A new DOWN clears the flag so a long press from an earlier gesture does not swallow
			// this one.
			if (i == event.ACTION_DOWN) {
				// 长按事件监听
				isLongClick = false;
			}

			// After a long press fires, everything up to the final UP is ignored and the matrix is
			// not touched.
			if (isLongClick) { // 通过按下到取消长按的过程中，一些事件不起作用
				switch (i) {
				case MotionEvent.ACTION_UP:
					isLongClick = false;
					mode = NONE;
					break;
				default:
					break;
				}
			} else {
				switch (i) {
				case MotionEvent.ACTION_DOWN:
					isSingleFinger = true;
					downTime = System.currentTimeMillis();
					// 记录按下时的matrix，作为拖动的基准
					savedMatrix.set(matrix);
					prev.set(event.getX(), event.getY());
					// Each DOWN snapshots the matrix and position so a drag measures from here.
					mode = DRAG;

					// 长按事件监听
					if (longClickTask != null) {
						longClickTask.setShouldBeLongClick(false); // 如果已经有一个手指可以长按，取消之前的长按任务
						if (!longClickTask.isCancelled()) { // 防止长按任务结束后，返身执行了个CANCEL，转而取消本次任务
							longClickTask.cancel(true);
						}
					}
					// A new task is made per DOWN because an AsyncTask can run only once.
					if (onImageLongClickListener != null) {
						longClickTask = new LongClickTask();
						longClickTask.execute();
					}

					break;

				case MotionEvent.ACTION_UP:// 当全部手指离开屏幕，触发UP。

					// A tap needs one finger, at most 15 px of travel on each axis from the DOWN
					// point, and under 500 ms held.
					if (isSingleFinger && Math.abs(event.getY() - prev.y) <= DIS_MIN
							&& Math.abs(event.getX() - prev.x) <= DIS_MIN
							&& System.currentTimeMillis() - downTime < LONG_CLICK_TIME) { // 放开时触发单击事件
						
						if (longClickTask != null) {
							longClickTask.setShouldBeLongClick(false);
							if (!longClickTask.isCancelled()) {
								longClickTask.cancel(true);
							}
						}

						// 当单击事件触发时，图片未被放大、进行长按事件时，会触发onClick方法。
						// 在长按后，再放开时触发onClick方法。所以加以限制。
						if (isLongClick) {
							return true;
						}

						float[] beforeMatrix = new float[9];
						matrix.getValues(beforeMatrix);
						isLongClick = false;
						mode = NONE;
						// With no tap pending, this tap starts the 350 ms wait; with one pending,
						// a tap within 40 px on both axes is a double tap, for example (100,200)
						// then (130,230); a tap farther off, say (160,200), does nothing.
						if (isTaskFinish) {
							// 单击事件监听
							fristClickPoint = new PointF(prev.x, prev.y);
							isDoubleClick = false;
							isTaskFinish = false;
							new Task().execute();
						} else if (fristClickPoint != null
								&& Math.abs(fristClickPoint.x - prev.x) <= 40
								&& Math.abs(fristClickPoint.y - prev.y) <= 40) { // 触发双击事件
							// isDoubleClick makes the pending Task skip the single-click callback
							// when it finishes.
							isDoubleClick = true;
							fristClickPoint = null;

							// 双击事件
							doubleClick(prev.x, prev.y);
						}
						return true;
					}

					// Any other UP (moved, multi-finger or held too long) ends the gesture without
					// a click.
					isLongClick = false;
					mode = NONE;

					break;

				case MotionEvent.ACTION_POINTER_UP:

					// With mode NONE, a finger left on the screen does not drag until the next
					// DOWN.
					mode = NONE;
					if (longClickTask != null) {
						// 在图片放大后多指触屏过程中，一些手指松开，一些手指没有松开，触发ACTION_POINT_UP
						longClickTask.setShouldBeLongClick(false);
					}

					break;

				case MotionEvent.ACTION_MOVE:

					// Moving more than 15 px from the DOWN point on either axis rules out both a
					// tap and a long press.
					if (Math.abs(event.getY() - prev.y) > DIS_MIN
							|| Math.abs(event.getX() - prev.x) > DIS_MIN) { // MOVE时
																			// 超出一定范围，不是长按
						isSingleFinger = false;
						if (longClickTask != null) {
							longClickTask.setShouldBeLongClick(false);
						}
					}

					if (mode == DRAG) {// 拖动图片

						float[] values = new float[9];
						matrix.getValues(values);

						// values[0] is the x scale; dragging is allowed only when the image is
						// zoomed past the fitted scale.
						if (values[0] - minScale > eps) {
							matrix.set(savedMatrix);
							// The matrix is rebuilt from the DOWN snapshot plus the total finger
							// offset; CheckView below pulls any edge back that leaves a gap.
							matrix.postTranslate(event.getX() - prev.x, event.getY() - prev.y);
							RectF rect = new RectF(0, 0, bmWidth, bmHeight);
							matrix.mapRect(rect);
							// If an edge has reached the view edge, the event stays here only when
							// that side is flagged as most-left or most-right; otherwise the
							// parent may intercept. When both edges lie outside the view, the
							// image keeps the event.
							if (rect.left >= 0 || rect.right <= ivWidth) {// 图片左边或右边已到达imageview边缘

								if ((rect.left >= 0 && isMostLeft)
										|| (rect.right <= ivWidth && isMostRight)) { // 从initLocation移动到屏幕边出现空格，并且还继续向右或向左移动。
									getParent().requestDisallowInterceptTouchEvent(true); 
								} else { // 开始向左或向右移动时，事件传递给viewpager事件处理，使用容器滑动。 
									getParent().requestDisallowInterceptTouchEvent(false);
								}

							} else {// 事件拦截
								getParent().requestDisallowInterceptTouchEvent(true);
							}

						} else { // 图片处于最小状态，由父容器处理事件
							// At the fitted scale the event goes to ImageView and skips
							// setImageMatrix and CheckView below.
							return super.onTouchEvent(event);
						}
					} else if (mode == ZOOM) { // 放缩图片
						float newDist = spacing(event);
						if (newDist > DIS_MIN) {
							// Example: a pinch begun at 200 px spacing and now at 300 gives 1.5,
							// applied to the snapshot around the pinch midpoint; if the snapshot
							// scale times 1.5 exceeds maxScale, the event is consumed and the
							// matrix keeps its last frame.
							float tScale = newDist / dist;
							float[] values = new float[9];
							savedMatrix.getValues(values);
							if (values[0] * tScale > maxScale) { // 超过最大缩放比例时不再放大
								return true;
							}
							matrix.set(savedMatrix);
							matrix.postScale(tScale, tScale, mid.x, mid.y);
						}
					}
					break;

				case MotionEvent.ACTION_POINTER_DOWN: // 第二根指头按下时，开始缩放
				
					// Fingers closer than 15 px leave mode as DRAG, so no pinch starts.
					dist = spacing(event);

					if (spacing(event) > DIS_MIN) {
						isSingleFinger = false;
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}

					// 长按事件取消
					if (longClickTask != null) {
						longClickTask.setShouldBeLongClick(false); // 任务已经执行，取消长按事件
					}

					break;

				default:
					break;
				}

				// 以下是进行一些更改后，应该有的后续操作
				setImageMatrix(matrix);
				CheckView();
			}

		} else {
			// 当不可以缩放时，进行事件分发。
			returnValue = super.onTouchEvent(event);
		}

		return returnValue;
	}

	private boolean isDoubleClick;
	private PointF fristClickPoint = null;
	/**
	 * Tap state shared by ACTION_UP and Task; isTaskFinish true means no tap is waiting for a
	 * possible second one.
	 */
	private boolean isTaskFinish = true;

	/**
	 * 双击时按照一定比例缩放图片
	 * 
	 * @param x
	 * @param y
	 */
	private void doubleClick(float x, float y) {
		float[] values = new float[9];
		matrix.getValues(values);
		// The double tap toggles: any zoom above fitted animates back; otherwise it zooms to the
		// midpoint of minScale and maxScale, for example (0.54 + 8) / 2 = 4.27.
		if (values[0] > minScale) {// 变为最小的比例
			showInitImage(x, y);
		} else {
			showBigCenter(x, y);
		}
	}

	/**
	 * 点击的位置，后续的相对位移（补偿）,初始的图片的范围 进行双击缩小处理
	 * 
	 * @param x
	 * @param y
	 * @param disX
	 * @param disY
	 * @param initRect
	 */
	private void showZoomInImageMatrix(float now, float x, float y, float disX, float disY, RectF initRect) {
		// Each ZoomInTask frame scales by the ratio of the new scale to the previous frame's,
		// about the tap point, saves that as the next base, then translates so the image top-left
		// sits at initRect's plus the accumulated disX and disY; on the last frame that reaches
		// initLeft and initTop.
		float[] values = new float[9];
		savedMatrix.getValues(values);
		float tScale = now / values[0];
		matrix.set(savedMatrix);
		matrix.postScale(tScale, tScale, x, y);
		savedMatrix.set(matrix);
		RectF rect = new RectF(0, 0, bmWidth, bmHeight);
		matrix.mapRect(rect);
		float deltaY = disY - (rect.top - initRect.top);
		float deltaX = disX - (rect.left - initRect.left);
		matrix.postTranslate(deltaX, deltaY);
		setImageMatrix(matrix);
	}

	/**
	 * 点击的位置，后续的相对位移（补偿）,初始的图片的范围 进行双击放大处理
	 * 
	 * @param x
	 * @param y
	 * @param disX
	 * @param disY
	 * @param initRect
	 */
	private void showImageMatrix(float now, float x, float y, float disX, float disY, RectF initRect) {
		// After scaling, the image shifts only to close a gap on the tapped side: with its top
		// edge inside the view and the tap in the upper half, it moves up by the step offset plus
		// the drift the scaling caused, capped at 0 so it never moves down; the other three sides
		// mirror this.
		float[] values = new float[9];
		savedMatrix.getValues(values);
		float tScale = now / values[0];
		matrix.set(savedMatrix);
		matrix.postScale(tScale, tScale, x, y);
		savedMatrix.set(matrix);
		RectF rect = new RectF(0, 0, bmWidth, bmHeight);
		matrix.mapRect(rect);
		float deltaX = 0;
		float deltaY = 0;
		if (rect.top > 0 && rect.bottom >= ivHeight && y <= ivHeight / 2f) {// 点击点在上半部分
			deltaY = disY + (initRect.top - rect.top);
			if (deltaY > 0) {
				deltaY = 0;
			}
		} else if (rect.bottom < ivHeight && rect.top <= 0 && y >= ivHeight / 2f) {// 点击点在在下半部分
			deltaY = disY - (rect.bottom - initRect.bottom);// 加补偿值
			if (deltaY < 0) {
				deltaY = 0;
			}
		}
		if (rect.left > 0 && rect.right >= ivWidth && x <= ivWidth / 2f) { // 点击点在左半部分
			deltaX = disX + (initRect.left - rect.left);
			if (deltaX > 0) {
				deltaX = 0;
			}
		} else if (rect.right < ivWidth && rect.left <= 0 && x >= ivWidth / 2f) { // 点击点在右半部分
			deltaX = disX - (rect.right - initRect.right);// 加补偿值
			if (deltaX < 0) {
				deltaX = 0;
			}
		}
		matrix.postTranslate(deltaX, deltaY);
		setImageMatrix(matrix);
	}

	/**
	 * 根据传回的点击的坐标展示点击点为中心的正常的放大之后的状。
	 * 
	 * @param x
	 * @param y
	 */
	private void showBigCenter(float x, float y) {
		// The tap point is clamped to 1 px inside the image so the zoom centre lies on it; a tap
		// at y 100 over an image whose top is 690 becomes 691. disY = -690 is then the total shift
		// that closes that top gap over the animation.
		RectF rect = new RectF(0, 0, bmWidth, bmHeight);
		matrix.mapRect(rect);
		// 取目标坐标
		float tempY = 0;
		float tempX = 0;
		if (y <= rect.top) {
			tempY = rect.top + 1;
		} else if (y >= rect.bottom) {
			tempY = rect.bottom - 1;
		} else {
			tempY = y;
		}
		if (x <= rect.left) {
			tempX = rect.left + 1;
		} else if (x >= rect.right) {
			tempX = rect.right - 1;
		} else {
			tempX = x;
		}
		float disY = 0;
		float disX = 0;

		// 先判断点击点在屏幕的哪个区域。上下左右四个，对角线为分割。以0为起始点
		if (rect.top > 0 && tempY <= ivHeight / 2f) {// 点击点在上半部分
			disY = -rect.top;
		} else if (rect.bottom < ivHeight && tempY >= ivHeight / 2f) {// 点击点在在下半部分
			disY = ivHeight - rect.bottom;
		}
		if (rect.left > 0 && tempX <= ivWidth / 2f) { // 点击点在左半部分
			disX = -rect.left;
		} else if (rect.right < ivWidth && tempX >= ivWidth / 2f) { // 点击点在右半部分
			disX = ivWidth - rect.right;
		}
		// 更改matrix 进行放大处理
		float[] values = new float[9];
		matrix.getValues(values);
		new ZoomTask(values[0], (minScale + maxScale) / 2, tempX, tempY, disX, disY, rect).execute();
	}

	/**
	 * 根据传回的点击的坐标恢复初始化的时候的状态
	 * 
	 * @param x
	 * @param y
	 */
	private void showInitImage(float x, float y) {
		// Uses the same clamping, then animates from the current scale to minScale while moving
		// the top-left back toward the recorded fitted position.
		RectF rect = new RectF(0, 0, bmWidth, bmHeight);
		matrix.mapRect(rect);
		// 取目标坐标
		float tempY = 0;
		float tempX = 0;
		if (y <= rect.top) {
			tempY = rect.top + 1;
		} else if (y >= rect.bottom) {
			tempY = rect.bottom - 1;
		} else {
			tempY = y;
		}
		if (x <= rect.left) {
			tempX = rect.left + 1;
		} else if (x >= rect.right) {
			tempX = rect.right - 1;
		} else {
			tempX = x;
		}
		// 更改matrix 进行缩小处理
		float[] values = new float[9];
		matrix.getValues(values);
		new ZoomInTask(values[0], minScale, tempX, tempY, initLeft - rect.left, initTop - rect.top, rect).execute();
	}

	// 当放大缩小结束后，对图片位置进行调整。注意，放大或缩小时，图片的位置一直基于图片之前的位置。
	// 当事件是由缩放事件产生时，判断一下图片大小是否小于最小比例，小于时恢复为最小比例；超过最大比例时恢复为缩放前的matrix并直接返回。
	// 其余情况走到center()方法，将不居中的图片恢复居中。
	private void CheckView() {

		float[] values = new float[9];
		matrix.getValues(values);

		// Below minScale, setScale replaces the whole matrix and drops the translation, and center
		// then places it; above maxScale, the snapshot is restored and center is skipped.
		if (mode == ZOOM) {

			if (values[0] < minScale) {
				matrix.setScale(minScale, minScale);
			}

			if (values[0] > maxScale) {
				matrix.set(savedMatrix);
				setImageMatrix(matrix);
				return;
			}

		}

		center();
	}

	private void center() {
		center(true, true);
	}

	/**
	 * Center the image in the view, limiting the divergence from the possible
	 * som much as possible.
	 * 
	 * 图片小于imageview时居中，大于imageview时不让边缘离开imageview的对应边。
	 * 
	 * @param horizontal
	 *            true to limit the horizontal translation
	 * @param vertical
	 *            true to limit the vertical translation
	 */
	protected void center(boolean horizontal, boolean vertical) {

		// On each axis, an image smaller than the view is centred, for example height 540 in a
		// 1920 view with top 700 gives deltaY = 690 - 700 = -10; a larger image shifts only if its
		// top or bottom edge has left a gap.
		Matrix m = new Matrix();
		m.set(matrix);
		RectF rect = new RectF(0, 0, bmWidth, bmHeight);
		m.mapRect(rect);
		// 图片的宽和高
		float height = rect.height();
		float width = rect.width();
		float deltaX = 0, deltaY = 0;

		if (vertical) {
			// Image height分别和屏幕高度比较
			int screenHeight = ivHeight;
			if (height < screenHeight) { // 当图片已缩小进入屏幕
				deltaY = (screenHeight - height) / 2 - rect.top;
				// 出现上下边界后，以下为必要，应对缩小到边界时未恢复正常的情况
			} else if (rect.top > 0) { // 图片顶边离开屏幕顶边
				deltaY = -rect.top;
			} else if (rect.bottom < screenHeight) { // 图片底边离开屏幕底边
				deltaY = screenHeight - rect.bottom;
			}
		}

		if (horizontal) {
			// Image width分别和屏幕宽度比较
			int screenWidth = ivWidth;
			if (width < screenWidth) { // 当图片宽度已经小于屏幕宽度
				deltaX = (screenWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) { // 图片左边离开屏幕左边
				deltaX = -rect.left;
			} else if (rect.right < screenWidth) {
				deltaX = screenWidth - rect.right;
			}

		}
		// Finally actually translate the matrix
		matrix.postTranslate(deltaX, deltaY);
	}

	// 两点间距离
	private float spacing(MotionEvent event) {
		// Reads pointers 0 and 1, so it runs only on POINTER_DOWN or in ZOOM mode, which
		// POINTER_UP ends.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	// 两点间中点
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	/**
	 * 设置单击监听器
	 * 
	 * @param l
	 */
	public void setOnImageClickListener(OnImageClickListener l) {
		onImageClickListener = l;
	}

	/**
	 * 设置长按监听器
	 * 
	 * @param l
	 */
	public void setOnImageLongClickListener(OnImageLongClickListener l) {
		onImageLongClickListener = l;
	}

	/**
	 * 该Task仅判断长按
	 * 
	 */
	private class LongClickTask extends AsyncTask<Void, Void, Void> {

		/**
		 * shouldBeLongClick starts true; a new DOWN, movement past 15 px, a second finger or a
		 * lifted finger clears it through the setter, and both accessors take the obj lock.
		 */
		private Object obj = new Object();

		private boolean shouldBeLongClick = true;

		public synchronized void setShouldBeLongClick(boolean bool) {
			synchronized (obj) {
				shouldBeLongClick = bool;
			}
		}

		public synchronized boolean getShouldBeLongClick() {
			synchronized (obj) {
				return shouldBeLongClick;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// cancel(true) interrupts this sleep and the exception is dropped; the framework
				// does not call onPostExecute for a cancelled task, so it cannot fire.
				Thread.sleep(LONG_CLICK_TIME); // 等待LONG_CLICK_TIME的时间判断是否为长按事件
			} catch (Exception e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// 有些情况下，不会直接cancel长按任务，而置状态分开执行这一步
			// 1：单指按下，ACTION_DOWN时开始任务，没有其他事件产生，顺利进行任务
			// 2：双指按下，ACTION_POINT_DOWN，取消长按任务（所以不进行其他判断）
			// 3： 多触点情况下，一指抬起，ACTION_POINT_UP，并无很好的取消长按任务的方法。
			
			synchronized (obj) {
				if (shouldBeLongClick) { // 长按事件函数
					// Setting isLongClick makes onTouchEvent ignore the rest of the gesture, so
					// the release is not also taken as a tap.
					isLongClick = true;
					onImageLongClickListener.onLongClick();
				}
			}
		}

	}

	/**
	 * 延时判断单击事件
	 * 
	 * 
	 */
	private class Task extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(DOUBLE_CLICK_TIME);
				// 等待DOUBLE_CLICK_TIME的时间判断是否是双击事件
			} catch (InterruptedException e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Clearing the wait lets the next tap start a new one; the click fires only if no
			// double tap came in during the 350 ms.
			isTaskFinish = true;
			if (!isDoubleClick) {
				// 双击事件不会执行
				fristClickPoint = null;
				if (onImageClickListener != null) {
					onImageClickListener.onClick();
				}
			}
		}
	}
	
	/**
	 * 恢复初始大小的后台动画
	 * 
	 * 
	 */
	private class ZoomInTask extends AsyncTask<Void, Float, Void> {
		/**
		 * 初始值
		 */
		private float from;
		/**
		 * 最终值
		 */
		private float to;
		private int times;
		private float eachScale;
		private float centerX;
		private float centerY;
		private float disY;
		private float disX;
		private float eachDeltaX;
		private float eachDeltaY;
		private RectF initRect;

		/**
		 * @param from
		 *            初始值
		 * @param to
		 *            最终值
		 * @param centerX
		 * @param centerY
		 * @param totalX
		 *            总的需要补偿的值
		 * @param totalY
		 * @param initRect
		 *            缩放前图片的范围
		 */
		public ZoomInTask(float from, float to, float centerX, float centerY, float totalX, float totalY, RectF initRect) {
			this.from = from;
			this.to = to;
			this.times = ZOOM_TIME / ZOOM_EACH_TIME;
			// Example: from 4.27 to 0.54 gives a step of -0.373 over 10 steps, and each frame
			// moves a tenth of the total shift.
			this.eachScale = (to - from) / times;
			this.centerX = centerX;
			this.centerY = centerY;
			this.disY = 0;
			this.disX = 0;
			this.eachDeltaX = totalX / times;
			this.eachDeltaY = totalY / times;
			this.initRect = initRect;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// With no frames, onPostExecute still snaps the image to the fitted state.
			if (Math.abs(from - to) <= eps) {
				// 起止比例相同时无需动画
				return null;
			}
			while (times > 0) {

				try {
					Thread.sleep(ZOOM_EACH_TIME);
				} catch (Exception e) {
				}
				from += eachScale;
				disX += eachDeltaX;
				disY += eachDeltaY;

				publishProgress(from);// 不断的发布进度

				times--;

			}
			return null;
		}

		/**
		 * 更改进行变化
		 */
		@Override
		protected void onProgressUpdate(Float... values) {
			super.onProgressUpdate(values);
			float now = values[0];
			// Runs on the UI thread for each published scale, reading the accumulated offsets from
			// the fields.
			showZoomInImageMatrix(now, centerX, centerY, disX, disY, initRect);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// 对数据进行初始化,初始化应该是完全的初始化
			mode = NONE;
			// The final state is rebuilt outright at minScale and centred, so rounding left by the
			// stepped frames does not remain.
			matrix = new Matrix();
			matrix.setScale(minScale, minScale);
			savedMatrix.set(matrix);
			center();
			setImageMatrix(matrix);
		}
	}
	
	/**
	 * 后台放大功能
	 * 
	 * 
	 */
	private class ZoomTask extends AsyncTask<Void, Float, Void> {
		/**
		 * 初始值
		 */
		private float from;
		/**
		 * 最终值
		 */
		private float to;
		private int times;
		private float eachScale;
		private float centerX;
		private float centerY;
		private float disY;
		private float disX;
		private float eachDeltaX;
		private float eachDeltaY;
		private RectF initRect;

		/**
		 * @param from
		 *            初始值
		 * @param to
		 *            最终值
		 * @param centerX
		 * @param centerY
		 * @param disX
		 *            总的需要补偿的值
		 * @param disY
		 * @param initRect
		 *            放大前图片的范围
		 */
		public ZoomTask(float from, float to, float centerX, float centerY, float disX, float disY, RectF initRect) {
			this.from = from;
			this.to = to;
			this.times = ZOOM_TIME / ZOOM_EACH_TIME;
			// Steps exactly like ZoomInTask, but the offsets are only the gap-closing shifts
			// worked out in showBigCenter.
			this.eachScale = (to - from) / times;
			this.centerX = centerX;
			this.centerY = centerY;
			this.disY = 0;
			this.disX = 0;
			this.eachDeltaX = disX / times;
			this.eachDeltaY = disY / times;
			this.initRect = initRect;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (Math.abs(from - to) <= eps) {
				// 起止比例相同时无需动画
				return null;
			}
			while (times > 0) {

				try {
					Thread.sleep(ZOOM_EACH_TIME);
				} catch (Exception e) {
				}
				from += eachScale;
				disX += eachDeltaX;
				disY += eachDeltaY;

				publishProgress(from);// 不断的发布进度

				times--;

			}
			return null;
		}

		/**
		 * 更改进行变化
		 */
		@Override
		protected void onProgressUpdate(Float... values) {
			super.onProgressUpdate(values);
			float now = values[0];
			// Applies each published scale with the edge-aware shifting in showImageMatrix.
			showImageMatrix(now, centerX, centerY, disX, disY, initRect);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// 动画结束，恢复触摸状态
			mode = NONE;
		}
	}
	

	public interface OnImageClickListener {

		/**
		 * Called on the UI thread from Task once the double-tap window closes with no second tap.
		 */
		void onClick();
	}

	public interface OnImageLongClickListener {

		/**
		 * Called on the UI thread from LongClickTask after the hold time, unless the gesture
		 * cleared it first.
		 */
		void onLongClick();
	}

}
