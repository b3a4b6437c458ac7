/*
 * ListView with an optional pull-down header and pull-up footer, driven by a small state machine
 * in scrollState. onScroll records whether the list sits at its top or bottom. onTouchEvent turns
 * a vertical drag from there into a pulling state and, on release, into a loading state or back to
 * idle. ToggleView applies each state to the header and footer views, growing a text margin while
 * pulling and calling PullViewCallback when loading begins. headFooter must run first because it
 * creates those views and sets the callback; the owner leaves loading through setState(0).
 */
package com.zallarix.weiyu.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallarix.weiyu.R;

public class PullView extends ListView implements AbsListView.OnScrollListener {
    /**
     * Set by headFooter; they decide which views are created and which of fresh1 and fresh2 can
     * ever become true.
     */
    private boolean needhead;
    private boolean needfooter;
    /**
     * Root of the header; its height is the start value of the scroll-back animation.
     */
    private LinearLayout lineHead;
    private LayoutInflater inflater;                //  解析layout文件
    /**
     * Values: 0 idle, 1 header being pulled, 2 footer being pulled, 3 header refreshing, 4 footer
     * loading.
     */
    private int scrollState = 0;                    //  表索头部、底部视图的状态
    private Context ctx;                            //  上下文
    private TextView tv_head, tv_foot;              //  缓存头部、底部的TextView
    private ProgressBar prog_head, prog_foot;       //  头部、底部的进度条
    /**
     * Raw screen coordinates: curY is the current move, lastY the previous one (or the press),
     * downX and downY the press.
     */
    float curY, lastY, downX, downY;
    //  判断是否滑动到视图末尾及是否滑动中
    private boolean fresh1;                             //  头部刷新
    /**
     * Both flags are written only by onScroll and read on every move event.
     */
    private boolean fresh2;                             //  底部刷新
    /**
     * Used only when the footer is released; the header uses a fixed 120 px threshold instead.
     */
    private final int minfreshLen = 40;              //  允许刷新的最小下拉移动距离
    /**
     * Upper cap on the margin moveView adds to the header or footer text.
     */
    private final int maxScroll = 100;                  //  允许头部视图滚动的最大距离
    /**
     * Set by headFooter; it must be non-null before state 3 or 4 is reached.
     */
    private PullViewCallback icallback;                 //  回调接口
    /**
     * True once a header refresh has started, by release or by forceLoading; tells the return to
     * state 0 to run the scroll-back animation.
     */
    private boolean isPull = false;
    private int headmargin = 3;
    /**
     * refresh is called when the header starts loading, getPager when the footer does.
     */
    public interface PullViewCallback {
        void getPager();
        void refresh();
    }
    public PullView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        ctx = context;
    }
    /**
     * Lets the owner drive the state from outside: 0 restores the idle views, while 3 or 4 calls
     * the callback again, because ToggleView calls it on every entry into those states.
     */
    public void setState(int opeState){
        scrollState = opeState;
        ToggleView();
    }
    /**
     * Registers this view as its own scroll listener so the fresh flags start updating.
     */
    public void headFooter( boolean havehead, boolean havefoot, PullViewCallback icall ){
        needfooter = havefoot;
        needhead = havehead;
        icallback = icall;
        this.setOnScrollListener(this);
        addHeadFoot();
    }
    /**
     * Views are inflated without a parent; the list supplies their layout params once they are
     * added.
     */
    void addHeadFoot(){
        if ( needfooter ){
            View view = inflater.inflate(R.layout.part_pullfoot, null);
            tv_foot = (TextView)view.findViewById(R.id.tv_pv_foot);
            prog_foot = (ProgressBar)view.findViewById(R.id.prog_pv_foot);
            this.addFooterView(view);
        }
        if ( needhead ){
            lineHead = (LinearLayout)inflater.inflate(R.layout.part_pullhead, null);
            tv_head = (TextView)lineHead.findViewById(R.id.tv_pv_head);
            prog_head = (ProgressBar)lineHead.findViewById(R.id.prog_pv_head);
            this.addHeaderView(lineHead);
        }
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Recomputed only while idle, so the flags keep their value during a pull or a load; a
        // short list showing all items sets both.
        if ( scrollState == 0 ){
            if ( needhead && firstVisibleItem == 0 )
                fresh1 = true;
            else fresh1 = false;
            if ( needfooter && firstVisibleItem+visibleItemCount == totalItemCount )
                fresh2 = true;
            else fresh2 = false;
        }
    }
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            Log.i("lwy.weiyu", "PullView-> onTouchEvent called: action down");
            downX = event.getRawX();
            downY = event.getRawY();
            // Seeding lastY with the press makes the first move delta count from the press point.
            lastY = event.getRawY();
            hasDowned = true;
            break;
        case MotionEvent.ACTION_UP:
            // While loading, a release changes nothing; only setState or forceLoading moves the
            // state on.
            if ( scrollState == 3 || scrollState == 4 ){
                hasDowned = false;
                break;
            }
            if ( scrollState == 1 ){            //  头部下拉中
                // lastY is the last move position, so a press at 300 released after moving to 450
                // gives 150 ≥ 120 and starts a refresh.
                if (lastY-downY<120){
                    isPull = false;
                    scrollState = 0;
                }
                else{
                    isPull = true;
                    scrollState = 3;            //  头部刷新
                }
            }
            else if ( scrollState == 2 ){       //  底部上拉中
                // Press at 500 and last move at 470 gives 30 < 40, so the footer falls back to
                // idle.
                if ( downY - lastY < minfreshLen )
                    scrollState = 0;
                else scrollState = 4;           //  底部加载
            }
            ToggleView();
            hasDowned = false;
            break;
        case MotionEvent.ACTION_MOVE:
            curY = event.getRawY();
            // A delta below 3 also covers no motion and small downward moves, so the footer branch
            // is tried first and wins when both flags are true.
            if ( scrollState < 3 && curY-lastY < 3 && fresh2 ){    //  底部上拉加载视图
                scrollState = 2;
                ToggleView();
            }
            else if ( scrollState < 3 && curY-lastY > 3 && fresh1){ //  头部下拉刷新视图
                scrollState = 1;
                ToggleView();
            }
            lastY = curY; //  便于判断移动的方向
            break;
        }
        // The event always reaches ListView as well, so the list keeps scrolling during a pull.
        return super.onTouchEvent(event);
    }
    static final int MSG_LOAD_MARGIN = 170, MSG_START_LOADING = 171, MSG_COMPLETE_MARGIN = 172, MSG_LOADING_COMPLETE = 173;
    void ToggleView() {
        if ( scrollState == 1 ){
            tv_head.setVisibility(View.VISIBLE);
            prog_head.setVisibility(View.GONE);
            // A third of the last move's delta, so 30 px of drag adds 10 to the header's top
            // margin.
            int step = (int)((curY-lastY)/3);
            moveView( tv_head, step );  //  头部视图增加*dp
        }
        else if ( scrollState == 2 ){
            tv_foot.setVisibility(View.VISIBLE);
            prog_foot.setVisibility(View.GONE);
            // The sign is flipped because pulling up makes curY smaller: 24 px upward adds 8 to
            // the bottom margin.
            int step = (int)((-curY+lastY)/3);
            moveView( tv_foot, step ); //  底部视图增加*dp
        }
        else if ( scrollState == 3 ){   //  头部回调刷新数据
            LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)tv_head.getLayoutParams();
            // Margins shrink to 5 while the progress bar shows; the callback runs only after the
            // views are switched.
            lParams.topMargin = 5;
            lParams.bottomMargin = 5;
            tv_head.setLayoutParams(lParams);
            tv_head.setVisibility(View.GONE);
            prog_head.setVisibility(View.VISIBLE);
            icallback.refresh();
        }else if ( scrollState == 4 ){   //  底部回调获取数据
            LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)tv_foot.getLayoutParams();
            lParams.topMargin = 5;
            lParams.bottomMargin = 5;
            tv_foot.setLayoutParams(lParams);
            tv_foot.setVisibility(View.GONE);
            prog_foot.setVisibility(View.VISIBLE);
            icallback.getPager();
        }else if (scrollState == 0 ){  //  复原状态
            // Footer text is reset and hidden, ready for the next pull.
            if ( needfooter ){
                prog_foot.setVisibility(View.GONE);
                tv_foot.setText("拉动加载更多...");
                tv_foot.setVisibility(View.GONE);
            }
            if ( needhead ){
                if (isPull) {
                    isPull = false;
                    // After a refresh, the list is scrolled so that the header sits above the top;
                    // smoothScrollTo then brings the scroll back to 0 over 200 ms, starting after
                    // a 200 ms delay.
                    setHeaderScroll(-lineHead.getHeight());
                    prog_head.setVisibility(View.GONE);
                    tv_head.setVisibility(View.GONE);
                    tv_head.setText("下拉刷新...");
                    smoothScrollTo(0, 200, 200);
                }
                else{
                    // A cancelled header pull only drops the top margin back to 5; the bottom
                    // margin is left as it was.
                    LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)tv_head.getLayoutParams();
                    lParams.topMargin = 5;
                    tv_head.setLayoutParams(lParams);
                    prog_head.setVisibility(View.GONE);
                    tv_head.setText("下拉刷新...");
                    tv_head.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * Adds movelen to the footer's bottom margin or the header's top margin, capped at maxScroll:
     * a top margin of 95 plus 10 gives 100. Negative steps have no lower bound. Once the margin
     * passes 20, the text switches to the release prompt and is not switched back here.
     */
    void moveView(TextView tv, int movelen){
        LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)tv.getLayoutParams();
        int tmpmargin;
        if ( tv.getId() == R.id.tv_pv_foot ){
            tmpmargin = lParams.bottomMargin+movelen;
            if ( tmpmargin > maxScroll )
                tmpmargin = maxScroll;
            lParams.bottomMargin = tmpmargin;
        }
        else {
            tmpmargin = lParams.topMargin+movelen;
            if ( tmpmargin > maxScroll )
                tmpmargin = maxScroll;
            lParams.topMargin = tmpmargin;
        }
        if ( tv.getId() == R.id.tv_pv_head && tmpmargin > 20 )
            tv.setText("松开刷新");
        else if ( tv.getId() == R.id.tv_pv_foot && tmpmargin > 20 )
            tv.setText("松开加载");
        
        //  更改布局参数
        tv.setLayoutParams(lParams);
    }

    /**
     * True between a press and its release.
     */
    private boolean hasDowned = false;
    private LinearLayout.LayoutParams headlParams;
    /**
     * Created lazily as linear in smoothScrollTo; each runnable captures the value current when it
     * is constructed.
     */
    private Interpolator mScrollAnimationInterpolator;
    /**
     * At most one runs at a time, because smoothScrollTo stops the previous one before starting
     * another.
     */
    private SmoothScrollRunnable mCurrentSmoothScrollRunnable;
    /**
     * Moves the list scroll from -fromY toward -toY, reposting itself every 10 ms until it reaches
     * toY or is stopped.
     */
    private class SmoothScrollRunnable implements Runnable {

        private final Interpolator mInterpolator;
        private final int mScrollToY;
        private final int mScrollFromY;
        private final long mDuration;
        private boolean mContinueRunning = true;
        /**
         * -1 means not started; the first run only records the start time and reposts.
         */
        private long mStartTime = -1;
        /**
         * -1 until the first frame is computed, which the repost check treats as keep going.
         */
        private int mCurrentY = -1;

        public SmoothScrollRunnable(int fromY, int toY, long duration) {
            mScrollFromY = fromY;
            mScrollToY = toY;
            mInterpolator = mScrollAnimationInterpolator;
            mDuration = duration;
        }

        @Override
        public void run() {
    
            /**
             * Only set mStartTime if this is the first time we're starting,
             * else actually calculate the Y delta
             */
            if (mStartTime == -1) {
                mStartTime = System.currentTimeMillis();
            } else {
    
                /**
                 * We do do all calculations in long to reduce software float
                 * calculations. We use 1000 as it gives us good accuracy and
                 * small rounding errors
                 */
                long normalizedTime = (1000 * (System.currentTimeMillis() - mStartTime)) / mDuration;
                // Clamped to 0..1000, so with a 200 ms duration, 250 ms elapsed gives 1250, which
                // becomes 1000 and holds the end value.
                normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);

                final int deltaY = Math.round((mScrollFromY - mScrollToY) *
                        mInterpolator.getInterpolation(normalizedTime / 1000f));
                // Linear example, header 60 px high and target 0: at 100 ms the delta is 30,
                // mCurrentY 30, and the list scrolls to -30.
                mCurrentY = mScrollFromY - deltaY;

                // Clamping at 0 keeps the scroll from passing the rest position, which also ends
                // the loop when toY is 0.
                if ( mCurrentY < 0 ) mCurrentY = 0;
                setHeaderScroll(-mCurrentY);
            }
            // If we're not at the targetScrollY, and we're still enabled
            // (mContinueRunning set to true), then post a Runnable to
            // continue the smooth scroll
            if (mContinueRunning && (mCurrentY == -1 || mScrollToY < mCurrentY)) {
                postDelayed(this, 10);
            } 
        }

        /**
         * Clearing the flag stops a run already in progress from reposting; removeCallbacks drops
         * any pending post.
         */
        public void stop() {
            mContinueRunning = false;
            removeCallbacks(this);
        }
    }
    /**
     * Negative values shift the list content down, exposing space above the first item.
     */
    private void setHeaderScroll(int scrollY) {
        scrollTo(0, scrollY);
    }
    /**
     * The start value is always the header's current height, not the current scroll; when it
     * already equals the target, nothing is posted.
     */
    private final void smoothScrollTo(int newScrollValue, long duration, long delayMillis) {
        if (null != mCurrentSmoothScrollRunnable) {
            mCurrentSmoothScrollRunnable.stop();
        }

        int oldScrollValue = this.lineHead.getHeight();
        if (oldScrollValue != newScrollValue) {
            if (null == mScrollAnimationInterpolator) {
                // Default interpolator is a Linear Interpolator
                mScrollAnimationInterpolator = new LinearInterpolator();
            }

            mCurrentSmoothScrollRunnable = new SmoothScrollRunnable(oldScrollValue,
                    newScrollValue, duration);

            if (delayMillis > 0) {
                postDelayed(mCurrentSmoothScrollRunnable, delayMillis);
            } else {
                post(mCurrentSmoothScrollRunnable);
            }
        }
    }
    /**
     * Shrinks the progress bar's top or bottom margin by movelen every 5 ms, down to 5, then calls
     * getPager for the footer or refresh for the header. Example: 23 with step 5 goes 18, 13, 8,
     * 5, then calls back.
     */
    private class SmoothMoveRunnable implements Runnable {
        private ProgressBar progView; private int movelen;
        public SmoothMoveRunnable( ProgressBar progView, int movelen ){
            this.progView = progView;
            this.movelen = movelen;
        }
        public void run() {
            LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)progView.getLayoutParams();
            int tmpmargin;
            if ( progView.getId() == R.id.prog_pv_foot ){
                tmpmargin = lParams.bottomMargin;
                tmpmargin -= movelen;
                if ( tmpmargin < 5 ) tmpmargin = 5;
                lParams.bottomMargin = tmpmargin;
                progView.setLayoutParams(lParams);
            }
            else {
                tmpmargin = lParams.topMargin;
                tmpmargin -= movelen;
                if ( tmpmargin < 5 ) tmpmargin = 5;
                lParams.topMargin = tmpmargin;
                progView.setLayoutParams(lParams);
            }
            if ( tmpmargin > 5 )
                postDelayed(this, 5);
            else{
                if ( progView.getId() == R.id.prog_pv_foot )
                    icallback.getPager();
                else icallback.refresh();
            }
        }
    }

    void smoothMoveView( ProgressBar progView, int movelen ){
        SmoothMoveRunnable smR = new SmoothMoveRunnable( progView, movelen );
        post(smR);
    }
    /**
     * Shrinks the header's top and bottom padding by 5 per frame through animHandle until it is 10
     * or less, then clears it and starts refresh. Example: 22 goes to 17, 12, 7, then 0.
     */
    void postAnim(){
        int pad = lineHead.getPaddingTop();
        if ( pad > 10 ) {
            pad-=5;
            lineHead.setPadding( 0,pad,0, pad );
            animHandle.post(animRunnable);
        }
        else { //  start loading data..
            lineHead.setPadding( 0,0,0, 0 );
            tv_head.setVisibility(View.GONE);
            prog_head.setVisibility(View.VISIBLE);
            icallback.refresh();
        }        
    }
    private Runnable animRunnable = new Runnable() {
        public void run() {
            postAnim();
        }
    };
    /**
     * A Handler built with no Looper argument binds to the thread that constructs this view.
     */
    private Handler animHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_LOAD_MARGIN:
                // msg.obj must be an Integer; it sets both margins of the header text.
                headlParams.topMargin = (Integer)msg.obj;
                headlParams.bottomMargin = (Integer)msg.obj;
                tv_head.setLayoutParams(headlParams);
                Log.i("lwy.weiyu", "pullview 收缩动画加载图标");
                break;
            case MSG_COMPLETE_MARGIN:
                tv_head.setVisibility(View.GONE);
                prog_head.setVisibility(View.VISIBLE);
                icallback.refresh();
                break;
            default:
                break;
            }
        }
    };
    /**
     * Enters header refresh without a gesture; isPull makes the later setState(0) run the
     * scroll-back. The header must have been enabled in headFooter.
     */
    public void forceLoading() {
        isPull = true;
        scrollState = 3;
        ToggleView();
    }

}
