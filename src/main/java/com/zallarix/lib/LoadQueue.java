/*
 * Holds a map from URL strings to image views, a Handler bound to the constructing thread that
 * checks for message code MSG_GOTIMG, and a Thread object; setIdent passes a view and a URL on to
 * addQueue.
 */
package com.zallarix.lib;

import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.util.HashMap;

public class LoadQueue {
    private static int MSG_GOTIMG = 16;
    private HashMap<String, ImageView> hsmap = new HashMap<>();

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_GOTIMG) {
                String url = (String) msg.obj;
            }
        }
    };

    private Thread thread = new Thread(new Runnable() {

        @Override
        public void run() {
        }
    });

    public void setIdent(ImageView imgView, String url) {
        addQueue(imgView, url);
    }

    private void addQueue(ImageView identView, String imgurl) {

    }
}
