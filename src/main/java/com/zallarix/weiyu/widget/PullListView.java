/*
 * A ListView with optional pull-down refresh from a header row and load-more from a footer row;
 * the styleable flags decide whether each is added. onTouchEvent drives the header through DONE,
 * PULL, RELEASE and REFRESHING. startRefresh, reached by a release or by autoRefresh, calls
 * PullListViewListener.refresh, and the caller ends the refresh with setRefreshResult. The footer
 * loads more either on a click or when scrolling stops with the footer showing. The caller reports
 * the outcome through setLoadResult, and footState gates further loads. The list is its own scroll
 * listener and forwards scroll state changes to ScrollListener. slideRemoveItem animates a row off
 * screen and brackets the animation with SlideRemoveListener calls.
 */
package com.zallarix.weiyu.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallarix.weiyu.R;

/**
 * 下拉刷新、上拉(点击)加载更多的列表。头部(headvisiable)作为第0行加入，
 * 所以有头部时行号比数据下标大1；headvisiable=false 时不加头部。
 */
public class PullListView extends ListView implements AbsListView.OnScrollListener {

	public interface PullListViewListener {
		void refresh();

		void loadMore();
	}

	public interface ScrollListener {
		void touchScroll();

		void idle();

		void fling();
	}

	public interface SlideRemoveListener {
		void start();

		void end();
	}

	public enum Direction {
		DIRECTION_LEFT, DIRECTION_RIGHT
	}

	/** 底部状态：可加载、加载中、加载失败、没有更多 */
	public enum FooterState {
		NORMAL, LOADING, FAILED, NO_MORE
	}

	// 头部状态
	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	private View headView, footView;
	private ImageView headImage, footImage;
	private ProgressBar headProg, footProg;
	private TextView headText, footText;
	private int headHeight, headPadTop;
	private int state = STATE_DONE;
	private int startY = -1;
	private boolean refreshable = true;
	/**
	 * Gates loading: a click loads only in NORMAL or FAILED, and auto-load only in NORMAL, so a
	 * load in progress or NO_MORE is never repeated.
	 */
	private FooterState footState = FooterState.NORMAL;

	private PullListViewListener pullListener;
	private ScrollListener scrollListener;
	private SlideRemoveListener slideListener;

	/**
	 * Kept as one instance so removeCallbacks can cancel a delayed collapse that is still pending.
	 */
	private final Runnable collapse = new Runnable() {
		public void run() {
			setHeadState(STATE_DONE);
		}
	};

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullListView);
		boolean headVisible = a.getBoolean(R.styleable.PullListView_headvisiable, true);
		boolean footVisible = a.getBoolean(R.styleable.PullListView_footvisiable, true);
		a.recycle();
		LayoutInflater inflater = LayoutInflater.from(context);
		if (headVisible) {
			headView = inflater.inflate(R.layout.part_pull_head, this, false);
			headImage = (ImageView) headView.findViewById(R.id.head_image_view);
			headProg = (ProgressBar) headView.findViewById(R.id.head_prog);
			headText = (TextView) headView.findViewById(R.id.head_text_view);
			// Unspecified specs give the header's natural height, used both as its fully open
			// height and as the drag distance that switches to RELEASE.
			headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			headHeight = headView.getMeasuredHeight();
			headPadTop = headView.getPaddingTop();
			setHeadHeight(0);
			addHeaderView(headView, null, false);
		}
		if (footVisible) {
			footView = inflater.inflate(R.layout.part_pull_foot, this, false);
			footImage = (ImageView) footView.findViewById(R.id.foot_image_view);
			footProg = (ProgressBar) footView.findViewById(R.id.foot_prog);
			footText = (TextView) footView.findViewById(R.id.foot_text_view);
			footView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (footState == FooterState.NORMAL || footState == FooterState.FAILED)
						loadMore();
				}
			});
			addFooterView(footView, null, false);
		}
		// Registered on super, so the scroll callbacks here always run; any other scroll listener
		// set through this list replaces it.
		super.setOnScrollListener(this);
	}

	public void setPullListViewListener(PullListViewListener listener) {
		pullListener = listener;
	}

	public void setScrollListener(ScrollListener listener) {
		scrollListener = listener;
	}

	public void setSlideRemoveListener(SlideRemoveListener listener) {
		slideListener = listener;
	}

	public void setRefreshable(boolean refreshable) {
		this.refreshable = refreshable;
	}

	/** 显示刷新中并回调 refresh() */
	public void autoRefresh() {
		// Jumps to the top first, so the opened header row is on screen.
		setSelection(0);
		startRefresh();
	}

	/** 刷新结束：成功时底部恢复可加载；失败时提示片刻再收起头部 */
	public void setRefreshResult(boolean success) {
		// A successful refresh reopens loading even after NO_MORE, because the data was reloaded;
		// this happens even when the list has no header.
		if (success)
			setFootState(FooterState.NORMAL);
		if (headView == null)
			return;
		// Cancels an earlier failure's pending collapse, so it cannot shut the header early.
		removeCallbacks(collapse);
		if (success) {
			collapse.run();
		} else {
			headProg.setVisibility(View.GONE);
			headText.setText(R.string.pull_refresh_fail);
			// On failure the message stays for 800 ms before the header collapses.
			postDelayed(collapse, 800);
		}
	}

	/** 1 加载成功，2 加载失败，3 没有更多 */
	public void setLoadResult(int result) {
		// Any value other than 1 or 3, not only 2, is treated as a failure.
		if (result == 1)
			setFootState(FooterState.NORMAL);
		else if (result == 3)
			setFootState(FooterState.NO_MORE);
		else
			setFootState(FooterState.FAILED);
	}

	public void setFootState(FooterState fs) {
		// Stored even without a footer, so the auto-load and click gates still see it.
		footState = fs;
		if (footView == null)
			return;
		footProg.setVisibility(fs == FooterState.LOADING ? View.VISIBLE : View.GONE);
		footImage.setVisibility(fs == FooterState.NORMAL ? View.VISIBLE : View.GONE);
		switch (fs) {
		case NORMAL:
			footText.setText(R.string.pull_load_more);
			break;
		case LOADING:
			footText.setText(R.string.pull_loading);
			break;
		case FAILED:
			footText.setText(R.string.pull_load_fail);
			break;
		default:
			footText.setText(R.string.pull_no_more);
			break;
		}
	}

	/** 把第 position 行滑出屏幕，动画结束后回调 end()(调用方在其中刷新适配器) */
	public void slideRemoveItem(int position, Direction direction) {
		if (slideListener != null)
			slideListener.start();
		// position is a list row, header included; only rows on screen have a child view, so an
		// off-screen row gets null.
		final View v = getChildAt(position - getFirstVisiblePosition());
		if (v == null) {
			// With no view to animate, end() is still called, so the caller's start/end pairing
			// always completes.
			if (slideListener != null)
				slideListener.end();
			return;
		}
		// Slides a full list width left or right, which puts the row just past the edge.
		int to = direction == Direction.DIRECTION_LEFT ? -getWidth() : getWidth();
		v.animate().translationX(to).setDuration(300).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Clears the listener and resets the offset because the row view is reused for
				// other data; otherwise it would stay off screen or fire end() again.
				v.animate().setListener(null);
				v.setTranslationX(0);
				if (slideListener != null)
					slideListener.end();
			}
		});
	}

	private void loadMore() {
		// 没有数据行时不加载
		if (getCount() - getHeaderViewsCount() - getFooterViewsCount() <= 0)
			return;
		setFootState(FooterState.LOADING);
		if (pullListener != null)
			pullListener.loadMore();
	}

	private void startRefresh() {
		removeCallbacks(collapse);
		if (headView != null)
			setHeadState(STATE_REFRESHING);
		if (pullListener != null)
			pullListener.refresh();
	}

	private void setHeadHeight(int visible) {
		// Top padding of visible − headHeight + headPadTop slides the header up; with headHeight
		// 60 and padding 10, visible 0 gives −50, which hides it.
		headView.setPadding(headView.getPaddingLeft(), visible - headHeight + headPadTop,
				headView.getPaddingRight(), headView.getPaddingBottom());
	}

	private void setHeadState(int s) {
		state = s;
		headProg.setVisibility(s == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		headImage.setVisibility(s == STATE_REFRESHING ? View.GONE : View.VISIBLE);
		headImage.setImageResource(s == STATE_RELEASE ? android.R.drawable.arrow_up_float
				: android.R.drawable.arrow_down_float);
		if (s == STATE_RELEASE)
			headText.setText(R.string.pull_release_refresh);
		else if (s == STATE_REFRESHING)
			headText.setText(R.string.pull_refreshing);
		else
			headText.setText(R.string.pull_to_refresh);
		if (s == STATE_DONE)
			setHeadHeight(0);
		else if (s == STATE_REFRESHING)
			setHeadHeight(headHeight);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Pull handling needs a header, refresh switched on and no refresh running; otherwise only
		// ordinary scrolling happens.
		if (headView != null && refreshable && state != STATE_REFRESHING) {
			int y = (int) ev.getY();
			boolean atTop = getFirstVisiblePosition() == 0;
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// startY −1 marks a gesture that did not start at the top.
				startY = atTop ? y : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// 手势中途滑到顶部时从此处开始计算
				if (startY < 0 && atTop)
					startY = y;
				if (startY >= 0) {
					// Halving the finger travel damps the pull: with headHeight 60, a 150 px drag
					// gives dy 75 > 60, so the state is RELEASE.
					int dy = (y - startY) / 2;
					if (dy > 0 && atTop) {
						setHeadState(dy > headHeight ? STATE_RELEASE : STATE_PULL);
						setHeadHeight(dy);
					} else if (state != STATE_DONE) {
						setHeadState(STATE_DONE);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				// Only a release past the threshold refreshes; a shorter pull collapses without a
				// callback.
				if (state == STATE_RELEASE)
					startRefresh();
				else if (state == STATE_PULL)
					setHeadState(STATE_DONE);
				break;
			}
		}
		// The event is always passed on, so list scrolling continues during a pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
				scrollListener.touchScroll();
			else if (scrollState == SCROLL_STATE_FLING)
				scrollListener.fling();
			else
				scrollListener.idle();
		}
		// 停在最底部(底部可见)时自动加载；下拉刷新中不加载
		if (scrollState == SCROLL_STATE_IDLE && footView != null
				&& footState == FooterState.NORMAL && state != STATE_REFRESHING
				&& getLastVisiblePosition() == getCount() - 1)
			loadMore();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
}
