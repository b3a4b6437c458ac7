/*
 * Client-side wrapper around the app's HTTP and socket calls, in which each public method turns
 * one server action into an ExecuteTask queued on the shared AsyncPool. Most methods build a
 * UrlString query for a server page and hand it to createTask, whose onDo runs the GET on a pool
 * thread and posts the response string to the caller's Handler under the caller's message code.
 * Image methods check the memory cache first, then the file cache, and only then download. Voice
 * and photo sending first upload the file over HTTP, then send a tagged message through WySocket,
 * and report the outcome from the socket's send callback. Tasks that encode a recording wait on
 * VoiceRecorder.lock until wavDone is set, and static helpers derive cache names and server
 * resource paths from URLs, ids and dates.
 */
package com.zallarix.weiyu.server;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.activity.ImDetailActivity;
import com.zallarix.weiyu.model.RetMessage;
import com.zallarix.weiyu.model.SocketPack;
import com.zallarix.weiyu.server.WySocket.ISocketCallback;
import com.zallarix.weiyu.utils.DeviceUtil;
import com.zallarix.weiyu.utils.ImageUtil;
import com.zallarix.weiyu.utils.ScreenUtil;
import com.zallarix.weiyu.utils.VoiceRecorder;
import com.zallarix.weiyu.utils.async.AsyncPool;
import com.zallarix.weiyu.utils.async.ExecuteTask;
import com.zallarix.weiyu.utils.cache.ImageCacheApi;
import com.zallarix.weiyu.utils.file.FileManager;
import com.zallarix.weiyu.utils.http.HttpUtil;
import com.zallarix.weiyu.utils.http.UploadFile;
import com.zallarix.weiyu.utils.http.UrlString;
import com.zallarix.weiyu.widget.ZoomImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds no instance fields, so every caller shares the static instance and the static pool;
 * methods return at once and deliver results later through Handler messages.
 */
public class WyApi {

    private final static String LOG_TAG = "WyApi";
    /**
     * Created lazily by getInstance and then reused for every later call.
     */
    private static WyApi api = null;
    /**
     * Every task built in this class goes into this one pool; some methods call setPriority first
     * (0 for voice and photo sends, 1 for voice download, 2 for images and uploads, 5 for text and
     * read marks).
     */
    private static AsyncPool asyncPool = AsyncPool.getInstance();

    /**
     * The first call creates the instance, and each later call returns that same object.
     */
    public static WyApi getInstance() {
        if (api == null)
            api = new WyApi();
        return api;
    }

    private WyApi() {
    }

    /**
     * Blocks the calling thread on this object's monitor until some thread calls resume. Because
     * the instance is shared, any resume wakes every thread paused here. An interrupt only prints
     * the stack trace and returns.
     */
    public void pause() {
        try {
            synchronized (this) {
                this.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wakes every thread currently blocked in pause; if none is waiting, the call has no effect.
     */
    public void resume() {
        synchronized (this) {
            this.notifyAll();
        }
    }

    /**
     * Queues a GET to voice.aspx with act=opevoice; the server's reply string reaches handler
     * under msgWhat through createTask.
     */
    public void operationVoice(final Handler handler, final int msgWhat,String vid, int opetype) {
        UrlString urlString = new UrlString("voice.aspx");
        urlString.putParame("act", "opevoice");
        urlString.putParame("vid", vid);
        urlString.putParame("opetype", opetype);
        ExecuteTask task = createTask(handler, msgWhat, urlString);
        asyncPool.addTask(task);
    }

    /**
     * Reports a voice by sending its id as forguid with rtype 2; reportUser uses the same page
     * with rtype 1 and a user id.
     */
    public void reportVoice(final Handler handler, final int msgWhat, String vid, String reason) {
        UrlString urlString = new UrlString("sets.aspx");
        urlString.putParame("act", "report");
        urlString.putParame("forguid", vid);
        urlString.putParame("rtype", 2);
        urlString.putParame("reason", reason);
        ExecuteTask task = createTask(handler, msgWhat, urlString);
        asyncPool.addTask(task);
    }

    /**
     * Deletes the chat session with guestid, and the reply string is sent to handler under
     * msgWhat.
     */
    public void deleteSession(final Handler handler, final int msgWhat, int guestid) {
        UrlString urlString = new UrlString("cons.aspx");
        urlString.putParame("act", "delsession");
        urlString.putParame("guestid", guestid);
        ExecuteTask task = createTask(handler, msgWhat, urlString);
        asyncPool.addTask(task);
    }

    /**
     * User report with rtype 1; the same reason text is sent twice, as both reason and catalog.
     */
    public void reportUser(final Handler handler, final int msgWhat, int uid, String reason) {
        UrlString urlString = new UrlString("sets.aspx");
        urlString.putParame("act", "report");
        urlString.putParame("beuser", uid);
        urlString.putParame("rtype", 1);
        urlString.putParame("reason", reason);
        urlString.putParame("catalog", reason);
        ExecuteTask task = createTask(handler, msgWhat, urlString);
        asyncPool.addTask(task);
    }

    /**
     * Exchange request on the flowers page (act=charge) carrying rates and flowernum unchanged.
     */
    public void exchangeFlower(final Handler handler, final int msgWhat, int rates, int flowernum) {
        UrlString urlString = new UrlString("api/1/flowers.aspx");
        urlString.putParame("act", "charge");
        urlString.putParame("rates", rates);
        urlString.putParame("flowernum", flowernum);
        ExecuteTask task = createTask(handler, msgWhat, urlString);
        asyncPool.addTask(task);
    }

    /**
     * Fetches the detail record for one voice id from voice.aspx.
     */
    public void getVDetail(final Handler handler, final int msgWhat,String vid) {
        UrlString urlString = new UrlString("voice.aspx");
        urlString.putParame("act", "voicedetail");
        urlString.putParame("vid", vid);
        ExecuteTask task = createTask(handler, msgWhat, urlString);
        asyncPool.addTask(task);
    }
    
    /**
     * Asks the stopicvoice page for the users tied to this voice, keyed only by voiceid.
     */
    public void getRecordUsers(final Handler handler, final int msgWhat,String vid) {
        UrlString urlString = new UrlString("api/1/stopicvoice.aspx");
        urlString.putParame("voiceid", vid);
        ExecuteTask task = createTask(handler, msgWhat, urlString);
        asyncPool.addTask(task);
    }

    

    /**
     * Paged list of flowers received by uid; the pgesieze argument is sent as pagesize.
     */
    public void getReceiveFlower(final Handler handler, final int msgWhat, int pageindex, int pgesieze,
                                 int uid) {
        UrlString urlString = new UrlString("api/1/flowers.aspx");
        urlString.putParame("act", "receiveflower");
        urlString.putParame("uid", uid);
        urlString.putParame("pageindex", pageindex);
        urlString.putParame("pagesize", pgesieze);
        ExecuteTask task = createTask(handler, msgWhat, urlString);
        asyncPool.addTask(task);
    }

    /**
     * Same as getReceiveFlower but with act=sendflower, for flowers sent by uid.
     */
    public void getSendFlower(final Handler handler, final int msgWhat, int pageindex, int pgesieze,
                              int uid) {
        UrlString urlString = new UrlString("api/1/flowers.aspx");
        urlString.putParame("act", "sendflower");
        urlString.putParame("uid", uid);
        urlString.putParame("pageindex", pageindex);
        urlString.putParame("pagesize", pgesieze);
        ExecuteTask task = createTask(handler, msgWhat, urlString);
        asyncPool.addTask(task);
    }

    /**
     * Paged contact list with ctype 1; this endpoint takes the page number as page, not pageindex.
     */
    public void getAttention(final Handler handler, final int msgWhat,final int uid, int pageindex, int pgesieze) {
        UrlString urlString = new UrlString("api/1/Contacts.aspx");
        urlString.putParame("uid", uid);
        urlString.putParame("page", pageindex);
        urlString.putParame("ctype", 1);
        urlString.putParame("pagesize", pgesieze);
        ExecuteTask task = createTask(handler, msgWhat, urlString);
        asyncPool.addTask(task);
    }

    /**
     * Uses the same act=addcontact as addAttention; only ctype differs (10 here, 1 there), and
     * that choice decides between cancelling and adding.
     */
    public void cancelAttention(final Handler handler, final int msgWhat, int uid) {
        UrlString urlString = new UrlString("user.aspx");
        urlString.putParame("guestid", uid);
        urlString.putParame("act", "addcontact");
        urlString.putParame("ctype", 10);
        ExecuteTask task = createTask(handler, msgWhat, urlString);
        asyncPool.addTask(task);
    }

    /**
     * 加注，关注
     *
     * @param handler
     * @param msgWhat
     * @param uid
     */
    public void addAttention(final Handler handler, final int msgWhat, int uid) {
        UrlString urlString = new UrlString("user.aspx");
        urlString.putParame("guestid", uid);
        urlString.putParame("act", "addcontact");
        urlString.putParame("ctype", 1);
        ExecuteTask task = createTask(handler, msgWhat, urlString);
        asyncPool.addTask(task);
    }

    /**
     * @param handler
     * @param msgWhat
     * @param uid       就是要查看获取的userid
     * @param pageindex
     * @param pgesieze
     */
    public void getFens(final Handler handler, final int msgWhat, int uid, int pageindex, int pgesieze) {
        // Contact list of uid with ctype 10, the same value cancelAttention sends to user.aspx;
        // the page number goes out as page.
        UrlString urlString = new UrlString("api/1/Contacts.aspx");
        urlString.putParame("uid", uid);
        urlString.putParame("page", pageindex);
        urlString.putParame("ctype", 10);
        ExecuteTask task = createTask(handler, msgWhat, urlString);
        asyncPool.addTask(task);
    }

    /**
     * Full voice-comment flow on one pool thread: wait for the WAV file, encode it, upload it,
     * tell handler the upload reply, forward immsg over the socket with the new voice id filled
     * in, then record the comment and close the socket.
     */
    public void commentVoice(final Handler handler, final int msgWhat, String vid, final String immsg,
                             final int toUid) {
        Log.i(LOG_TAG, "commentVoice");
        // The socket is fetched on the calling thread and captured by the task, so the send later
        // uses this instance even after the task is queued.
        final WySocket socket = WySocket.getInstance();
        ExecuteTask task = new ExecuteTask(handler, msgWhat) {
            @Override
            public void onDo() {
                Message msg = Message.obtain();
                // Waits until the recorder has written the WAV file (at once if it already has).
                synchronized (VoiceRecorder.lock) {
                    try {
                        while (!VoiceRecorder.wavDone)
                            VoiceRecorder.lock.wait();
                    } catch (InterruptedException e) {
                        WyApplication.getCrashHandler().handleException(e);
                    }
                }
                // encWav returns the encoded file's name; an empty name or a missing file sends
                // the 4004 reply in the else branch below.
                String sfileName = VoiceRecorder.encWav(FileManager.getRecordPath()); // 编码wav录音
                if (sfileName.length() != 0 && new File(sfileName).exists()) {
                    UrlString urlString = new UrlString("sets.aspx");
                    urlString.putParame("act", "upload");
                    // The handler gets the raw upload reply right away, before the socket message
                    // is sent, so a success there does not mean the chat message went out.
                    String responseStr = HttpUtil.uploadFile(urlString, sfileName);
                    msg.what = this.getMsgWhat();
                    msg.obj = responseStr;
                    handler.sendMessage(msg);

                    try {
                        // Holds the pool thread for two seconds between reporting the upload and
                        // sending the socket message.
                        Thread.sleep(2000);// 等待2秒
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The reply's message must be exactly 16 characters to count as the new voice
                    // id; it replaces every "@retvid" in immsg, so "see @retvid" becomes "see "
                    // plus the id. Any other length only logs the reply.
                    String retvid = new RetMessage(responseStr).GetMsg();
                    if (retvid.length() == 16) { // 替换 @retvid
                        String tmp = immsg.replace("@retvid", retvid);
                        socket.send(toUid, tmp);
                    } else {
                        Log.e("com.zallarix.weiyu2", "wyapi->commentVoice upload response:" + responseStr);
                    }
                    // This GET runs whether or not the socket send happened, and its reply is
                    // dropped; the socket is then closed through the static WySocket.closeSocket.
                    UrlString urlString1 = new UrlString("voice.aspx");
                    urlString1.putParame("act", "comment");
                    urlString1.putParame("v", "v2");
                    urlString1.putParame("vid", vid);
                    HttpUtil.httpGet(urlString1);
                    WySocket.closeSocket();
                } else { // 录音不存在,录音被删除
                    // The failure reply uses the same msgWhat as success, so the caller tells them
                    // apart by the JSON code 4004 rather than by the message code.
                    msg.what = this.getMsgWhat();
                    msg.obj = "{'suc':'False','code':4004,'msg':'录音文件已删除'}";
                    handler.sendMessage(msg);
                }
            }
        };
        asyncPool.addTask(task);
    }

    /**
     * 执行任务的语音回复
     *
     * @param handler
     * @param msgWhat
     * @param tid
     * @param vlong
     */
    public void doTask(final Handler handler, final int msgWhat,final String tid, final int vlong) {
        // Unlike commentVoice and sendVoice, this task encodes the recording at once without
        // waiting on VoiceRecorder.lock, then uploads it as a task reply.
        ExecuteTask task = new ExecuteTask(handler, msgWhat) {
            @Override
            public void onDo() {
                Message msg = Message.obtain();
                String sfileName = VoiceRecorder.encWav(FileManager.getRecordPath()); // 编码wav录音
                if (sfileName.length() != 0 && new File(sfileName).exists()) {
                    UrlString urlString = new UrlString("cons.aspx");
                    urlString.putParame("act", "dotask");
                    urlString.putParame("tid", tid);
                    urlString.putParame("reply", "");
                    // tasktype 3 with an empty reply text, and the audio length in vlong; the
                    // recording travels as the upload's file body.
                    urlString.putParame("tasktype", 3);
                    urlString.putParame("vlong", vlong);
                    String responseStr = HttpUtil.uploadFile(urlString, sfileName);
                    msg.what = this.getMsgWhat();
                    msg.obj = responseStr;
                    handler.sendMessage(msg);
                } else { // 录音不存在,录音被删除
                    msg.what = this.getMsgWhat();
                    msg.obj = "{suc:False,code:4004,msg:录音文件已删除}";
                    handler.sendMessage(msg);
                }
            }
        };
        asyncPool.addTask(task);
    }

    /*******
     * 获取偷偷听到的集合
     *
     * @param handler
     * @param msgWhat
     * @param pageSize
     * @param pageTime
     */
    public void getListenItem(final Handler handler, final int msgWhat,final int pageSize,
                              final String pageTime) {
        // The query is built inside onDo on the pool thread; pageTime is passed through as the
        // paging cursor instead of a page index.
        ExecuteTask task = new ExecuteTask(handler, msgWhat) {
            @Override
            public void onDo() {
                UrlString urlString = new UrlString("api/1/wy_tingting.aspx");
                urlString.putParame("pagesize", pageSize);
                urlString.putParame("pagetime", pageTime);
                String responseStr = HttpUtil.httpGet(urlString);
                Message msg = Message.obtain();
                msg.what = this.getMsgWhat();
                msg.obj = responseStr;
                handler.sendMessage(msg);
            }
        };
        asyncPool.addTask(task);
    }

    /**
     * Account check on user.aspx with act=checkuser; tpass is sent under the name tpassport and
     * expire is passed through unchanged.
     */
    public void checkUser(Handler handler, int msgwhat, String tid, int ttype, String tpass,
                          String expire) {
        UrlString pams = new UrlString("user.aspx");
        pams.putParame("tid", tid);
        pams.putParame("ttype", ttype);
        pams.putParame("act", "checkuser");
        pams.putParame("tpassport", tpass);
        pams.putParame("expire", expire);
        ExecuteTask task = createTask(handler, msgwhat, pams);
        asyncPool.addTask(task);
    }

    /**
     * Takes a ready path instead of a UrlString and calls HttpUtil.apiRequest with the "get"
     * method.
     */
    public void apiRequest(final Handler handler, final int msgwhat,final String fullpath) {
        ExecuteTask task = new ExecuteTask(handler, msgwhat) {

            @Override
            public void onDo() {
                String ret = HttpUtil.apiRequest("get", fullpath);
                // obtainMessage already sets the target and what, so only obj needs filling before
                // sending.
                Message msg = handler.obtainMessage(msgwhat);
                msg.obj = ret;
                handler.sendMessage(msg);
            }
        };
        asyncPool.addTask(task);
    }

    /**
     * Shared by most single-GET methods in this class. A null handler is allowed: the request
     * still runs and its result is dropped, whereas the hand-written tasks elsewhere call
     * handler.sendMessage without a null check.
     */
    ExecuteTask createTask(final Handler handler, final int msgwhat, final UrlString querys) {
        ExecuteTask task = new ExecuteTask(handler, msgwhat) {
            @Override
            public void onDo() {
                String strResult = HttpUtil.httpGet(querys);
                if (handler != null) {
                    Message msg = handler.obtainMessage(msgwhat);
                    msg.obj = strResult;
                    handler.sendMessage(msg);
                }
            }
        };
        return task;
    }

    /**
     * Paged by a numeric pageIndex, unlike getListenItem, which pages by a time string.
     */
    public void getSayItem(final Handler handler, final int msgWhat,final int pageSize, final int pageIndex) {
        ExecuteTask task = new ExecuteTask(handler, msgWhat) {
            @Override
            public void onDo() {
                UrlString urlString = new UrlString("api/1/wy_shuoshuo.aspx");
                urlString.putParame("pagesize", pageSize);
                urlString.putParame("pageindex", pageIndex);
                String responseStr = HttpUtil.httpGet(urlString);
                Message msg = Message.obtain();
                msg.what = this.getMsgWhat();
                msg.obj = responseStr;
                handler.sendMessage(msg);
            }
        };
        asyncPool.addTask(task);
    }

    /**
     * 获取个人资料
     *
     * @param handler
     * @param msgWhat
     * @param userId
     */
    public void getUserInfo(final Handler handler, final int msgWhat,final int userId) {
        // Loads one user's profile (act=userdetails) and sends the raw reply string to handler.
        ExecuteTask task = new ExecuteTask(handler, msgWhat) {
            @Override
            public void onDo() {
                UrlString urlString = new UrlString("user.aspx");
                urlString.putParame("act", "userdetails");
                urlString.putParame("uid", userId);
                String responseStr = HttpUtil.httpGet(urlString);
                Message msg = Message.obtain();
                msg.what = this.getMsgWhat();
                msg.obj = responseStr;
                handler.sendMessage(msg);
            }
        };
        asyncPool.addTask(task);
    }

    /**
     * Forces a fresh copy: the entry under imgName is removed from the cache before downloading.
     * It is only written back when the final bitmap is non-null, so the handler may receive a null
     * obj and the cache stays empty.
     */
    public void getHttpImage(final Handler handler, final int msgWhat,final String imageUrl,
                             final boolean isRoundCorner, final String imgName) {
        ExecuteTask task = new ExecuteTask(handler, msgWhat) {
            @Override
            public void onDo() {
                ImageCacheApi.deleteBitmapFromCache(imgName);
                Bitmap bitmap = HttpUtil.downloadImage(imageUrl);
                if (isRoundCorner) {
                    bitmap = ImageUtil.toRoundCorner(bitmap);
                }
                if (bitmap != null)
                    ImageCacheApi.saveBitmapToCache(imgName, bitmap);
                Message msg = Message.obtain();
                msg.what = this.getMsgWhat();
                msg.obj = bitmap;
                if (handler != null)
                    handler.sendMessage(msg);
            }
        };
        asyncPool.addTask(task);
    }

    /**
     * Runs the full setImage on a throwaway ImageView with both cache lookups off and download and
     * caching on. It therefore always queues a download and returns false, and its useful effect
     * is to fill the memory and file caches for imageUrl.
     */
    public boolean getHttpImage(String imageUrl, boolean isRoundCorner, int sex) {
        ImageView imageView = new ImageView(WyApplication.getInstance());
        return setImage(imageView, imageUrl, false, false, true, true,isRoundCorner, true, false,sex);
    }

    /**
     * Applies one of the filter chains on a pool thread, can save the result as the mask ident
     * file, then shows it rounded on imageView.
     */
    public void setMaskImage(Handler handler, final int msgWhat, final ImageView imageView,final Bitmap orgbmp, final ImageUtil.FilterType filterType,final boolean isSave) {
        ExecuteTask task = new ExecuteTask(handler, msgWhat) {
            // Each case chains ImageUtil effects with fixed parameters; any FilterType value not
            // listed leaves the result null.
            Bitmap doFilter(Bitmap bmp,ImageUtil.FilterType type){
                Bitmap bitmap = null;
                switch(type){
                    case OLD_PHOTO:
                        bitmap = ImageUtil.randomNoise(ImageUtil.oldPhoto(bmp), 50);
                        break;
                    case FAST_BLUR:
                        bitmap = ImageUtil.fastBlur(bmp, 3);
                        break;
                    case FEATHER:
                        bitmap = ImageUtil.fastBlur(ImageUtil.feather(bmp, 0.5f), 1);
                        bitmap = ImageUtil.adjustImage(bitmap,1.28f,0.88f,1.08f,0.5f,0.5f,0,0,0);
                        break;
                    case FROZEN:
                        bitmap = ImageUtil.film(ImageUtil.frozen(bmp));
                        bitmap = ImageUtil.adjustImage(bitmap,1,0.78f,1.3f,0.7f,0.7f,0,0,0);
                        break;
                }
                return bitmap;
            }
            @Override
            public void onDo() {
                // The heavy filtering stays on the pool thread; only the view update is posted to
                // the handler's thread, because the view may only be touched there.
                final Bitmap maskBmp = doFilter(orgbmp,filterType);
                if (isSave)
                    ImageCacheApi.saveBitmapToFile(FileManager.getMaskIndentName(), maskBmp);
                Log.i(LOG_TAG,"onDo,maskBmp=="+maskBmp);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(LOG_TAG,"post setImage FilterType=="+filterType);
                        imageView.setImageBitmap(ImageUtil.toRoundCorner(maskBmp));
                    }
                });
                // Sent after the post, so it is queued behind the image update on the handler's
                // looper and can act as a finished signal.
                if (handler != null) {
                    handler.sendEmptyMessage(this.getMsgWhat());
                }
            }
        };
        asyncPool.addTask(task);
    }

    /**
     * Turns on all four cache and download flags and forwards the caller's rounding, src and
     * background choices.
     */
    public boolean setImage(final ImageView imageView, final String imageUrl,final boolean isRoundCorner, final boolean isSrc, final boolean isRoundBg,int sex) {
        return setImage(imageView, imageUrl, true, true, true, true, isRoundCorner, isSrc, isRoundBg,sex);
    }

    /**
     * Same as the overload above, but never sets the oval background.
     */
    public boolean setImage(final ImageView imageView, final String imageUrl, boolean isRoundCorner,final boolean isSrc, int sex) {
        return setImage(imageView, imageUrl, true, true, true, true, isRoundCorner, isSrc, false, sex);
    }

    /**
     * Returns true when the image came from memory or file, or when download is turned off.
     * Returns false only after queuing a download, whose result arrives later on a Handler created
     * on the calling thread.
     */
    public boolean setImage(final ImageView imageView, final String imageUrl,boolean isLoadFromMemoryCache, boolean isLoadFromFileCache,
                            boolean isLoadFromUrl, boolean isSaveToCache, boolean isRoundCorner,final boolean isSrc, final boolean isRoundBg, int sex) {
        // Rounded and square copies of one URL are cached under different names; getImageName puts
        // "_r" before the last four characters.
        final String suffix = isRoundCorner?"_r":"";
        Bitmap bitmap;
        if (isLoadFromMemoryCache) {
            bitmap = ImageCacheApi.getBitmapFromMemory(getImageName(imageUrl,suffix));
            if (bitmap != null) {
                // isSrc picks the image content or the background drawable. The oval background is
                // added only with a rounded source image: sex 0 gets the female oval, 1 the male
                // oval, and any other value keeps the current background.
                if(isSrc) {
                    imageView.setImageBitmap(bitmap);
                    if (isRoundBg && isRoundCorner) {
                        if (sex == 0) {
                            imageView.setBackgroundResource(R.drawable.bg_oval_female);
                        } else if (sex == 1) {
                            imageView.setBackgroundResource(R.drawable.bg_oval_male);
                        }
                    }
                }
                else
                    imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                return true;
            }
        }
        if (isLoadFromFileCache) {
            bitmap = ImageCacheApi.getBitmapFromFile(getImageName(imageUrl,suffix));

            if (bitmap != null) {
                if(isSrc) {
                    imageView.setImageBitmap(bitmap);
                    if (isRoundBg && isRoundCorner) {
                        if (sex == 0) {
                            imageView.setBackgroundResource(R.drawable.bg_oval_female);
                        } else if (sex == 1) {
                            imageView.setBackgroundResource(R.drawable.bg_oval_male);
                        }
                    }
                }
                else
                    imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));

                // A file-cache hit is copied into memory, so the next call returns from the faster
                // branch above.
                if (isSaveToCache)
                    ImageCacheApi.saveBitmapToMemory(getImageName(imageUrl,suffix), bitmap);
                return true;
            }
        }
        // Nothing was shown when download is off and both caches missed, yet true is returned.
        if (!isLoadFromUrl)
            return true;
        // A Handler made with no Looper argument binds to the calling thread, which therefore
        // needs a Looper, normally the UI thread.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The view's tag is treated as an Integer owner id. The bitmap is applied only if
                // the tag is unset or still equals the task's what; for example, a view tagged 5
                // that is re-tagged 9 before its download ends ignores the message for 5.
                if (msg.what >= 0 && (imageView.getTag() == null || msg.what == (Integer) imageView.getTag())) {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    if (isSrc){
                        ImageUtil.setAnimationPhoto(imageView, bitmap);
                        if (isRoundBg && isRoundCorner) {
                            if (sex == 0) {
                                imageView.setBackgroundResource(R.drawable.bg_oval_female);
                            } else if (sex == 1) {
                                imageView.setBackgroundResource(R.drawable.bg_oval_male);
                            }
                        }
                    }
                    else
                        imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            }
        };
        // An untagged view uses 0xFFFF (65535) as its message code, and the task's extra string
        // joins the URL and that code, for example "…/x.jpg65535".
        Integer msgWhat = (Integer) imageView.getTag();
        msgWhat = msgWhat == null ? 0XFFFF : msgWhat;
        ExecuteTask task = new ExecuteTask(handler, msgWhat, imageUrl + msgWhat) {
            @Override
            public void onDo() {
                Bitmap bitmap = HttpUtil.downloadImage(imageUrl);
                if (isRoundCorner) {
                    bitmap = ImageUtil.toRoundCorner(bitmap);
                }
                if (bitmap != null && isSaveToCache) {
                    ImageCacheApi.saveBitmapToMemory(getImageName(imageUrl,suffix), bitmap);
                    ImageCacheApi.saveBitmapToFile(getImageName(imageUrl,suffix), bitmap);
                }
                // On a failed download a placeholder is chosen by sex (1 male, 0 female, otherwise
                // nophoto) and cached in memory under the URL's name. Later memory lookups for
                // that URL then return the placeholder until the entry is removed.
                if (bitmap == null) {
                    if (sex == 1) {
                        bitmap = loadDefaultImage(R.drawable.man_default,isRoundCorner);
                    } else if (sex == 0) {
                        bitmap = loadDefaultImage(R.drawable.woman_default,isRoundCorner);
                    } else {
                        bitmap = loadDefaultImage(R.drawable.nophoto,isRoundCorner);
                    }
                    if (bitmap != null && isSaveToCache)
                        ImageCacheApi.saveBitmapToMemory(getImageName(imageUrl,suffix), bitmap);
                }

                // The tag is checked again on the pool thread, so a view re-tagged during the
                // download never gets this message at all.
                if (imageView.getTag() == null || this.getMsgWhat() == (Integer) imageView.getTag()) {
                    Message msg = Message.obtain();
                    msg.what = this.getMsgWhat();
                    msg.obj = bitmap;
                    handler.sendMessage(msg);
                }
            }
        };
        task.setPriority(2);
        asyncPool.addTask(task);
        return false;
    }

    /**
     * Cache name is the resource id followed by the suffix, for example an id followed by "_r" for
     * the rounded copy. On a miss in both caches the resource is decoded, rounded if asked, and
     * written to memory and file.
     */
    private Bitmap loadDefaultImage(int rId, boolean isRoundCorner) {
        final String suffix = isRoundCorner?"_r":"";
        String name = rId+suffix;
        Bitmap bitmap = ImageCacheApi.getBitmapFromMemory(name);
        if (bitmap == null) {
            bitmap = ImageCacheApi.getBitmapFromFile(name);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(WyApplication.getInstance().getResources(), rId);
                if (isRoundCorner)
                    bitmap = ImageUtil.toRoundCorner(bitmap);
                ImageCacheApi.saveBitmapToMemory(name, bitmap);
                ImageCacheApi.saveBitmapToFile(name, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Asks cons.aspx for a joke (act=getjoke) and sends the reply to asyncHandle under msgGotJoke.
     */
    public void getNextJoke(Handler asyncHandle, int msgGotJoke) {
        UrlString pams = new UrlString("cons.aspx");
        pams.putParame("act", "getjoke");
        ExecuteTask task = createTask(asyncHandle, msgGotJoke, pams);
        asyncPool.addTask(task);
    }

    /**
     * Default overload that checks the local voice file before downloading.
     */
    public void getVoice(Handler handler, int msgWhat,final String voicePath) {
        getVoice(handler,msgWhat,voicePath,true);
    }

    public void getVoice(final Handler handler, final int msgWhat,final String voicePath,final boolean isLoadFromCache) {
        // Local copy lives in the voice directory under the last path segment of voicePath, so two
        // server paths ending in the same name share one file.
        final String filePath = FileManager.getVoiceDir() + "/" + getVoiceName(voicePath);
        // On a cache hit the message is sent straight from the calling thread with no pool task;
        // obj is the local path either way, so handlers treat both routes alike.
        if (isLoadFromCache && new File(filePath).exists()) {
            Message msg = Message.obtain();
            msg.what = msgWhat;
            msg.obj = filePath;
            handler.sendMessage(msg);
            return;
        }
        ExecuteTask task = new ExecuteTask(handler, msgWhat) {
            @Override
            public void onDo() {
                UrlString urlString = new UrlString("voice.aspx");
                urlString.putParame("act", "onlyvoice");
                urlString.putParame("type", "mp3");
                urlString.putParame("path", voicePath);
                urlString.putParame("tm", "34.mp3");
                Message msg = Message.obtain();
                msg.what = this.getMsgWhat();
                // obj is the local path on success and null on a failed download, and the message
                // code is the same for both.
                boolean recode = HttpUtil.downloadFile(urlString, filePath);
                if (recode)
                    msg.obj = filePath;
                else
                    msg.obj = null;
                handler.sendMessage(msg);
            }
        };
        task.setPriority(1);
        asyncPool.addTask(task);
    }

    /**
     * Single-file ident upload with act=setident; the raw reply string goes to handler.
     */
    public void uploadIndent(final Handler handler, final int msgWhat,final String indentPath) {
        ExecuteTask task = new ExecuteTask(handler, msgWhat) {
            @Override
            public void onDo() {
                UrlString urlString = new UrlString("user.aspx");
                urlString.putParame("act", "setident");
                Message msg = Message.obtain();
                msg.obj = HttpUtil.uploadFile(urlString, indentPath);
                msg.what = this.getMsgWhat();
                handler.sendMessage(msg);
            }
        };
        task.setPriority(2);
        asyncPool.addTask(task);
    }

    /**
     * Two-file variant with act=setident2: the ident image and the original are sent as form parts
     * named ident and origin.
     */
    public void uploadIndent(final Handler handler, final int msgWhat,final String indentPath, final String orginPath) {
        ExecuteTask task = new ExecuteTask(handler, msgWhat) {
            @Override
            public void onDo() {
                UrlString urlString = new UrlString("user.aspx");
                urlString.putParame("act", "setident2");
                List<UploadFile> files = new ArrayList<UploadFile>();
                files.add(new UploadFile(indentPath, "ident", "ident"));
                files.add(new UploadFile(orginPath, "origin", "origin"));
                Message msg = Message.obtain();
                msg.obj = HttpUtil.uploadFile(urlString, files);
                msg.what = this.getMsgWhat();
                handler.sendMessage(msg);
            }
        };
        task.setPriority(2);
        asyncPool.addTask(task);
    }

    /**
     * The message starts as a 4004 failure JSON echoing flag. The callback set on svr flips it to
     * success code 1000 when sendCallback reports true, and it sends the message each time
     * sendCallback runs. Received packets are passed on to socketCallback. The payload is the type
     * in angle brackets, a bar, then the text: type 1 with "hi" gives "<1>|hi".
     */
    public void sendText(final WySocket svr,final ISocketCallback socketCallback,final Handler asyncHandle,final int msgWhat,
                         final String text,final int herid,final int flag,final int type) {
        ExecuteTask task = new ExecuteTask(asyncHandle, msgWhat) {
            @Override
            public void onDo() {
                final Message msg  = asyncHandle.obtainMessage(msgWhat);
                msg.obj = "{'suc':'False','code':4004,'msg':'"+flag+"'}";
                svr.setCallback(new ISocketCallback() {
					
					@Override
					public void sendCallback(boolean sendSuc) {
						if(sendSuc)
							msg.obj = "{'suc':'True','code':1000,'msg':'"+flag+"'}";
						asyncHandle.sendMessage(msg);
					}
					
					@Override
					public void receiveCallback(SocketPack packet) {
						socketCallback.receiveCallback(packet);
					}
				});
				svr.send(herid, "<"+type+">|" + text);
            }
        };
        task.setPriority(5);
        asyncPool.addTask(task);
    }

    /**
     * Waits for the WAV file, encodes it, uploads it as type 102 with its length, and only if the
     * reply is all-success sends "<102>|" plus the returned id over the socket.
     */
    public void sendVoice(final WySocket svr,final ISocketCallback socketCallback,final Handler asyncHandle,final int msgWhat,
                          final int vlong,final int herid,final int flag) {
        ExecuteTask task = new ExecuteTask(asyncHandle, msgWhat) {
            @Override
            public void onDo() {
                synchronized (VoiceRecorder.lock) {
                    try {
                        while (!VoiceRecorder.wavDone)
                            VoiceRecorder.lock.wait();
                    } catch (InterruptedException e) {
                        WyApplication.getCrashHandler().handleException(e);
                    }
                }
                String sfileName = VoiceRecorder.encWav(FileManager.getRecordPath()); // 编码wav录音
                final Message msg  = asyncHandle.obtainMessage(msgWhat);
                msg.obj = "{'suc':'False','code':4004,'msg':'"+flag+"'}";
                // An empty encoded name skips the upload and sends the prepared 4004 failure
                // message.
                if (sfileName.length() == 0) {
                	asyncHandle.sendMessage(msg);
                } else {
                	UrlString urlString = new UrlString("sets.aspx");
                    urlString.putParame("act", "upload2");
                    urlString.putParame("vlong", vlong);
                    urlString.putParame("type", 102);
                    String ret = HttpUtil.uploadFile(urlString, sfileName);
                    // A null or blank upload reply also ends the task with the failure message,
                    // before RetMessage parses anything.
                    if(ret == null || ret.trim().length() <= 0){
                    	asyncHandle.sendMessage(msg);
                    	return ;
                    }
                    final RetMessage retMsg = new RetMessage(ret);
                    if(retMsg.AllSuc()){
                        svr.setCallback(new ISocketCallback() {

							@Override
							public void sendCallback(boolean sendSuc) {
								// Success adds the uploaded id as "id", so the chat screen can
								// link the sent item to the server copy.
								if (sendSuc)
									msg.obj = "{'suc':'True','code':1000,'msg':'"
											+ flag + "','id':'"
											+ retMsg.GetMsg() + "'}";
								asyncHandle.sendMessage(msg);
							}

							@Override
							public void receiveCallback(SocketPack packet) {
								socketCallback.receiveCallback(packet);
							}
                        });
                        svr.send(herid, "<102>|" + retMsg.GetMsg());
                    }
                    else
                    	asyncHandle.sendMessage(msg);
                }
            }
        };
        task.setPriority(0);
        asyncPool.addTask(task);
    }

    /**
     * Scales the picked image to the screen size, saves it under a time-based name, and uploads it
     * as type 1. On success it sends the id over the socket tagged 106 when isAsk is set,
     * otherwise 105.
     */
    public void sendPhoto(final WySocket svr, final ISocketCallback socketCallback,final Handler asyncHandle,final int msgWhat,
                          final String path,final int herid,final boolean isAsk,final int flag) {
        ExecuteTask task = new ExecuteTask(asyncHandle, msgWhat) {
            public void send() {
                String sendFielName = FileManager.getFileNameByTime();
                int width = ScreenUtil.getScreenWidth(WyApplication.getInstance());
                int height = ScreenUtil.getScreenHeight(WyApplication.getInstance());
                Bitmap bitmap = ImageUtil.getBitmap(path, width, height);
                ImageCacheApi.saveBitmapToFile(sendFielName, bitmap);
                final Message msg  = asyncHandle.obtainMessage(msgWhat);
                msg.obj = "{'suc':'False','code':4004,'msg':'"+flag+"'}";
                UrlString urlString = new UrlString("sets.aspx");
                urlString.putParame("act", "upload2");
                urlString.putParame("type", 1);
                String ret = HttpUtil.uploadFile(urlString, FileManager.getImagePath(sendFielName));
                if(ret == null || ret.trim().length() <= 0){
                	asyncHandle.sendMessage(msg);
                	return ;
                }
                final RetMessage retMsg = new RetMessage(ret);
                if (retMsg.AllSuc()) {
                	svr.setCallback(new ISocketCallback() {
						
						@Override
						public void sendCallback(boolean sendSuc) {
							if(sendSuc)
								msg.obj = "{'suc':'True','code':1000,'msg':'"+flag+"','id':'"+retMsg.GetMsg()+"'}";
							asyncHandle.sendMessage(msg);
						}
						
						@Override
						public void receiveCallback(SocketPack packet) {
							socketCallback.receiveCallback(packet);
						}
					});
                	if(isAsk)
                		svr.send(herid, "<106>|" + retMsg.GetMsg());
                	else svr.send(herid, "<105>|" + retMsg.GetMsg());
                }
                else asyncHandle.sendMessage(msg);
            }

            @Override
            public void onDo() {
                // The whole send runs while holding ImDetailActivity.lock, so it cannot overlap
                // any other code that synchronizes on that lock.
                synchronized (ImDetailActivity.lock) {
                    send();
                }
            }
        };
        task.setPriority(0);
        asyncPool.addTask(task);
    }

    /**
     * Reads the media DATA column for uri and returns the first row's value; this needs a non-null
     * cursor with at least one row.
     */
    public static String getPath(Activity act, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = act.managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Cache name is the last 12 characters of the URL with slashes removed, and a suffix goes
     * before the last four characters. "…/res/p/1234/5678.jpg" gives "234/5678.jpg", then
     * "2345678.jpg", then "2345678_r.jpg" with "_r". URLs shorter than 12 characters come back
     * unchanged and ignore the suffix.
     */
    public static String getImageName(String imgUrl,String suffix) {
        if (imgUrl.length() >= 12) {
            String tair = imgUrl.substring(imgUrl.length() - 12).replace("/", "");
            if (!TextUtils.isEmpty(suffix))
                tair = tair.substring(0, tair.length() - 4) + suffix + tair.substring(tair.length() - 4);
            return tair;
        }
        return imgUrl;
    }

    /**
     * Takes the text after the last slash; with no slash lastIndexOf gives -1 and the whole string
     * is returned.
     */
    public static String getVoiceName(String voicePath) {
        int ind = voicePath.lastIndexOf("/");
        return voicePath.substring(ind + 1) + "";
    }

    /**
     * Same as getVoiceName: the text after the last slash, or the whole path when there is none.
     */
    public static String getFileName(String filePath) {
        int ind = filePath.lastIndexOf("/");
        return filePath.substring(ind + 1);
    }

    /**
     * Avatar path without a size suffix.
     */
    public static String getIdent(int uid) {
        return getIdent(uid, "");
    }

    /**
     * Builds the full avatar URL from the base and ident and derives its cache name, so it matches
     * the name setImage uses for that URL.
     */
    public static String getImageName(int uid,String suffix){
        return getImageName(""+UrlString.getUrlBase()+getIdent(uid),suffix);
    }

    /**
     * The first four digits of the uid become a folder and the rest the file name: uid 12345678
     * gives "res/p/1234/5678.jpg", or "res/p/1234/5678_s.jpg" with suffix "_s". Ids with fewer
     * than four characters get the default path, and a null suffix counts as empty.
     */
    public static String getIdent(int uid,String suffix) {
        String str = String.valueOf(uid);
        if (str.length() < 4) {
            return "res/p/default.jpg";
        } else {
            return String.format("res/p/%s/%s"+(suffix==null?"":suffix)+".jpg", str.substring(0, 4), str.substring(4));
        }
    }

    /**
     * The pattern "yyyy_MM-dd/" becomes year_month/day/ once the dash turns into a slash, giving
     * "res/v/YYYY_MM/DD/" followed by vid.
     */
    public static String getVoicePath(String vid, Date Vtime) {
        SimpleDateFormat sm = new SimpleDateFormat("yyyy_MM-dd/");
        String strTime = sm.format(Vtime);
        strTime = strTime.replace('-', '/');
        return "res/v/" + strTime + vid;
    }

    /**
     * Gives "/res/m/YYYY_MM/DD/name.jpg"; unlike getVoicePath, the result starts with a slash.
     */
    public static String getImgPath(Date dt, String name) {
        SimpleDateFormat smf = new SimpleDateFormat("yyyy_MM/dd");
        String tmp = smf.format(dt);
        return String.format("/res/m/%s/%s.jpg", tmp, name);
    }

    /**
     * Encodes the recording at once, without waiting on VoiceRecorder.lock, and uploads it as a
     * new voice post. On an empty encode the handler gets a plain text message instead of JSON.
     */
    public void addVoice(final Handler asyncHandle, final int MSG,final int vlong,final int vtype,
                         final int forid,final String title) {
        ExecuteTask task = new ExecuteTask(asyncHandle, MSG) {
            @Override
            public void onDo() {
                String sfileName = VoiceRecorder.encWav(FileManager.getRecordPath()); // 编码wav录音
                Message msg = asyncHandle.obtainMessage(MSG);
                if (sfileName.length() == 0) {
                    msg.obj = "录音文件已删除";
                    asyncHandle.sendMessage(msg);
                } else {
                    UrlString urlString = new UrlString("voice.aspx");
                    urlString.putParame("act", "upvoice");
                    urlString.putParame("vlong", vlong);
                    urlString.putParame("vtype", vtype);
                    urlString.putParame("forid", forid);
                    urlString.putParame("title", title);
                    String ret = HttpUtil.uploadFile(urlString, sfileName);
                    msg.obj = ret;
                    asyncHandle.sendMessage(msg);
                }
            }
        };
        asyncPool.addTask(task);
    }

    /**
     * 获取某用户的说说
     *
     * @param pageIndex
     * @param userId
     */
    public void getOneUserVList(final Handler asyncHandle, final int MSG, final int userId, int pageIndex) {
        // Page size is fixed at 8 items per page.
        UrlString urlpams = new UrlString("voice.aspx");
        urlpams.putParame("act", "personvoice");
        urlpams.putParame("page", pageIndex);
        urlpams.putParame("uid", userId);
        urlpams.putParame("perpage", 8);
        ExecuteTask task = createTask(asyncHandle, MSG, urlpams);
        asyncPool.addTask(task);
    }

    /**
     * 获取语音消息用户列表，传入handler、消息类型和要查询的页码即可
     *
     * @param curpage
     */
    public void getUImList(final Handler asyncHandler,final int MSG_CODE, final int curpage) {
        // One page of the users with voice-message conversations; the reply goes to asyncHandler
        // under MSG_CODE.
        UrlString querys = new UrlString("cons.aspx");
        querys.putParame("act", "imusers");
        querys.putParame("page", curpage);
        ExecuteTask task = createTask(asyncHandler, MSG_CODE, querys);
        asyncPool.addTask(task);
    }

    /**
     * Fetches IM sessions from the starttime string onward, passed through unchanged.
     */
    public void getImSession(final Handler asyncHandler,final int MSG_CODE, final String dtStr) {
        UrlString querys = new UrlString("cons.aspx");
        querys.putParame("act", "imsession");
        querys.putParame("starttime", dtStr);
        ExecuteTask task = createTask(asyncHandler, MSG_CODE, querys);
        asyncPool.addTask(task);
    }

    /**
     * Shares a voice with the description text passed as desc.
     */
    public void shareVoice(final Handler asyncHandler,final int msgWhat,String vid,String desc) {
        UrlString querys = new UrlString("voice.aspx");
        querys.putParame("act", "sharevoice");
        querys.putParame("vid",vid);
        querys.putParame("desc", desc);
        ExecuteTask task = createTask(asyncHandler, msgWhat, querys);
        asyncPool.addTask(task);
    }

    /**
     * 获取聊天
     *
     * @param starttime
     * @param pagesize
     */
    public void getChatMsg(final Handler handler, final int what,final String starttime,final int pagesize,final int touser) {
        // Loads one page of chat with touser that starts at the starttime cursor; the query is
        // built on the pool thread.
        ExecuteTask task = new ExecuteTask(handler, what) {
            @Override
            public void onDo() {
                UrlString querys = new UrlString("cons.aspx");
                querys.putParame("act", "pageimmsg");
                querys.putParame("starttime", starttime);
                querys.putParame("pagesize", pagesize);
                querys.putParame("touser", touser);
                Message msg = Message.obtain();
                msg.obj = HttpUtil.httpGet(querys);
                msg.what = this.getMsgWhat();
                handler.sendMessage(msg);
            }
        };
        asyncPool.addTask(task);
    }

    /**
     * Marks messages from touser as read, sending it as fromuid with del=0, at priority 5 like
     * sendText.
     */
    public void setReadMsg(final Handler handler, final int what,final int touser) {
        ExecuteTask task = new ExecuteTask(handler, what) {
            @Override
            public void onDo() {
                UrlString querys = new UrlString("cons.aspx");
                querys.putParame("act", "readmsg");
                querys.putParame("fromuid", touser);
                querys.putParame("del", 0);
                Message msg = Message.obtain();
                msg.obj = HttpUtil.httpGet(querys);
                msg.what = this.getMsgWhat();
                handler.sendMessage(msg);
            }
        };
        task.setPriority(5);
        asyncPool.addTask(task);
    }

    /**
     * The caller supplies the complete registration query; this method only queues it.
     */
    public void registe(Handler asyncHandler, int msgRegSuc, UrlString pams) {
        asyncPool.addTask(this.createTask(asyncHandler, msgRegSuc, pams));
    }

    /**
     * 获取绑定设备的方法
     *
     * @param asyncHandler
     * @param msgGetBands
     */
    public void getBandsets(Handler asyncHandler, int msgGetBands) {
        // Lists the bound login devices (act=getlogins) and sends the reply under msgGetBands.
        UrlString pams = new UrlString("sets.aspx");
        pams.putParame("act", "getlogins");
        asyncPool.addTask(this.createTask(asyncHandler, msgGetBands, pams));
    }

    /**
     * Binds this device's token through a settings write; when the token is empty nothing is
     * queued and handler gets no message.
     */
    public void bandDevice(final Handler handler, final int msgCode) {
        final String devid;
        devid = DeviceUtil.getDeviceToken();
        if (!devid.isEmpty()) {
            UrlString pam = new UrlString("sets.aspx");
            pam.putParame("act", "setone");
            pam.putParame("settype", 10001);
            pam.putParame("setvalue", 1);
            pam.putParame("setstr", devid);
            asyncPool.addTask(this.createTask(handler, msgCode, pam));
        }
    }

    /**
     * General entry for any caller-built GET, with the same delivery rules as createTask.
     */
    public void httpGet(Handler handler, int msgCode, UrlString pam) {
        asyncPool.addTask(this.createTask(handler, msgCode, pam));
    }

    /**
     * Large-image viewer. The local file name is the URL's file name with its suffix removed by
     * removeImgSuffix, and a file-cache hit is shown at once. In zoom mode resetBitmap takes the
     * screen height before the width.
     */
    public void setBigImage(final ImageView imgView, final String imgUrl,final boolean isZoomImg, final ImageView loadImg) {
        final String imgSaveName = ImageCacheApi.removeImgSuffix(getFileName(imgUrl));
        final String filePath = FileManager.getImagePath(imgSaveName);
        Bitmap bitmap = ImageCacheApi.getBitmapFromFile(imgSaveName);
        if (bitmap != null) {
            if (isZoomImg) {
                ((ZoomImageView) imgView).resetBitmap(bitmap, true, ScreenUtil.getScreenHeight(imgView.getContext()),ScreenUtil.getScreenWidth(imgView.getContext()));
            }
            else imgView.setImageBitmap(bitmap);
            return;
        }
        // Only zoom mode shows the loading bitmap and starts the spinner's animation; a plain
        // ImageView keeps its current content until the download ends.
        if(isZoomImg){
            if (loadImg != null) {
                loadImg.setVisibility(View.VISIBLE);
                ((AnimationDrawable) loadImg.getBackground()).start();
            }
            ((ZoomImageView) imgView).resetBitmap(BitmapFactory.decodeResource(imgView.getResources(),R.drawable.loading),true,ScreenUtil.getScreenHeight(imgView.getContext()),ScreenUtil.getScreenWidth(imgView.getContext()));
        }
        // No handler is used: results go back through imgView.post, which runs on the view's UI
        // thread.
        ExecuteTask task = new ExecuteTask(null, 0, imgUrl) {
            @Override
            public void onDo() {
                // The downloaded file is decoded scaled to the screen size, and the same bitmap is
                // posted for display and then saved to the file cache under imgSaveName.
                if (HttpUtil.downloadFile(imgUrl, filePath)) {
                	final Bitmap bmp=ImageUtil.getBitmap(filePath, ScreenUtil.getScreenWidth(WyApplication.getInstance()), ScreenUtil.getScreenHeight(WyApplication.getInstance()));
                    imgView.post(new Runnable() {
                        @Override
                        public void run() {
                        	if(isZoomImg)
                        		((ZoomImageView)imgView).resetBitmap(bmp,true,ScreenUtil.getScreenHeight(imgView.getContext()),ScreenUtil.getScreenWidth(imgView.getContext()));
                           else
                        	ImageUtil.setAnimationPhoto(imgView, bmp);
                            if (loadImg != null) {
                                loadImg.setVisibility(View.GONE);
                                ((AnimationDrawable) loadImg.getBackground()).stop();
                                loadImg.clearAnimation();
                            }
                        }
                    });
                    ImageCacheApi.saveBitmapToFile(imgSaveName, bmp);
                } else {// 下载失败显示没有图片
                    imgView.post(new Runnable() {
                        @Override
                        public void run() {
                            imgView.setImageResource(R.drawable.nophoto);
                            if (loadImg != null) {
                                loadImg.setVisibility(View.GONE);
                                ((AnimationDrawable) loadImg.getBackground()).stop();
                                loadImg.clearAnimation();
                            }
                        }
                    });
                }
            }
        };
        asyncPool.addTask(task);
    }

    /**
     * Asks cons.aspx whether there are unread messages (act=checkunread) and sends the reply under
     * msgCode.
     */
    public void getUnReadMsg(Handler handler, int msgCode) {
        UrlString pam = new UrlString("cons.aspx");
        pam.putParame("act", "checkunread");
        asyncPool.addTask(this.createTask(handler, msgCode, pam));
    }
}
