/*
 * Keeps process-wide login state in static volatile fields: the user id, that user's cached
 * details, and the uid of a details fetch already in flight. getToken encrypts the current id for
 * requests. getLoginDetail first serves the database copy, then refreshes it from the server on
 * the AsyncPool, and keeps a result only if the user has not changed meanwhile. Exceptions caught
 * by callers can be passed to CrashHandler, which appends them to a log file per day.
 */
package com.zallarix.weiyu;

import android.app.Application;
import android.util.Log;

import com.zallarix.weiyu.model.UserDetail;
import com.zallarix.weiyu.utils.DesUtil;
import com.zallarix.weiyu.utils.async.AsyncPool;
import com.zallarix.weiyu.utils.async.ExecuteTask;
import com.zallarix.weiyu.utils.db.DBHelper;
import com.zallarix.weiyu.utils.db.FieldBuilder;
import com.zallarix.weiyu.utils.file.FileManager;
import com.zallarix.weiyu.utils.http.HttpUtil;
import com.zallarix.weiyu.utils.http.UrlString;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 应用全局状态：登录用户id、登录用户资料、请求token。
 * 不是Context子类（静态getUserId()与框架的Context.getUserId()冲突），Context由清单中的
 * com.zallarix.lib.WyApplication提供。
 */
public class WyApplication {
	private static volatile int userId = 0;
	private static volatile UserDetail loginDetail;
	/**
	 * The uid whose fetch is running; 0 means none, which stops duplicate tasks for the same user.
	 */
	private static volatile int loadingUid = 0;
	private static final CrashHandler crashHandler = new CrashHandler();

	public static Application getInstance() {
		return com.zallarix.lib.WyApplication.getInstance();
	}

	public static int getUserId() {
		return userId;
	}

	/**
	 * 0 表示退出登录，同时丢弃已载入的资料。
	 */
	public static void setUserId(int uid) {
		userId = uid;
		// Details that belong to a different uid are dropped here, so logout (0) or a user switch
		// cannot expose them.
		if (loginDetail != null && loginDetail.uid != uid)
			loginDetail = null;
	}

	public static boolean isLogin() {
		// Only ids of 2 or more count as logged in here, while getToken accepts any id above 0.
		return userId > 1;
	}

	/**
	 * 服务器据此识别用户：登录uid经DesUtil加密（与ReferStorage保存的值相同），未登录为""。
	 */
	public static String getToken() {
		if (userId <= 0)
			return "";
		try {
			// Encryption failures are recorded through the crash handler and give "", the same as
			// logged out.
			return new DesUtil().encDotNet(String.valueOf(userId));
		} catch (Exception e) {
			crashHandler.handleException(e);
			return "";
		}
	}

	/**
	 * 资料未载入时先读数据库缓存，再在线程池中请求userdetails更新；返回值可能为null。
	 */
	public static UserDetail getLoginDetail() {
		final int uid = userId;
		if (uid > 0 && (loginDetail == null || loginDetail.uid != uid) && loadingUid != uid) {
			// The marker is set before the cache read, so calls that come in during the fetch skip
			// starting another task.
			loadingUid = uid;
			// The cached reply gives an immediate value while the network refresh runs.
			UserDetail cached = parseDetail(DBHelper.getInstance().getHttpResult(FieldBuilder.uDetailField(uid)), uid);
			if (cached != null)
				loginDetail = cached;
			AsyncPool.getInstance().addTask(new ExecuteTask(null, 0) {
				@Override
				public void onDo() {
					UrlString url = new UrlString("user.aspx");
					url.putParame("act", "userdetails");
					url.putParame("uid", uid);
					String ret = HttpUtil.httpGet(url);
					UserDetail ud = parseDetail(ret, uid);
					// The result is kept only if the user is unchanged; the raw reply is saved so
					// the next cold load starts from it.
					if (ud != null && uid == userId) {
						loginDetail = ud;
						DBHelper.getInstance().insertHttpResult(FieldBuilder.uDetailField(uid), ret);
					}
					// The marker is reset whether or not the fetch worked, so a later call can try
					// again.
					loadingUid = 0;
				}
			});
		}
		return loginDetail;
	}

	private static UserDetail parseDetail(String json, int uid) {
		try {
			// A reply that is not JSON, including "", throws and gives null, as does an object
			// that parse marks as not filled.
			UserDetail ud = UserDetail.parse(new JSONObject(json));
			if (ud.isfill) {
				ud.uid = uid;
				return ud;
			}
		} catch (Exception e) {
			Log.i("WyApplication", "no user detail: " + e);
		}
		return null;
	}

	public static void setUserDetail(UserDetail detail) {
		loginDetail = detail;
	}

	public static CrashHandler getCrashHandler() {
		return crashHandler;
	}

	/**
	 * 记录捕获的异常：写日志并追加到崩溃目录下当天的文件。
	 */
	public static class CrashHandler {
		/**
		 * synchronized keeps concurrent calls from mixing their lines in the same file.
		 */
		public synchronized void handleException(Exception ex) {
			Log.e("WyApplication", "handleException", ex);
			try {
				new File(FileManager.getCrashDir()).mkdirs();
				String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
				// The file name carries the date, as "crash_" plus yyyyMMdd, and opening with
				// append true adds to that day's file.
				PrintWriter pw = new PrintWriter(new FileWriter(FileManager.getCrashPath("crash_" + day + ".log"), true));
				pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				ex.printStackTrace(pw);
				pw.close();
			} catch (Exception e) {
				// If the log cannot be written, the failure is only logged, so the handler itself
				// never throws.
				Log.e("WyApplication", "crash log not written", e);
			}
		}
	}
}
