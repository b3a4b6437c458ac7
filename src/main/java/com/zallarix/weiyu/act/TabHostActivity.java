/*
 * Builds the main tab screen with one tab for each index of the parallel TAGS, LABELS and SONS
 * arrays, and each tab hosts its activity through an Intent. Each tab view gets its own click
 * handling: tapping another tab switches to it, and tapping the current tab calls headRefresh on
 * whatever child registered that tab's tag through addSonTab. A tab whose child never registered
 * ignores repeat taps.
 */
package com.zallarix.weiyu.act;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.zallarix.weiyu.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 主界面：推荐、联系人、我、设置四个标签页。
 * 标签页在addSonTab中登记自己；再次点击当前标签时调用它的headRefresh。
 */
public class TabHostActivity extends TabActivity {
	/**
	 * Entry i of TAGS, LABELS and SONS describes the same tab, so the three arrays must stay
	 * aligned.
	 */
	public static String[] TAGS = { "rec", "contact", "me", "sets" };
	private static final String[] LABELS = { "推荐", "联系人", "我", "设置" };
	private static final Class<?>[] SONS = { RecActivity.class, ContactActivity.class, MeActivity.class,
			SetsActivity.class };
	private Map<String, IRepeatRfresh> sonTabs = new HashMap<String, IRepeatRfresh>();
	private TabHost tabHost;

	public interface IRepeatRfresh {
		void headRefresh();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabhost);
		tabHost = getTabHost();
		for (int i = 0; i < TAGS.length; i++)
			tabHost.addTab(tabHost.newTabSpec(TAGS[i]).setIndicator(LABELS[i])
					.setContent(new Intent(this, SONS[i])));
		TabWidget tabs = getTabWidget();
		// Runs after every tab is added so each indicator view exists; because this listener takes
		// over the click, it must also switch tabs itself.
		for (int i = 0; i < tabs.getTabCount(); i++) {
			final int index = i;
			tabs.getChildTabViewAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tabHost.getCurrentTab() != index) {
						tabHost.setCurrentTab(index);
						return;
					}
					// 重复点击当前标签：刷新
					IRepeatRfresh son = sonTabs.get(TAGS[index]);
					if (son != null)
						son.headRefresh();
				}
			});
		}
	}

	/**
	 * A later registration under the same tag replaces the earlier one.
	 */
	public void addSonTab(String tag, IRepeatRfresh son) {
		sonTabs.put(tag, son);
	}
}
