/*
 * A ListView whose header row is pulled down at the top of the list to ask for older messages.
 * onTouchEvent moves the header through DONE, PULL, RELEASE and REFRESHING with setHeadState,
 * which also sets the arrow, spinner, text and header height. Releasing past the threshold calls
 * PullListViewListener.refresh, and the caller closes the header with setRefreshResult.
 * dispatchTouchEvent reports down, move and up to the TouchListener before the list or a child
 * handles them.
 */
package com.zallarix.weiyu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallarix.weiyu.R;

/**
 * 聊天内容列表：在顶部下拉加载更早的消息；触摸事件通过 TouchListener 通知界面。
 * 头部作为第0行加入。
 */
public class ChatContentListView extends ListView {

	public interface PullListViewListener {
		void refresh();
	}

	public interface TouchListener {
		void onDown();

		void onMove();

		void onUp();
	}

	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	private View headView;
	private ImageView headImage;
	private ProgressBar headProg;
	private TextView headText;
	private int headHeight, headPadTop;
	private int state = STATE_DONE;
	private int startY = -1;
	private PullListViewListener pullListener;
	private TouchListener touchListener;

	/**
	 * Kept as one instance so removeCallbacks can cancel a delayed collapse that is still pending.
	 */
	private final Runnable collapse = new Runnable() {
		public void run() {
			setHeadState(STATE_DONE);
		}
	};

	public ChatContentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.part_pull_head_chat, this, false);
		headImage = (ImageView) headView.findViewById(R.id.head_image_view);
		headProg = (ProgressBar) headView.findViewById(R.id.head_prog);
		headText = (TextView) headView.findViewById(R.id.head_text_view);
		// Unspecified specs give the header's natural height, which is both its fully open height
		// and the drag threshold for RELEASE.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		headPadTop = headView.getPaddingTop();
		setHeadHeight(0);
		addHeaderView(headView, null, false);
	}

	public void setPullListViewListener(PullListViewListener listener) {
		pullListener = listener;
	}

	public void setTouchListener(TouchListener listener) {
		touchListener = listener;
	}

	/** 加载结束：成功收起头部，失败提示片刻再收起 */
	public void setRefreshResult(boolean success) {
		// Cancels a collapse still pending from an earlier failure, so it cannot close the header
		// in the middle of this result.
		removeCallbacks(collapse);
		if (success) {
			collapse.run();
		} else {
			headProg.setVisibility(View.GONE);
			headText.setText(R.string.pull_refresh_fail);
			postDelayed(collapse, 800);
		}
	}

	/**
	 * Top padding of visible − headHeight + headPadTop slides the header up; with headHeight 60
	 * and padding 10, visible 0 gives −50, which hides it.
	 */
	private void setHeadHeight(int visible) {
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
			headText.setText(R.string.pull_chat_release);
		else if (s == STATE_REFRESHING)
			headText.setText(R.string.pull_loading);
		else
			headText.setText(R.string.pull_chat_history);
		if (s == STATE_DONE)
			setHeadHeight(0);
		else if (s == STATE_REFRESHING)
			setHeadHeight(headHeight);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 子视图消费的触摸也要通知界面
		if (touchListener != null) {
			// Only down, move and up are forwarded; cancel and other actions reach no listener.
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchListener.onDown();
				break;
			case MotionEvent.ACTION_MOVE:
				touchListener.onMove();
				break;
			case MotionEvent.ACTION_UP:
				touchListener.onUp();
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (state != STATE_REFRESHING) {
			int y = (int) ev.getY();
			boolean atTop = getFirstVisiblePosition() == 0;
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// startY −1 marks a gesture that did not start at the top; a move that later
				// reaches the top anchors it there.
				startY = atTop ? y : -1;
				break;
			case MotionEvent.ACTION_MOVE:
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
				// Only a release past the threshold starts a load; a shorter pull just collapses.
				if (state == STATE_RELEASE) {
					removeCallbacks(collapse);
					setHeadState(STATE_REFRESHING);
					if (pullListener != null)
						pullListener.refresh();
				} else if (state == STATE_PULL) {
					setHeadState(STATE_DONE);
				}
				break;
			}
		}
		// The event is always passed on, so the list keeps scrolling normally.
		return super.onTouchEvent(ev);
	}
}
