/*
 * Play button for one list row, driving the shared SimplePlayer instance. The host keeps the index
 * of the row being played through PlayListener. setPlay paints this row's icon from that index and
 * the player state, and a release in onTouchEvent starts, switches or stops playback. Every player
 * callback asks the host to refresh through playStateChange, which is how rows repaint.
 * setPlayListener must come before setPlay or any tap has an effect.
 */
package com.zallarix.weiyu.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.utils.SimplePlayer;

/**
 * 列表播放按钮
 */
public class ItemPlay extends LinearLayout {
    private static final String LOG_TAG = "ItemPlay";
    private View view;
    private ImageView imgView;
    private PlayListener playListener;
    private SimplePlayer player;
    /**
     * Set by setPlay and used on the next tap to pick what to play and which row becomes current.
     */
    String vPath;
    int pos;

    public ItemPlay(Context context) {
        super(context);
        init(context);
    }

    public ItemPlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public interface PlayListener {
        public int getCurrPlayPos();

        public void setCurrPlayPos(int pos);

        public void playStateChange();
    }

    private void init(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.part_play, this);
        imgView = (ImageView) view.findViewById(R.id.item_image_listen);
        player = SimplePlayer.getInstance();
        // Inflating with a root returns this layout itself, so the empty listener makes it
        // clickable; super.onTouchEvent then claims DOWN, and the UP reaches onTouchEvent.
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {}
        });
    }

    /**
     * 设置播放内容
     * 
     * @param sex
     *            1为男，否则为女
     * @param vPath
     *            语音地址
     */
    public void setPlay(int sex, String vPath, int pos) {
        if (playListener == null) {
            Log.i(LOG_TAG, "请先设置PlayListener");
            return;
        }
        this.vPath = vPath;
        this.pos = pos;
        // Player state matters only for the row the host marks as current. Playing shows the
        // underscore-suffixed icon and loading runs the looping animation; any other state or row
        // falls through to the idle icon.
        if (playListener.getCurrPlayPos() == pos) {
            int state = player.getState();
            if (state == SimplePlayer.MEDIA_PLAY) {
                if (sex == 1) {
                    imgView.setBackgroundResource(R.drawable.item_image_listen_male_);
                } else {
                    imgView.setBackgroundResource(R.drawable.item_image_listen_female_);
                }
                return;
            } else if (state == SimplePlayer.MEDIA_LOADING) {
                imgView.setBackgroundResource(R.anim.loading);
                AnimationDrawable anim = (AnimationDrawable) imgView.getBackground();
                if (!anim.isRunning()) {
                    anim.start();
                }
                return;
            }
        }
        imgView.clearAnimation();
        if (sex == 1) {
            imgView.setBackgroundResource(R.drawable.item_image_listen_male);
        } else {
            imgView.setBackgroundResource(R.drawable.item_image_listen_female);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (playListener == null) {
            Log.i(LOG_TAG, "请先设置PlayListener");
            return super.onTouchEvent(event);
        }
        if (MotionEvent.ACTION_UP != event.getAction()) {
            return super.onTouchEvent(event);
        }
        player.setCallback(new SimplePlayer.IPlayCallback() {

            @Override
            public void stop() {
                if (playListener != null) {
                    playListener.playStateChange();
                }
            }

            @Override
            public void playing() {
                if (playListener != null) {
                    playListener.playStateChange();
                }
            }

            @Override
            public void pause() {
                if (playListener != null) {
                    playListener.playStateChange();
                }
            }

            @Override
            public void loading() {
                if (playListener != null) {
                    playListener.playStateChange();
                }
            }
        });
        if (this.pos != playListener.getCurrPlayPos()) {
            player.PalyVoice(vPath);
            playListener.setCurrPlayPos(pos);
        } else {
            if (player.getState() == SimplePlayer.MEDIA_IDLE) {
                player.PalyVoice(vPath);
            } else {
                player.stop();
            }
        }
        return super.onTouchEvent(event);
    }

    public void setPlayListener(PlayListener playListener) {
        this.playListener = playListener;
    }

}
