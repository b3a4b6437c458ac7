/*
 * Blocking API calls that parse JSON replies into model lists.
 */
package com.zallarix.network;

import com.zallarix.lib.modal.VoiceItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 同步的接口调用，在线程中使用。
 */
public class WyInterface {

	/**
	 * 某用户的语音列表（voice.aspx personvoice）；pub -1 自己的全部，1 公开，0 未公开。
	 * 出错或没有更多时返回空列表。
	 */
	public static List<VoiceItem> GetVoiceList(int page, int pagesize, int uid, int pub) {
		List<VoiceItem> items = new ArrayList<VoiceItem>();
		// The format arguments follow the query order: page, pagesize as perpage, pub, then uid.
		String ret = new HttpTool().HttpGet(String.format(
				"voice.aspx?act=personvoice&page=%d&perpage=%d&pub=%d&uid=%d", page, pagesize, pub, uid));
		try {
			// A network error gives "", which fails here as JSON and returns the empty list; a
			// failure partway through keeps the items already added.
			JSONArray jsarr = new JSONArray(ret);
			for (int i = 0; i < jsarr.length(); i++) {
				VoiceItem item = VoiceItem.Parse(jsarr.getString(i));
				// Each item gets the uid that was asked for.
				item.UserId = uid;
				items.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return items;
	}
}
