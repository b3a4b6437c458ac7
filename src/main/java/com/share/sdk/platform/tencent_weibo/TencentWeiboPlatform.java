/*
 * Connects the share SDK to Tencent Weibo. It gets an access token in one of two ways: by
 * launching the installed Weibo client with a signed intent and waiting for its broadcast reply,
 * or through an OAuth 2.0 web dialog. With that token it posts text, images, video or music and
 * reads user info through the open.t.qq.com HTTP API. Tokens are stored and read through
 * AccessTokenKeeper under this platform's name, so each API method first reads the stored token
 * and, when it is not valid, runs authorize and retries from the auth listener. Shares run on
 * AsyncThread and report through the shared httpListener, while SSO replies reach a
 * BroadcastReceiver registered just before the client is launched and routed into callBack.
 */
package com.share.sdk.platform.tencent_weibo;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.share.sdk.model.AccessToken;
import com.share.sdk.model.UserInfo;
import com.share.sdk.platform.Platform;
import com.share.sdk.utils.AccessTokenKeeper;
import com.share.sdk.utils.Base64;
import com.share.sdk.utils.Cryptor;
import com.share.sdk.utils.ImageUtil;
import com.share.sdk.utils.MD5Tools;
import com.share.sdk.utils.Utility;
import com.share.sdk.utils.http.AsyncThread;
import com.share.sdk.utils.http.HttpListener;
import com.share.sdk.utils.http.UploadFile;
import com.share.sdk.utils.http.UrlString;
import com.share.sdk.widget.AuthDialog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/** 腾讯微薄Platform接口*/
public class TencentWeiboPlatform extends Platform
{

    /**
     * Key given to Cryptor both to encrypt the outgoing SSO signature and to decrypt the token
     * bytes the client sends back.
     */
    private static final String ENCRYPT_KEY = "&-*)Wb5_U,[^!9'+";
    private static final String LOG_TAG = "TencentWeiboPlatform";
    private static final String WEIBO_PACKAGE = "com.tencent.WBlog";
    /**
     * Broadcast action carrying the SSO result; callBack accepts it only when the reply's package
     * name equals this app's.
     */
    private static final String ACTION = "com.tencent.sso.AUTH";
    /**
     * Also listened for; receiving it unregisters the receiver and reports onCancel to
     * authListener.
     */
    private static final String ACTION_EXIT = "com.tencent.microblog.intent.action.EXIT_APP"; //断开授权
    /**
     * Sent as the SDK_VERSION extra and also appended to the HMAC input, so the two uses stay
     * equal.
     */
    private static final byte SDK_VERSION = 1;
    /**
     * URI the SSO intent targets; validateWeiboApp also checks that some activity resolves it.
     */
    private static final String WEIBO_AUTH_URL = "TencentAuth://weibo";
    /**
     * Lowest client versionCode accepted for SSO; an older install yields
     * ERROR_WEIBO_UPGRADE_NEEDED.
     */
    private static final int SUPPORT_WEIBO_MIN_VERSION = 44;
    /**
     * Result codes of validateWeiboApp; only WEIBO_VALIDATE_OK lets SSO proceed.
     */
    private static final int ERROR_WEIBO_UPGRADE_NEEDED = -1;
    private static final int ERROR_WEIBO_INSTALL_NEEDED = -2;
    private static final int WEIBO_VALIDATE_OK = 0;
    /**
     * Share kinds passed to checkParamer to select which extra fields must be present.
     */
    private static final int SHARE_TYPE_TEXT = 1;
    private static final int SHARE_TYPE_IMAGE = 2;
    private static final int SHARE_TYPE_AUDIO = 3;
    private static final int SHARE_TYPE_VIDEO = 4;


    public TencentWeiboPlatform(Activity activity, Platform.PlatformName pfName)
    {
        // Hands the activity and platform name to init in Platform; the activity is later used for
        // the token store, package queries and launching intents.
        init(activity, pfName);
    }

    /**
     * Shared by every share method. The server answers with JSON whose ret is 0 on success; any
     * other value is reported with its errcode and msg, and a body that fails to parse is reported
     * as the parse exception's message.
     */
    private HttpListener httpListener = new HttpListener()
    {
        @Override
        public void onSucceed(Object result)
        {
            JSONObject jobj = null;
            try
            {
                jobj = new JSONObject(result.toString());
            } catch (JSONException e)
            {
                e.printStackTrace();
                if (shareListener != null)
                {
                    shareListener.onError(e.getMessage());
                }
                return;
            }
            // A missing ret defaults to -1, so such a reply counts as failure; for example ret 3,
            // errcode 5, msg x reports "error code:5,error msg:x".
            if (jobj.optInt("ret", -1) == 0) // 若分享成功
            {
                if (shareListener != null)
                {
                    shareListener.onSucceed("分享成功");

                }
            } else
            { // 若分享失败
                if (shareListener != null)
                {
                    shareListener.onError("error code:" + jobj.optInt("errcode", 0) + ",error msg:" + jobj.optString("msg", ""));
                }
            }
        }

        @Override
        public void onError(String error)
        {
            if (shareListener != null)
            {
                shareListener.onError(error);
            }
        }

        @Override
        public void onCancel()
        {
            if (shareListener != null)
            {
                shareListener.onCancel();
            }
        }
    };

    /**
     * A stored valid token short-circuits everything and goes straight to authListener. Otherwise
     * SSO is tried only when isSSO is set and checkClient passes, and the web OAuth dialog is used
     * in every other case.
     */
    @Override
    public void authorize()
    {
        if (authListener == null)
            Log.i(LOG_TAG, "authListener is null");
        AccessToken accessToken = AccessTokenKeeper.readAccessToken(activity, getPfName());
        //如果未过期
        if (accessToken.isValid())
        {
            if (authListener != null)
                authListener.onSucceed(accessToken);
        } else
        {
            //如果设置了SSO且客户端可用，就启动客户端授权，否则oauth2.0授权
            if (isSSO && checkClient())
            {
                // The receiver is registered before the client is launched so that its reply
                // broadcast has a listener when it arrives.
                register();
                if (!SSOauthorize())
                {
                    Log.i(LOG_TAG, "launch 腾讯微博客户端 fail");
                    // Removes the registration before switching to the dialog, so no receiver is
                    // left waiting for a reply that will not come.
                    unregister();
                    // 如果腾讯微博客户端启动失败，就改用oauth2.0授权
                    oauth2anthorize();
                }
            } else
            {
                oauth2anthorize();
            }
        }

    }

    /**
     * 注册广播
     */
    private void register()
    {
        // 注册广播以便登录后返回时可以获取token
        IntentFilter filter = new IntentFilter(ACTION);
        // ACTION_EXIT is included so a client that quits mid-authorization still ends the flow
        // with onCancel.
        filter.addAction(ACTION_EXIT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application context; unregister removes it from that same context.
        activity.getApplicationContext().registerReceiver(receiver, filter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
     * Swallowing it lets this be called more than once, as both authorize and callBack do.
     */
    private void unregister()
    {
        try
        {
            activity.getApplicationContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e)
        {
        }
    }

    /**
     * Forwards each matching broadcast to callBack with request code 0xFFFF, the only code
     * callBack acts on; the result code 0 is not read there.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            callBack(0xFFFF, 0, intent);
        }
    };

    /**
     * 还原token值
     *
     * @param buffer 字节码
     */
    private AccessToken revert(byte[] buffer)
    {
        // Parses the decrypted token blob in a fixed order: UTF token, long expiry, UTF openkey,
        // UTF openid, UTF protocol, UTF timestamp. Only the token, the expiry (as its decimal
        // string) and the openid (as uid) are kept. Any read failure, such as a buffer that is too
        // short, returns null.
        AccessToken token = new AccessToken();
        ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
        DataInputStream dis = new DataInputStream(bis);
        try
        {
            token.setAccessToken(dis.readUTF());
            token.setExpiresIn(String.valueOf(dis.readLong()));
            dis.readUTF();//openkey
            token.setUid(dis.readUTF());//openid
            dis.readUTF();//protocl
            dis.readUTF();//timestamp
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        } finally
        {
            // Both streams wrap an in-memory array, so close failures are ignored.
            if (null != bis)
                try
                {
                    bis.close();
                } catch (IOException e)
                {
                }
            if (null != dis)
                try
                {
                    dis.close();
                } catch (IOException e)
                {
                }
        }
        return token;
    }

    /**
     * Adds the OAuth 2.0 common parameters each open.t.qq.com call needs, reading the stored token
     * afresh. Callers check validity first, so a usable token is assumed here.
     */
    private void authParamer(UrlString pt)
    {
        AccessToken accessToken = AccessTokenKeeper.readAccessToken(activity, getPfName());
        pt.putParame("oauth_consumer_key", appKey);
        pt.putParame("access_token", accessToken.getAccessToken());
        pt.putParame("openid", accessToken.getUid());
        pt.putParame("clientip", Utility.getIp());
        pt.putParame("oauth_version", "2.a");
    }

    @Override
    public void getUserInfo()
    {
        if (userListener == null)
            Log.i(LOG_TAG, "userListener is null");
        // Without a valid token this only logs and calls no listener. With one it GETs user info
        // and hands the reply's data field to UserInfo.parseUser.
        AccessToken accessToken = AccessTokenKeeper.readAccessToken(activity, getPfName());
        if (!accessToken.isValid())
        {
            Log.i(LOG_TAG, "请先授权");
        } else
        {
            UrlString pt = new UrlString("https://open.t.qq.com/api/user/info");
            authParamer(pt);
            pt.putParame("format", "json");
            new AsyncThread(pt, "GET", new HttpListener()
            {

                @Override
                public void onSucceed(Object values)
                {
                    JSONObject jobj = null;
                    try
                    {
                        jobj = new JSONObject(values.toString());
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        if (userListener != null)
                        {
                            userListener.onError(e.getMessage());
                        }
                        return;
                    }
                    // A reply without ret also counts as failure and is reported by its msg text.
                    if (jobj.optInt("ret", -1) != 0)
                    { // 若获取失败
                        if (userListener != null)
                        {
                            userListener.onError(jobj.optString("msg", ""));
                        }
                    } else
                    {
                        if (userListener != null)
                        {
                            userListener.onSucceed(UserInfo.parseUser(jobj.optString("data"), getPfName()));
                        }
                    }
                }

                @Override
                public void onError(String errMsg)
                {
                    if (userListener != null)
                    {
                        userListener.onError(errMsg);
                    }
                }

                @Override
                public void onCancel()
                {
                    if (userListener != null)
                    {
                        userListener.onCancel();
                    }
                }
            }, null).start();
        }
    }

    @Override
    public void unAuthorize()
    {
        // Only the locally stored token is cleared; nothing is sent to the server or to the client
        // app.
        AccessTokenKeeper.clear(activity, getPfName());
        Log.i(LOG_TAG, "解除授权成功");
    }


    /**
     * 执行SSO授权
     *
     * @return true 启动成功
     */
    private boolean SSOauthorize()
    {
        // Returns true once the client activity has been started, not when authorization has
        // finished; the outcome arrives later through the receiver. Any result other than OK from
        // validation returns false, so authorize falls back to the web dialog.
        boolean result = false;
        int retCode = validateWeiboApp(activity);
        if (retCode == WEIBO_VALIDATE_OK)
        {
            // Timestamp in whole seconds, so 5,500 ms becomes 5. The same value feeds both the
            // signature and the TIMESTAMP extra.
            long current = System.currentTimeMillis() / 1000;
            long nonce = Math.abs(new Random().nextInt());
            // iconMd5 holds the MD5 fingerprint of this app's signing certificate from
            // getApkSignature, or an empty string if that failed.
            String iconMd5 = getApkSignature(activity);
            // A null result means the HMAC could not be computed, and SSO is abandoned in favour
            // of the dialog.
            byte[] signature = generateSignature(appKey, appSecret, current, nonce);
            if (signature == null)
            {
                result = false;
            } else
            {
                // The Base64 HMAC bytes are encrypted with ENCRYPT_KEY before going into the
                // SIGNATURE extra.
                signature = encypt(signature);
                String packageName = activity.getPackageName();
                // 正常微博客户端，请求认证登录
                PackageManager pm = activity.getPackageManager();
                // 应用名称，用于在微博客户端提示该应用打开授权界面
                String appName = "";
                // If the label lookup fails, appName stays empty and the intent is still sent.
                try
                {
                    ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                    appName = pm.getApplicationLabel(appInfo).toString();
                } catch (PackageManager.NameNotFoundException e)
                {
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEIBO_AUTH_URL));
                intent.putExtra("com.tencent.sso.APP_ID", Long.parseLong(appKey));
                intent.putExtra("com.tencent.sso.TIMESTAMP", current);
                intent.putExtra("com.tencent.sso.NONCE", nonce);
                intent.putExtra("com.tencent.sso.SDK_VERSION", SDK_VERSION);
                intent.putExtra("com.tencent.sso.PACKAGE_NAME", packageName);
                intent.putExtra("com.tencent.sso.ICON_MD5", iconMd5);
                intent.putExtra("com.tencent.sso.APP_NAME", appName);
                intent.putExtra("com.tencent.sso.SIGNATURE", signature); // 验签数据
                intent.putExtra("com.tencent.sso.RESERVER", ""); // 保留字段
                // The launch relies on validateWeiboApp having just confirmed that an activity
                // resolves WEIBO_AUTH_URL.
                activity.startActivity(intent);
                result = true;
            }
        } else if (retCode == ERROR_WEIBO_UPGRADE_NEEDED)
        {
            Log.i(LOG_TAG, "腾讯微博客户端启动失败，腾讯微博版本不匹配");
            result = false;
        } else if (retCode == ERROR_WEIBO_INSTALL_NEEDED)
        {
            Log.i(LOG_TAG, "腾讯微博客户端启动失败，腾讯微博没有安装");
            result = false;
        }
        return result;
    }

    /**
     * 判断手机内是否安装有官方程序微博
     *
     * @param context
     * @return 0：官方微博安装正确；-1：官方微博版本太低；-2：官方微博没有安装。
     */
    private int validateWeiboApp(Context context)
    {
        // Possible outcomes: not installed makes getPackageInfo throw NameNotFoundException,
        // giving -2. Installed with versionCode 43, or with 44 or higher but no activity resolving
        // WEIBO_AUTH_URL, gives -1. A version of 44 or higher with a resolving activity gives 0.
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try
        {
            pi = pm.getPackageInfo(WEIBO_PACKAGE, PackageManager.GET_INSTRUMENTATION);
            if (pi != null && pi.versionCode >= SUPPORT_WEIBO_MIN_VERSION)
            {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEIBO_AUTH_URL));
                List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (infos.size() > 0)
                    return WEIBO_VALIDATE_OK;
            }
            return ERROR_WEIBO_UPGRADE_NEEDED;
        } catch (PackageManager.NameNotFoundException e)
        {
        }

        return ERROR_WEIBO_INSTALL_NEEDED;
    }

    /**
     * 获取应用程序的签名信息
     *
     * @param context
     * @return
     */
    private String getApkSignature(Context context)
    {
        // Builds a fingerprint from the first signing certificate: the toString text of its public
        // key followed by its serial number in decimal, hashed with MD5Tools. Each failure is
        // logged and yields an empty string.
        try
        {
            PackageInfo pi;
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature sign = pi.signatures[0];
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(sign.toByteArray()));
            StringBuffer sb = new StringBuffer();
            sb.append(cert.getPublicKey().toString());
            sb.append(cert.getSerialNumber().toString());

            return MD5Tools.toMD5(sb.toString());

        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        } catch (CertificateException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 创建数据签名所需要的签名信息
     *
     * @param appKey    应用的APPKEY
     * @param appSecret 应用的密钥
     * @param current   当前时间
     * @param nonce
     * @return
     */
    private byte[] generateSignature(String appKey, String appSecret, long current, long nonce)
    {
        // HMAC-SHA1 over appKey, current, nonce and SDK_VERSION joined as decimal text, keyed with
        // appSecret as UTF-8; appKey 801, current 1000 and nonce 42 give the input 8011000421. The
        // raw MAC is Base64-encoded and returned as that string's bytes. Any exception leaves
        // signature null, so null is returned.
        byte[] signature = null;
        StringBuffer sb = new StringBuffer();
        sb.append(appKey);
        sb.append(current);
        sb.append(nonce);
        sb.append(SDK_VERSION);
        try
        {
            Mac mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec secret = new SecretKeySpec(appSecret.getBytes("UTF-8"), mac.getAlgorithm());
            mac.init(secret);
            signature = mac.doFinal(sb.toString().getBytes("UTF-8"));
        } catch (Exception e)
        {
        }
        return signature == null ? null : Base64.encode(signature).getBytes();
    }

    /** 密钥加密 */
    private byte[] encypt(byte[] signature)
    {
        // Encrypts with ENCRYPT_KEY via Cryptor; callBack decrypts the returned token with the
        // same key.
        Cryptor cryptor = new Cryptor();
        return cryptor.encrypt(signature, ENCRYPT_KEY.getBytes());
    }


    /**
     * 执行OAuth2.0授权
     */
    private void oauth2anthorize()
    {
        Log.i(LOG_TAG, "oauth2anthorize");
        // Implicit-grant request: response_type token asks for the token directly in the redirect
        // to redirectUrl, which AuthDialog handles.
        UrlString pt = new UrlString("https://open.t.qq.com/cgi-bin/oauth2/authorize");
        pt.putParame("client_id", appKey);
        pt.putParame("response_type", "token");
        pt.putParame("redirect_uri", redirectUrl);
        // state is a random integer from 111 to 1110 inclusive: Math.random()*1000 truncates to
        // 0..999, then 111 is added.
        int state = (int) (Math.random() * 1000) + 111;
        pt.putParame("state", state);

        // Without the INTERNET permission the dialog is not shown and no listener is called, so
        // authorize ends after only a log line.
        if (activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
        {
            Log.e(LOG_TAG, "Application requires permission to access the Internet");
        } else
        {
            // The this after the anonymous listener is the platform itself, passed to AuthDialog
            // with the built URL. The dialog's results are relayed unchanged to authListener.
            new AuthDialog(activity, pt, new AuthDialog.DialogListener()
            {
                @Override
                public void onSucceed(AccessToken token)
                {
                    if (authListener != null)
                        authListener.onSucceed(token);
                }

                @Override
                public void onError(String e)
                {
                    if (authListener != null)
                        authListener.onError(e);
                }

                @Override
                public void onCancel()
                {
                    if (authListener != null)
                        authListener.onCancel();
                }
            }, this).show();
        }
    }

    @Override
    public void callBack(int requestCode, int resultCode, Intent intent)
    {
        // Only request code 0xFFFF, the receiver's code, is handled. Exit broadcasts cancel, and
        // auth broadcasts count only for this app's package. A failed or unreadable SSO result
        // falls back to the web dialog instead of reporting an error.
        if (requestCode == 0xffff)
        {
            if (ACTION_EXIT.equals(intent.getAction()))
            {
                unregister();
                if (authListener != null)
                    authListener.onCancel();
            } else if (intent.getAction().equals(ACTION))
            {
                String packageName = intent.getStringExtra("com.tencent.sso.PACKAGE_NAME");
                // A broadcast for another package is logged and ignored, and the receiver stays
                // registered to wait for this app's reply.
                if (activity.getPackageName().equals(packageName))
                {
                    unregister();
                    // AUTH_RESULT defaults to false, so a reply without it takes the failure path.
                    boolean authResult = intent.getBooleanExtra("com.tencent.sso.AUTH_RESULT", false);
                    if (authResult)
                    {
                        intent.getStringExtra("com.tencent.sso.WEIBO_NICK");
                        byte[] data = intent.getByteArrayExtra("com.tencent.sso.ACCESS_TOKEN");
                        Cryptor cryptor = new Cryptor();
                        // The token bytes are decrypted with the same ENCRYPT_KEY used for the
                        // outgoing signature before revert parses them.
                        data = cryptor.decrypt(data, ENCRYPT_KEY.getBytes(), 10);
                        AccessToken token = revert(data);
                        // Only a parsed, still-valid token is stored under this platform's name,
                        // where later calls to AccessTokenKeeper find it.
                        if (token != null && token.isValid())
                        {
                            AccessTokenKeeper.keepAccessToken(activity, token, getPfName());
                            if (authListener != null)
                            {
                                authListener.onSucceed(token);
                            }
                        } else
                        {
                            Log.i(LOG_TAG, "receive token fail");
                            oauth2anthorize();
                        }
                    } else
                    {
                        // On failure the client's RESULT code (default 1) and nickname extra are
                        // only logged before falling back.
                        int erroresult = intent.getIntExtra("com.tencent.sso.RESULT", 1);
                        String name = intent.getStringExtra("com.tencent.sso.WEIBO_NICK");
                        Log.i(LOG_TAG, "error code:" + erroresult + ",errMsg:" + name);
                        oauth2anthorize();
                    }
                } else
                {
                    Log.i(LOG_TAG, "receiver packageName==" + packageName);
                }
            }
        }
    }

    private void paramerError(String paramer)
    {
        // Logs which parameter failed validation; callers then return false, so the share is
        // skipped without notifying shareListener.
        Log.e(LOG_TAG, "传入参数有误!错误参数：" + paramer);
    }

    private boolean checkParamer(int type)
    {
        // Returns true only when parameter is set, desc is non-empty and the fields the share type
        // needs are present. It also truncates desc in place, so the shortened text stays in
        // parameter.
        boolean result = false;
        if (parameter == null)
        {
            Log.e(LOG_TAG, "分享所需要的参数为空，请先调用setParameter设置分享参数");
        } else
        {
            if (TextUtils.isEmpty(parameter.desc))
            {
                paramerError("desc");
            } else
            {
                switch (type)
                {
                    case SHARE_TYPE_TEXT:
                        break;
                    case SHARE_TYPE_IMAGE:
                        // An image share needs either a valid imgUrl or a non-empty filePath; one
                        // of them is enough.
                        if (!Utility.checkUrl(parameter.imgUrl) && TextUtils.isEmpty(parameter.filePath))
                        {
                            paramerError("imgUrl或filePath");
                            return result;
                        }
                        break;
                    case SHARE_TYPE_AUDIO:
                        if (!Utility.checkUrl(parameter.audioUrl))
                        {
                            paramerError("audioUrl");
                            return result;
                        }
                        if (TextUtils.isEmpty(parameter.musicAuthor))
                        {
                            paramerError("musicAuthor");
                            return result;
                        }
                        if (TextUtils.isEmpty(parameter.musicTitle))
                        {
                            paramerError("musicTitle");
                            return result;
                        }
                        break;
                    case SHARE_TYPE_VIDEO:
                        if (!Utility.checkUrl(parameter.playUrl))
                        {
                            paramerError("playUrl");
                            return result;
                        }
                        break;
                }

                // Text over 140 characters is cut to 137 plus the three-character marker, giving
                // exactly 140; a 150-character desc keeps its first 137 characters.
                String regex = "...";
                if (!TextUtils.isEmpty(parameter.desc) && parameter.desc.length() > 140)
                {
                    String str = parameter.desc.substring(0, 140 - regex.length());
                    parameter.desc = str + regex;
                }
                result = true;
            }
        }
        return result;
    }

    @Override
    public void shareText()
    {
        if (shareListener == null)
            Log.i(LOG_TAG, "shareListener is null");
        // Without a valid token this sets an auth listener that calls shareText again on success,
        // then starts authorize, so the post happens after authorization. On that retry
        // checkParamer runs again and leaves the already truncated desc unchanged.
        if (checkParamer(SHARE_TYPE_TEXT))
        {
            AccessToken accessToken = AccessTokenKeeper.readAccessToken(activity, getPfName());
            if (!accessToken.isValid())
            {
                setAuthListener(new AuthListener()
                {
                    @Override
                    public void onSucceed(AccessToken token)
                    {
                        shareText();
                    }

                    @Override
                    public void onError(String errMsg)
                    {

                    }

                    @Override
                    public void onCancel()
                    {

                    }
                });
                authorize();
            } else
            {
                UrlString pt = new UrlString("https://open.t.qq.com/api/t/add");
                authParamer(pt);
                pt.putParame("format", "json");
                // desc is posted as content, and syncflag is sent only when set.
                pt.putParame("content", parameter.desc);
                if (!TextUtils.isEmpty(parameter.syncFlag))
                    pt.putParame("syncflag", parameter.syncFlag);
                new AsyncThread(pt, "POST", httpListener, null).start();
            }
        }
    }

    @Override
    public void shareImage()
    {
        if (shareListener == null)
            Log.i(LOG_TAG, "shareListener is null");
        // Uses the same authorize-then-retry pattern as shareText. A valid imgUrl takes priority
        // over filePath: it is posted by URL to add_pic_url, and otherwise the local file is
        // uploaded to add_pic.
        if (checkParamer(SHARE_TYPE_IMAGE))
        {
            AccessToken accessToken = AccessTokenKeeper.readAccessToken(activity, getPfName());
            if (!accessToken.isValid())
            {
                setAuthListener(new AuthListener()
                {
                    @Override
                    public void onSucceed(AccessToken token)
                    {
                        shareImage();
                    }

                    @Override
                    public void onError(String errMsg)
                    {

                    }

                    @Override
                    public void onCancel()
                    {

                    }
                });
                authorize();
            } else
            {
                if (Utility.checkUrl(parameter.imgUrl))
                {
                    UrlString pt = new UrlString("https://open.t.qq.com/api/t/add_pic_url");
                    pt.putParame("pic_url", parameter.imgUrl);
                    authParamer(pt);
                    pt.putParame("format", "json");
                    pt.putParame("content", parameter.desc);
                    if (!TextUtils.isEmpty(parameter.syncFlag))
                        pt.putParame("syncflag", parameter.syncFlag);
                    new AsyncThread(pt, "POST", httpListener, null).start();
                } else if (!TextUtils.isEmpty(parameter.filePath))
                {
                    UploadFile file = new UploadFile(parameter.filePath, "pic", "pic");
                    // A local file that fails ImageUtil.isImage or exceeds 4,145,152 bytes is only
                    // logged, so shareListener gets no callback in these cases.
                    if (!ImageUtil.isImage(parameter.filePath))
                    {
                        Log.e(LOG_TAG, "本地图片格式错误，只支持png、jpg、jpeg后缀的图片上传，filePath=" + parameter.filePath);
                    } else if (file.length() > 4145152L)
                    {
                        Log.e(LOG_TAG, "本地图片大于4M，filePath=" + parameter.filePath);
                    } else
                    {
                        UrlString pt = new UrlString("https://open.t.qq.com/api/t/add_pic");
                        authParamer(pt);
                        pt.putParame("format", "json");
                        pt.putParame("content", parameter.desc);
                        if (!TextUtils.isEmpty(parameter.syncFlag))
                            pt.putParame("syncflag", parameter.syncFlag);
                        // UPLOAD mode sends the UploadFile as the pic part together with the URL
                        // parameters.
                        new AsyncThread(pt, "UPLOAD", httpListener, file).start();
                    }
                }
            }
        }
    }

    @Override
    public void shareWebpage()
    {
        // Only logs; no listener is notified.
        Log.i(LOG_TAG, "暂不支持分享网页(URL)");
    }

    @Override
    public void shareVideo()
    {
        if (shareListener == null)
            Log.i(LOG_TAG, "shareListener is null");
        // Uses the same authorize-then-retry pattern as shareText. checkParamer has already
        // required a valid playUrl, which is posted as video_url.
        if (checkParamer(SHARE_TYPE_VIDEO))
        {
            AccessToken accessToken = AccessTokenKeeper.readAccessToken(activity, getPfName());
            if (!accessToken.isValid())
            {
                setAuthListener(new AuthListener()
                {
                    @Override
                    public void onSucceed(AccessToken token)
                    {
                        shareVideo();
                    }

                    @Override
                    public void onError(String errMsg)
                    {

                    }

                    @Override
                    public void onCancel()
                    {

                    }
                });
                authorize();
            } else
            {
                UrlString pt = new UrlString("https://open.t.qq.com/api/t/add_video");
                authParamer(pt);
                pt.putParame("format", "json");
                pt.putParame("content", parameter.desc);
                pt.putParame("video_url", parameter.playUrl);
                if (!TextUtils.isEmpty(parameter.syncFlag))
                    pt.putParame("syncflag", parameter.syncFlag);
                new AsyncThread(pt, "POST", httpListener, null).start();
            }
        }
    }

    @Override
    public void shareAudio()
    {
        if (shareListener == null)
            Log.i(LOG_TAG, "shareListener is null");
        // Uses the same authorize-then-retry pattern as shareText. checkParamer has already
        // required a valid audioUrl, musicAuthor and musicTitle, which are posted to add_music.
        if (checkParamer(SHARE_TYPE_AUDIO))
        {
            AccessToken accessToken = AccessTokenKeeper.readAccessToken(activity, getPfName());
            if (!accessToken.isValid())
            {
                setAuthListener(new AuthListener()
                {
                    @Override
                    public void onSucceed(AccessToken token)
                    {
                        shareAudio();
                    }

                    @Override
                    public void onError(String errMsg)
                    {

                    }

                    @Override
                    public void onCancel()
                    {

                    }
                });
                authorize();
            } else
            {
                UrlString pt = new UrlString("https://open.t.qq.com/api/t/add_music");
                authParamer(pt);
                pt.putParame("format", "json");
                pt.putParame("content", parameter.desc);
                if (!TextUtils.isEmpty(parameter.audioUrl))
                    pt.putParame("music_url", parameter.audioUrl);
                pt.putParame("music_author", parameter.musicAuthor);
                pt.putParame("music_title", parameter.musicTitle);
                if (!TextUtils.isEmpty(parameter.syncFlag))
                    pt.putParame("syncflag", parameter.syncFlag);
                new AsyncThread(pt, "POST", httpListener, null).start();
            }
        }
    }

    @Override
    public boolean checkClient()
    {
        // True only when the client is installed, is recent enough and resolves WEIBO_AUTH_URL;
        // authorize uses this to decide whether to try SSO.
        int retCode = validateWeiboApp(activity);
        return retCode == WEIBO_VALIDATE_OK;
    }


}
