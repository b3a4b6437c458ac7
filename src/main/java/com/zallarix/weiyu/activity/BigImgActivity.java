/*
 * Shows a swipeable pager of images whose paths come from EXTRA_LIST, opening at EXTRA_POSITION.
 * The header's centre text shows "current/total" and is updated on each page selection; tapping an
 * image toggles the header between visible and gone. setViews writes to textViewCenter, which only
 * the four-argument setHead assigns, and onCreate calls setHead before setViews.
 */
package com.zallarix.weiyu.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.adapter.ImgPagerAdapter;
import com.zallarix.weiyu.widget.ZoomImageView;

import java.util.ArrayList;

public class BigImgActivity extends BaseActivity {
	public static final String EXTRA_LIST = "EXTRA_LIST";
	public static final String EXTRA_POSITION = "EXTRA_POSITION";

	ImgPagerAdapter adapter;

	TextView textViewCenter;
	View head;

	private ViewPager viewPager;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_big_img);
		setIsShowLv(false);
		// Must precede setViews, which uses textViewCenter.
		setHead();
		setViews();
	}

	@Override
	protected void setViews() {
		viewPager = (ViewPager) findViewById(R.id.view_pager_img);
		ArrayList<String> imgs = getIntent().getStringArrayListExtra(
				EXTRA_LIST);
		// Defaults to the first image when no position is given.
		int pos = getIntent().getIntExtra(EXTRA_POSITION, 0);
		head = findViewById(R.id.head);

		adapter = new ImgPagerAdapter(this, imgs);
		adapter.setOnImageClickListener(new ZoomImageView.OnImageClickListener() {

			@Override
			public void onClick() {
				// Tapping hides the header for an unobstructed view; a second tap brings it back.
				if (head.getVisibility() == View.GONE) {
					head.setVisibility(View.VISIBLE);
				} else {
					head.setVisibility(View.GONE);
				}
			}
		});

		viewPager.setAdapter(adapter);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int pos) {
				// Pager positions are zero-based, so page 2 of 5 images shows "3/5".
				textViewCenter.setText(new StringBuilder(String
						.valueOf(pos + 1)).append("/")
						.append(adapter.getCount()).toString());
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		viewPager.setCurrentItem(pos);
		// Sets the counter directly because setCurrentItem to the page already shown (e.g. pos 0)
		// fires no onPageSelected.
		textViewCenter.setText(new StringBuilder(String.valueOf(pos + 1))
				.append("/").append(adapter.getCount()).toString());
	}

	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight,
			TextView textViewCenter, TextView textViewRight) {
		imageViewRight.setVisibility(View.GONE);
		imageViewLeft.setBackgroundResource(R.drawable.top_back);

		imageViewLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Kept for the page listener and setViews.
		this.textViewCenter = textViewCenter;
	}
}
