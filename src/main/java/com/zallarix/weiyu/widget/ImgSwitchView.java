/*
 * Shows five round image slots centred on one user of a list and animates a one-step shift left or
 * right when the user swipes or taps a neighbouring slot. The current index lives in the listener,
 * not here: setImage reads it through getCurrPos to choose which user images fill each slot, and
 * the shared animation listener moves it with addCurrPos only after both move animations of a
 * slide have ended. While a slide runs, isSlide makes dispatchTouchEvent swallow every touch.
 * Drags past the first or last user are not slides; they are reported to the listener as raw pixel
 * distances. A pop image on top shows the recording, cancel and done states.
 */
package com.zallarix.weiyu.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.model.RecordUser;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.ImageUtil;
import com.zallarix.weiyu.utils.ScreenUtil;
import com.zallarix.weiyu.utils.http.UrlString;

import java.util.List;

/**
 * 带滑动动画的两边图片选择
 */
public class ImgSwitchView extends FrameLayout {
	private static final String LOG_TAG = "ImgSwitchView";
	private Context context;
	private float downX;
	private float upX;
	private float moveX;
	private float downY;
	private float upY;
	/**
	 * Minimum horizontal travel for a release to count as a swipe, given in dp and multiplied by
	 * screen density in init; for example, 30 at density 2 becomes 60 pixels.
	 */
	private float slideDistance = 30;
	private float yDistance = 40;
	/**
	 * Set when a slide starts and cleared when both of its move animations end.
	 */
	private boolean isSlide = false;
	/**
	 * Counts the finished move animations of the current slide, so the position changes only when
	 * it reaches 2.
	 */
	private int count = 0;

	/**
	 * Direction of the slide in progress; onAnimationEnd reads it to choose +1 or -1.
	 */
	private SlideMode slideMode = SlideMode.NORMAL;

	private ImgSwitchListener imgSwitchListener;
	/**
	 * Slot 2 is the current user, 1 and 3 its neighbours, and 0 and 4 the users two steps away,
	 * which are shown only while a slide brings them in.
	 */
	private ImageView[] imgViews;
	private int[] imgIds;
	private ImageView imgPop;
	private List<RecordUser> usersList;

	/**
	 * Callbacks to the owner, which also stores the current position that this view reads and
	 * moves.
	 */
	public interface ImgSwitchListener {
		/**
		 * 单击图片
		 */
		public void clickCenter();

		public void showRecordLeft();

		public void showRecordRight();

		/**
		 * 向上滑动触发
		 */
		public void touchMoveUp(int distance);

		/**
		 * 向左滑动触发
		 */
		public void touchMoveLeft(int distance);

		/**
		 * 向右滑动触发
		 */
		public void touchMoveRight(int distance);

		/**
		 * 获取当前位置
		 */
		public int getCurrPos();

		/**
		 * 添加当前位置
		 */
		public void addCurrPos(int pos);
	}

	public ImgSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public ImgSwitchView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	/**
	 * The layout is inflated with attachToRoot false and added only after its slots are found, and
	 * setImage runs here before any list or listener exists, so it paints loading placeholders
	 * only.
	 */
	private void init() {
		yDistance = yDistance * ScreenUtil.getDensity(context);
		slideDistance = slideDistance * ScreenUtil.getDensity(context);
		imgIds = new int[] { R.id.img0, R.id.img1, R.id.img2, R.id.img3,
				R.id.img4 };
		imgViews = new ImageView[imgIds.length];
		View v = LayoutInflater.from(context).inflate(
				R.layout.part_img_amin, this, false);
		for (int i = 0; i < imgIds.length; i++) {
			imgViews[i] = (ImageView) v.findViewById(imgIds[i]);
		}
		setImage();
		imgPop = (ImageView) v.findViewById(R.id.img_pop);
		this.addView(v);
	}

	/**
	 * Needs the listener already set, because setLine and setImage read the current position from
	 * it.
	 */
	public void setUsers(List<RecordUser> usersList) {
		this.usersList = usersList;
		setLine();
		setImage();
	}

	public boolean isSlide() {
		return isSlide;
	}

	public void setSlide(boolean isSlide) {
		this.isSlide = isSlide;
	}

	/**
	 * 正在录音
	 */
	public void recording() {
		imgPop.clearAnimation();
		imgPop.setImageResource(R.anim.poprecord);
		imgPop.setVisibility(View.VISIBLE);
		AnimationDrawable anim = (AnimationDrawable) imgPop.getDrawable();
		if (!anim.isRunning()) {
			anim.start();
		}
	}

	/**
	 * 取消发送录音
	 */
	public void cancelSend() {
		imgPop.clearAnimation();
		imgPop.setImageResource(R.drawable.vdetail_cancel_send);
	}

	/**
	 * 录音完成
	 */
	public void recordComplete() {
		imgPop.clearAnimation();
		imgPop.setVisibility(View.GONE);
	}

	/**
	 * 刷新各位置的图片
	 */
	private void setImage() {
		clear();
		for (int i = 0; i < imgViews.length; i++) {
			imgViews[i].setVisibility(View.VISIBLE);
			if (i == 2) {
				imgViews[i].setBackgroundResource(R.drawable.bg_oval_white);
				imgViews[i].setAlpha(255);
			} else {
				imgViews[i]
						.setBackgroundResource(R.drawable.bg_oval_white_trans_50);
				imgViews[i].setAlpha(127);
			}
			imgViews[i].setImageBitmap(ImageUtil.toRoundCorner(BitmapFactory
					.decodeResource(getResources(), R.drawable.loading)));
			imgViews[i].setOnClickListener(null);
			if (imgSwitchListener != null) {
				imgViews[i].setTag(imgSwitchListener.getCurrPos());
			}
		}
		// Exits while a list or listener is missing; setUsers calls this again later.
		if (usersList == null || usersList.size() == 0
				|| imgSwitchListener == null) {
			return;
		}
		int currPos = imgSwitchListener.getCurrPos();
		Log.i(LOG_TAG, "setImage currPos==" + currPos);
		if (currPos < 0 || currPos > usersList.size() - 1) {
			return;
		}
		imgViews[0].setVisibility(View.GONE);
		// When fewer than two users lie to the left, the first empty slot shows the voice_record
		// marker rather than a user image.
		if(currPos == 0){
			imgViews[1].setImageBitmap(null);
			imgViews[1].setBackgroundResource(R.drawable.voice_record);
		}else if(currPos ==1){
			imgViews[0].setImageBitmap(null);
			imgViews[0].setBackgroundResource(R.drawable.voice_record);
			WyApi.getInstance().setImage(imgViews[1],UrlString.getUrlBase()+usersList.get(currPos-1).imgUrl, true, true, usersList.get(currPos-1).sex);
			
		}else{
			WyApi.getInstance().setImage(imgViews[0],UrlString.getUrlBase()+usersList.get(currPos-2).imgUrl, true, true, usersList.get(currPos-2).sex);
			WyApi.getInstance().setImage(imgViews[1],UrlString.getUrlBase()+usersList.get(currPos-1).imgUrl, true, true, usersList.get(currPos-1).sex);
		}
		WyApi.getInstance().setImage(imgViews[2],UrlString.getUrlBase()+usersList.get(currPos).imgUrl, true, true, usersList.get(currPos).sex);
		
		imgViews[4].setVisibility(View.GONE);
		// The right side mirrors the left: the slot just past the last user shows the voice_record
		// marker.
		if (currPos == usersList.size() - 1) {
			imgViews[3].setImageBitmap(null);
			imgViews[3].setBackgroundResource(R.drawable.voice_record);
		} else if (currPos == usersList.size() - 2) {
			imgViews[4].setImageBitmap(null);
			imgViews[4].setBackgroundResource(R.drawable.voice_record);
			WyApi.getInstance().setImage(imgViews[3],UrlString.getUrlBase()+usersList.get(currPos+1).imgUrl, true, true, usersList.get(currPos+1).sex);
		} else {
			WyApi.getInstance().setImage(imgViews[3],UrlString.getUrlBase()+usersList.get(currPos+1).imgUrl, true, true, usersList.get(currPos+1).sex);
			WyApi.getInstance().setImage(imgViews[4],UrlString.getUrlBase()+usersList.get(currPos+2).imgUrl, true, true, usersList.get(currPos+2).sex);
		}

		// Click handlers are restored only once the slots hold real data.
		for (ImageView imgView : imgViews) {
			imgView.setOnClickListener(clickListener);
		}
	}

	/**
	 * Records the raw down and up positions. On release, a horizontal difference larger than
	 * slideDistance slides one step if a user exists in that direction, and the event is consumed
	 * so no child sees the UP and no click fires. For example, downX 100, upX 200 and
	 * slideDistance 60 give 100 > 60, which slides right when currPos > 0. Any other release goes
	 * through up() and normal dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (isSlide) {
			return true;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getRawX();
			downY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			moveX = ev.getRawX();
			move();
			break;
		case MotionEvent.ACTION_UP:
			upX = ev.getRawX();
			upY = ev.getRawY();
			if (upX - downX > slideDistance) {
				if (imgSwitchListener.getCurrPos() > 0) {
					slideRight();
					return true;
				}
			} else if (downX - upX > slideDistance) {
				if (imgSwitchListener.getCurrPos() < (usersList.size() - 1)) {
					slideLeft();
					return true;
				}
			}
			up();
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 抬起时触发
	 */
	private void up() {
		if (imgSwitchListener.getCurrPos() > 0
				&& imgSwitchListener.getCurrPos() < usersList.size() - 1) {
			return;
		}
		if (imgSwitchListener != null) {
			imgSwitchListener.touchMoveUp((int) (upX - downX));
		}

	}

	/**
	 * 移动时触发
	 */
	private void move() {
		if (imgSwitchListener == null || usersList == null) {
			return;
		}
		int distance = (int) (moveX - downX);
		if(usersList.size() ==1){
			if (distance > 0) {
				imgSwitchListener.touchMoveRight(distance);
			} else if (distance < 0) {
				imgSwitchListener.touchMoveLeft(distance);
			}
		}else{
			if (imgSwitchListener.getCurrPos() <= 0 && distance > 0) {
				imgSwitchListener.touchMoveRight(distance);
			} else if (imgSwitchListener.getCurrPos() >= usersList.size() - 1
					&& distance < 0) {
				imgSwitchListener.touchMoveLeft(distance);
			}
		}
	}

	/**
	 * Returning true keeps MOVE and UP events coming after DOWN even when no child consumes them.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		return true;
	}

	/**
	 * Removes fill-after transforms left by a previous slide before the slots are repainted.
	 */
	private void clear() {
		for (ImageView imageView : imgViews) {
			imageView.clearAnimation();
		}
	}

	/**
	 * 向左滑动
	 */
	public void slideLeft() {
		Log.i(LOG_TAG, "slideLeft");
		if (imgSwitchListener.getCurrPos() >= (usersList.size() - 1)) {
			return;
		}
		slideMode = SlideMode.SLIDE_LEFT;
		count = 0;
		isSlide = true;
		setImage();
		imgViews[3].setBackgroundResource(R.drawable.bg_oval_white);
		imgViews[3].setAlpha(255);
		imgViews[0].setVisibility(View.GONE);
		imgViews[4].setVisibility(View.VISIBLE);
		AlphaAnimation aAnim = new AlphaAnimation(0.5f, 0.0f);
		aAnim.setFillAfter(true);
		aAnim.setDuration(300);
		imgViews[1].setAnimation(aAnim);
		imgViews[1].startAnimation(aAnim);
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				imgViews[1].setVisibility(View.GONE);
			}
		}, 300);
		
		Animation animCenter = AnimationUtils.loadAnimation(context,
				R.anim.img_center_to_left_anim);
		animCenter.setFillAfter(true);
		animCenter.setAnimationListener(animationListener);
		imgViews[2].startAnimation(animCenter);
		Animation animRight = AnimationUtils.loadAnimation(context,
				R.anim.img_right_to_center_anim);
		animRight.setFillAfter(true);
		animRight.setAnimationListener(animationListener);
		imgViews[3].startAnimation(animRight);

	}

	/**
	 * 向右滑动
	 */
	public void slideRight() {
		Log.i(LOG_TAG, "slideRight");
		if (imgSwitchListener.getCurrPos() <= 0) {
			return;
		}
		slideMode = SlideMode.SLIDE_RIGHT;
		count = 0;
		isSlide = true;
		setImage();
		imgViews[1].setBackgroundResource(R.drawable.bg_oval_white);
		imgViews[1].setAlpha(255);
		imgViews[4].setVisibility(View.GONE);
		imgViews[0].setVisibility(View.VISIBLE);
		AlphaAnimation aAnim = new AlphaAnimation(0.5f, 0.0f);
		aAnim.setFillAfter(true);
		aAnim.setDuration(300);
		imgViews[3].setAnimation(aAnim);
		imgViews[3].startAnimation(aAnim);
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				imgViews[3].setVisibility(View.GONE);
			}
		}, 300);
		
		Animation animCenter = AnimationUtils.loadAnimation(context,
				R.anim.img_center_to_right_anim);
		animCenter.setFillAfter(true);
		animCenter.setAnimationListener(animationListener);
		imgViews[2].startAnimation(animCenter);
		Animation animLeft = AnimationUtils.loadAnimation(context,
				R.anim.img_left_to_center_anim);
		animLeft.setFillAfter(true);
		animLeft.setAnimationListener(animationListener);
		imgViews[1].startAnimation(animLeft);
	}

	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {

		}

		public void onAnimationRepeat(Animation animation) {

		}

		// Ignores the first of the two end events. The second commits the position, unlocks
		// touches and restores the click handlers. Images are not repainted here.
		public void onAnimationEnd(Animation animation) {
			// 两个位移动画都结束后才更新位置
			count++;
			if (count != 2) {
				return;
			}
			if (slideMode == SlideMode.SLIDE_LEFT) {
				imgSwitchListener.addCurrPos(1);
			} else if (slideMode == SlideMode.SLIDE_RIGHT) {
				imgSwitchListener.addCurrPos(-1);
			}
			isSlide = false;
			for (ImageView imgView : imgViews) {
				imgView.setOnClickListener(clickListener);
			}
			setLine();
		}
	};

	/**
	 * distance comes from the last completed gesture. A tap on the left neighbour at the first
	 * user, with travel no larger than slideDistance, opens the left recording; any other tap
	 * there slides right, and the right neighbour mirrors this. Slots 0 and 4 carry this listener
	 * but match no branch.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			int distance = (int) (upX - downX);
			if (imgSwitchListener != null) {
				if (v.getId() == R.id.img1) {
					if (imgSwitchListener.getCurrPos() <= 0
							&& Math.abs(distance) <= slideDistance) {
						imgSwitchListener.showRecordLeft();
					} else {
						slideRight();
					}
				} else if (v.getId() == R.id.img2) {
					imgSwitchListener.clickCenter();
				} else if (v.getId() == R.id.img3) {
					if (imgSwitchListener.getCurrPos() >= (usersList.size() - 1) && Math.abs(distance) <= slideDistance) {
						imgSwitchListener.showRecordRight();
					} else {
						slideLeft();
					}
				}
			}
		}
	};
	
	/**
	 * Shows the right edge line only at the last user and the left one only at the first. It reads
	 * usersList whenever a listener is set, so the list must be set by then.
	 */
	private void setLine(){
		if(imgSwitchListener != null){
			int currPos = imgSwitchListener.getCurrPos();
			if(currPos ==usersList.size()-1){
				findViewById(R.id.line_right).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.line_right).setVisibility(View.INVISIBLE);
			}
			if(currPos ==0){
				findViewById(R.id.line_left).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.line_left).setVisibility(View.INVISIBLE);
			}
		}
	}

	public void setImgSwitchListener(ImgSwitchListener imgSwitchListener) {
		this.imgSwitchListener = imgSwitchListener;
	}

	private enum SlideMode {
		NORMAL, SLIDE_LEFT, SLIDE_RIGHT
	}

}
