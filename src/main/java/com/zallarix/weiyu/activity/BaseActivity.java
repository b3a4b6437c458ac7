/*
 * Base for the app's activities: onCreate registers the activity with ActivityUtil, locks
 * portrait, and when no user is logged in tries an automatic login and redraws the points bar one
 * second later. Subclasses supply setViews and setHead; the no-argument setHead finds the shared
 * header views and hands them to the subclass. setPointLvl lazily adds a points progress bar to
 * the content, uses Point2Level and Level2Point to place the user inside their level, and when
 * points change shows a rising tip with the gain. isShowLv controls the refresh in onResume, and
 * isCanTouch can block all touch input.
 */
package com.zallarix.weiyu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.model.UserDetail;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.ActivityUtil;
import com.zallarix.weiyu.utils.file.ReferStorage;
import com.zallarix.weiyu.widget.PointProgressBar;

/**
 * @description Activity基类
 */
public abstract class BaseActivity extends Activity {

    private static final String LOG_TAG = BaseActivity.class.getSimpleName();

    protected WyApi wyApi = WyApi.getInstance();
    protected boolean isbusy = false;
    protected boolean isShowLv = true;
    protected boolean isCanTouch = true;
    private PointProgressBar prog;
    /**
     * Progress inside the current level and that level's span, both written by procPoints before
     * they go to the bar.
     */
    private int progpoint;
    private int maxpoints;
    /**
     * Totals at the last refresh; setPointLvl subtracts them from the current totals to find how
     * much was gained.
     */
    private int oldPoints;
    private int oldWeidian;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        ActivityUtil.addActivity(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setDisplay();
        if (!WyApplication.isLogin()) {
            // Only a stored id above zero counts as a saved login and is set as the current user.
            autoLogin();
            deleayShowPointLvl();
        }
    }

    /**
     * @category 自动登陆
     */
    void autoLogin() {
        int uid = ReferStorage.readLogin();
        if (uid > 0) {
            WyApplication.setUserId(uid);
            WyApplication.getLoginDetail();
        }
    }

    void deleayShowPointLvl() {
        // The Handler uses the thread running onCreate, so setPointLvl runs on it about 1000 ms
        // later; if login details are still missing then, nothing is drawn.
        new Handler() {
            public void handleMessage(Message msg) {
                setPointLvl(false);
            }
        }.sendEmptyMessageDelayed(0, 1000);
    }

    public void setIsShowLv(boolean isShowLv) {
        this.isShowLv = isShowLv;
    }

    public void setCanTouch(boolean isCanTouch) {
        this.isCanTouch = isCanTouch;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning true consumes the event, so while isCanTouch is false no view in the window
        // gets any touch.
        if (isCanTouch)
            return super.dispatchTouchEvent(event);
        else
            return true;
    }

    protected abstract void setViews();

    protected abstract void setHead(ImageView imageViewLeft, ImageView imageViewRight,
            TextView textViewCenter, TextView textViewRight);

    @Override
    public void onResume() {
        super.onResume();
        if (isShowLv) {
            setPointLvl(false);
        }
    }

    private void setDisplay() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int screenWidth = display.getWidth();
        // Ratio of screen width to 320 px, e.g. 720 / 320 = 2.25, stored in the local
        // DisplayMetrics and logged.
        float scale = (float) screenWidth / 320.0f;
        dm.density = (float) screenWidth / 320.0f;
        dm.scaledDensity = scale;
        Log.i(LOG_TAG, "density===" + dm.density);
    }

    void addPoint(int point) {
        addPoint(point, 0);
    }

    void addPoint(int point, int weidian) {
        // Changes the shared login detail in place, so the refresh below sees the gain against its
        // stored totals, e.g. points going from 30 to 35 shows "积分+5".
        WyApplication.getLoginDetail().points += point;
        WyApplication.getLoginDetail().golden += weidian;
        setPointLvl(true);
    }

    protected void setPointLvl(boolean isTip) {
        // Does nothing without a logged-in user and loaded details, so the bar may only appear on
        // a later call.
        if (WyApplication.getUserId() > 0 && WyApplication.getLoginDetail() != null) {
            UserDetail udetail = WyApplication.getLoginDetail();
            // The first call adds the bar over the content and records the current totals, so that
            // call shows no gain and no tip.
            if (prog == null) {
                View progLayout = LayoutInflater.from(this).inflate(R.layout.part_prog, null);
                prog = (PointProgressBar) progLayout.findViewById(R.id.prog_points);
                this.tvTip = (TextView) progLayout.findViewById(R.id.tv_tip);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                addContentView(progLayout, lp);
                oldWeidian = udetail.golden;
                oldPoints = udetail.points;
            }

            int p = udetail.points - oldPoints;
            int w = udetail.golden - oldWeidian;
            oldWeidian = udetail.golden;
            oldPoints = udetail.points;
            String str = "";
            if (p > 0) {
                str += "积分+" + p;
            }
            if (w > 0) {
                str += " 微点+" + w;
            }
            // The tip is shown only when addPoint asks for it; a refresh from onResume or the
            // delayed call just updates the bar silently.
            if (str.length() > 0 && isTip) {
                prog.heighterAnim();
                tvTip.setText(str);
                tvTip.setVisibility(View.VISIBLE);
                // The tip rises 100 px over 2000 ms and stays there, then is cleared and hidden
                // after the same 2000 ms.
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -100);
                anim.setDuration(2000);
                anim.setFillAfter(true);
                tvTip.setAnimation(anim);
                tvTip.startAnimation(anim);
                tvTip.postDelayed(new Runnable() {
                    public void run() {
                        tvTip.clearAnimation();
                        tvTip.setVisibility(View.GONE);
                    }
                }, 2000);
            }
            procPoints(udetail.points);
            prog.setMax(maxpoints);
            prog.setProgress(progpoint);
        }
    }

    /**
     * Set together with prog when the bar is first added, and used only by setPointLvl.
     */
    TextView tvTip;

    private void procPoints(int points) {
        // Up to 7 points the bar is out of 10, e.g. 5 points shows 5/10.
        if (points <= 7) {
            maxpoints = 10;
            progpoint = points;
        } else {
            int lev = Point2Level(points);
            // Span and position inside the level, e.g. 50 points is level 4: max 80 - 40 = 40 and
            // progress 50 - 40 = 10.
            maxpoints = Level2Point(lev + 1) - Level2Point(lev);
            progpoint = points - Level2Point(lev);
            // The top level has no next threshold, so the bar is shown full.
            if (lev >= 12) {
                // For 10240 points or more both bounds are 10240, so the span is taken from the
                // level below: 10240 - 5120 = 5120, shown full.
                maxpoints = Level2Point(lev) - Level2Point(lev - 1);
                progpoint = maxpoints;
            }
        }
    }

    public static int Point2Level(int points) {
        // Thresholds double from 10, so level n (2 to 11) starts at 10·2^(n-2); 10240 points or
        // more gives level 12.
        int res = 12;
        if (points < 10) {
            res = 1;
        } else if (points < 20) {
            res = 2;
        } else if (points < 40) {
            res = 3;
        } else if (points < 80) {
            res = 4;
        } else if (points < 160) {
            res = 5;
        } else if (points < 320) {
            res = 6;
        } else if (points < 640) {
            res = 7;
        } else if (points < 1280) {
            res = 8;
        } else if (points < 2560) {
            res = 9;
        } else if (points < 5120) {
            res = 10;
        } else if (points < 10240) {
            res = 11;
        }
        return res;
    }

    public static int Level2Point(int lev) {
        // Lowest point total for a level, the inverse of Point2Level; any level not listed,
        // including 12 and above, gives 10240.
        int res = 10240;
        if (lev == 1) {
            res = 0;
        } else if (lev == 2) {
            res = 10;
        } else if (lev == 3) {
            res = 20;
        } else if (lev == 4) {
            res = 40;
        } else if (lev == 5) {
            res = 80;
        } else if (lev == 6) {
            res = 160;
        } else if (lev == 7) {
            res = 320;
        } else if (lev == 8) {
            res = 640;
        } else if (lev == 9) {
            res = 1280;
        } else if (lev == 10) {
            res = 2560;
        } else if (lev == 11) {
            res = 5120;
        }

        return res;
    }

    /**
     * @category 设置头部
     */
    protected void setHead() {
        // These header ids must be in the layout set by setContentView, so call this afterwards.
        ImageView imageViewLeft = (ImageView) findViewById(R.id.image_view_head_left);
        ImageView imageViewRight = (ImageView) findViewById(R.id.image_view_head_right);
        TextView textViewCenter = (TextView) findViewById(R.id.text_view_head_center);
        TextView textViewRight = (TextView) findViewById(R.id.text_view_head_right);
        setHead(imageViewLeft, imageViewRight, textViewCenter, textViewRight);
    }

    protected void setHead(boolean haveBack, int backResid, boolean haveNext, int nextResid,
            String title, View.OnClickListener listener) {
        ImageView imageViewLeft = (ImageView) findViewById(R.id.image_view_head_left);
        ImageView imageViewRight = (ImageView) findViewById(R.id.image_view_head_right);
        TextView textViewCenter = (TextView) findViewById(R.id.text_view_head_center);
        if (!haveBack) {
            imageViewLeft.setVisibility(View.GONE);
        } else {
            imageViewLeft.setBackgroundResource(backResid);
        }
        // The listener is attached even to a hidden button; when a button is shown its visibility
        // is left as it is.
        imageViewLeft.setOnClickListener(listener);
        if (!haveNext) {
            imageViewRight.setVisibility(View.GONE);
        } else {
            imageViewRight.setBackgroundResource(nextResid);
        }
        imageViewRight.setOnClickListener(listener);
        textViewCenter.setText(title);
    }

    protected void setHead(boolean haveBack, boolean haveNext, String title, View.OnClickListener listener) {
        // Uses the standard back and done icons.
        setHead(haveBack, R.drawable.top_back, haveNext, R.drawable.top_done, title, listener);
    }
}
