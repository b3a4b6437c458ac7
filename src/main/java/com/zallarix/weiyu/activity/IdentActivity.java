/*
 * Screen for setting the user's avatar: the user takes or picks a photo, which is cut down to a
 * square bitmap, previewed under four filters as thumbnails and shown large with the chosen
 * filter. On done, the result is uploaded for a logged-in user or cached for a guest. The source
 * bitmap orgbmp, the applied filter curType and the isChange flag are shared by the click
 * handlers, the background decode task and asyncHandler, which receives every completion message
 * from wyApi. Filtering and previews only run once orgbmp is non-null.
 */
package com.zallarix.weiyu.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.model.UserDetail;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.ActivityUtil;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.ImageUtil;
import com.zallarix.weiyu.utils.ImageUtil.FilterType;
import com.zallarix.weiyu.utils.async.AsyncPool;
import com.zallarix.weiyu.utils.async.ExecuteTask;
import com.zallarix.weiyu.utils.cache.ImageCacheApi;
import com.zallarix.weiyu.utils.file.FileManager;
import com.zallarix.weiyu.utils.file.ReferStorage;
import com.zallarix.weiyu.utils.http.UrlString;

public class IdentActivity extends BaseActivity {
	
	private static final String LOG_TAG = "IdentActivity";
	
	/**
	 * Camera and album codes are request codes for onActivityResult; the other constants are
	 * msg.what values routed through asyncHandler.
	 */
	static final int DATA_FOR_CAMERA = 1033; //拍照处理
	static final int DATA_FOR_ALBUMS = 1034; //相册处理
	static final int DATA_FOR_MASK = 1035; //蒙板处理完成
	static final int GET_ORG_INDENT = 1036; //获取原图

	static final int GET_INDENT = 1037;
	public static final int MSG_SET_IDENT = 265;
	
	/**
	 * 原始文件名
	 */
	private String orginName = FileManager.getTmpImageName();
	/**
	 * 当前使用的图
	 */
	private String maskName = FileManager.getMaskIndentName();
	/**
	 * Bitmap that filters are applied to; while null, setImage and doFilter do nothing.
	 */
	private Bitmap orgbmp;
	/**
	 * Set by every doFilter call, even a skipped one, so completeClick treats any filter tap as an
	 * edit.
	 */
	private boolean isChange = false;
	
	/**
	 * Thumbnail currently highlighted, so its background can be cleared when another is chosen.
	 */
	private View prevView;
	/**
	 * Filter last applied to img_ident; doFilter skips a request equal to it, and getBitmap resets
	 * it to null.
	 */
	private ImageUtil.FilterType curType;
	
	private ImageView img_ident;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ident);
		
		img_ident = (ImageView)findViewById(R.id.image_ident);
		img_ident.setOnClickListener(clickListener);
		setHead(true, R.drawable.top_back, true, R.drawable.top_done, "设置头像",clickListener);
		setViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ident, menu);
		return true;
	}

	@Override
	protected void setViews(){
		View tmpview = findViewById(R.id.img_lj_01);
		tmpview.setOnClickListener(clickListener);
		tmpview = findViewById(R.id.img_lj_02);
		tmpview.setOnClickListener(clickListener);
		tmpview = findViewById(R.id.img_lj_03);
		tmpview.setOnClickListener(clickListener);
		tmpview = findViewById(R.id.img_lj_04);
		tmpview.setOnClickListener(clickListener);
		
		// A logged-in user starts from the server avatar and the last saved filter, then needs the
		// original photo to build previews.
		if(WyApplication.isLogin()){
			UserDetail ud = WyApplication.getLoginDetail();
			wyApi.setImage(img_ident,ud.identPath(),true, true, -1);
			
			//设置上次使用的滤镜
			ImageUtil.FilterType type = ReferStorage.readFilterType();
			if(type != null) {
				setFilterType(type);
			}
			
			orgbmp = ImageCacheApi.getBitmapFromFile(orginName);
			setImage();
			
			
			// No local original, so the "_ori" image is downloaded into orginName and
			// GET_ORG_INDENT is posted when it arrives.
			if(orgbmp == null){		
				//获取原图
				wyApi.getHttpImage(asyncHandler, GET_ORG_INDENT, UrlString.urlBase+WyApi.getIdent(WyApplication.getUserId(), "_ori"), false, orginName);
			}
		} else {
			// A guest's photo comes from the caller as a cache key in the intent.
			String indentName = getIntent().getStringExtra("indent_name");
			if(!TextUtils.isEmpty(indentName)){

				orgbmp = ImageCacheApi.getBitmapFromCache(indentName);
				setImage();

				if (orgbmp != null) {

					// Default to FAST_BLUR when no filter was stored; the early return keeps the
					// placeholder below from replacing the filtered image.
					ImageUtil.FilterType type = ReferStorage.readFilterType();
					if(type == null)
						type = ImageUtil.FilterType.FAST_BLUR;
					doFilter(type);
					return;
				}
			}

			img_ident.setImageResource(R.drawable.nophoto);
		}
	}
	
	/**
	 * Left empty; the header is built by the other setHead overload called in onCreate.
	 */
	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight, TextView textViewCenter, TextView textViewRight){
		
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_ident:
				pickPhoto();
				break;

			case R.id.image_view_head_right: //完成

				completeClick();
				break;

			case R.id.image_view_head_left: //返回
				finish();
				break;
			
			case R.id.img_lj_01: //模糊
				doFilter(ImageUtil.FilterType.FAST_BLUR);
				break;
				
			case R.id.img_lj_02: //羽化
				doFilter(ImageUtil.FilterType.FEATHER);
				break;
				
			case R.id.img_lj_03: //老照片													 
				doFilter(ImageUtil.FilterType.OLD_PHOTO);
				break;
				
			case R.id.img_lj_04: //冰冻													 
				doFilter(ImageUtil.FilterType.FROZEN);
				break;
			}
		}
	};
	
	/**
	 * 设置滤镜预览图
	 */
	void setImage(){
		// Scales the source to the indent_size height and renders each filter into its own
		// thumbnail; message code 0 falls to the handler's default case and does nothing.
		if(orgbmp != null){
			Log.i(LOG_TAG, "setImage");
			
			int iw = (int)getResources().getDimension(R.dimen.indent_size);
			Bitmap smallbmp = ImageUtil.scaleBitmapByHeight(orgbmp, iw);
            wyApi.setMaskImage(asyncHandler, 0, (ImageView)getView(FilterType.FAST_BLUR), smallbmp, FilterType.FAST_BLUR, false);
            wyApi.setMaskImage(asyncHandler, 0, (ImageView)getView(FilterType.FEATHER), smallbmp, FilterType.FEATHER, false);
            wyApi.setMaskImage(asyncHandler, 0, (ImageView)getView(FilterType.OLD_PHOTO), smallbmp, FilterType.OLD_PHOTO, false);
            wyApi.setMaskImage(asyncHandler, 0, (ImageView)getView(FilterType.FROZEN), smallbmp, FilterType.FROZEN, false);
            
            View view = findViewById(R.id.linear_filter);
            view.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 拍照/相册
	 */
	void pickPhoto(){ 
		DialogUtil.showPictureDialog(this, new DialogUtil.IDialogSelect() {

			@Override
			public void select2() {
				ActivityUtil.toTakeAlbums(IdentActivity.this, DATA_FOR_ALBUMS);				
			}
			
			@Override
			public void select1() {
				ActivityUtil.toTakeCamera(IdentActivity.this, DATA_FOR_CAMERA, orginName);				
			}
		});
	}
	
	/**
	 * 设置当前点击的滤镜
	 */
	void setFilterType(FilterType type) {
		// A null type leaves the current selection and highlight unchanged.
		if(type != null) {
			curType = type;
			if(prevView != null)
				prevView.setBackgroundDrawable(null);
			prevView = getView(type);
			prevView.setBackgroundResource(R.drawable.filter_bg_);
		}
	}
	
	/**
	 * 获取滤镜对应的View
	 */
	View getView(FilterType type) {
		View view = null;
		// Types other than these four give null.
		switch (type) {
		case OLD_PHOTO:
			view = findViewById(R.id.img_lj_03);
			break;
		case FAST_BLUR:
			view = findViewById(R.id.img_lj_01);
			break;
		case FEATHER:
			view = findViewById(R.id.img_lj_02);
			break;
		case FROZEN:
			view = findViewById(R.id.img_lj_04);
			break;
		}
		return view;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks are ignored and the current image is kept.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == DATA_FOR_ALBUMS){
				Uri uri = data.getData();
				
				Log.i(LOG_TAG, "uri==="+uri);
				
				// Content URIs are resolved to a file path through WyApi.getPath; file URIs are
				// accepted only when ImageUtil.isImage passes.
				if (uri.toString().startsWith("content:")) {
					getBitmap(WyApi.getPath(this, uri));
				} else if (uri.toString().startsWith("file:") && ImageUtil.isImage(uri.getPath())) {
					getBitmap(uri.getPath());
				}else{//选择图片的类型错误
					Log.i(LOG_TAG, "不支持选择的文件类型");
					DialogUtil.showT("不支持选择的文件类型");
					return;
				}
			} else if(requestCode == DATA_FOR_CAMERA){
				// The camera was told to write to orginName, so the photo is read back from that
				// path.
				getBitmap(FileManager.getImagePath(orginName));
			}
		}
	}
	
	/**
	 * 子线程处理图片
	 */
	void getBitmap(final String filePath){
		// Cleared so filter taps are ignored while the new photo decodes.
		orgbmp = null;
		ExecuteTask executeTask = new ExecuteTask(null, 0) {
			int iw;
			@Override
			public void onDo() {
				// Decoded within big_indent_size, clipped, then scaled to exactly iw by iw.
				this.iw = (int)getResources().getDimension(R.dimen.big_indent_size);
			
				Bitmap bmp = ImageUtil.getBitmap(filePath, iw, iw );
				bmp = ImageUtil.clipBitmap(bmp);
				final Bitmap newbmp = ImageUtil.scaleBitmap(bmp, iw, iw);
			
				// Saved as orginName so it becomes the original sent by completeClick and reloaded
				// by setViews.
				ImageCacheApi.saveBitmapToFile(orginName, newbmp);
				
				// Forces the following doFilter(FAST_BLUR) to run even if FAST_BLUR was already
				// the current filter.
				curType = null;
				
				// setImage and doFilter touch views, so they are posted to asyncHandler, which was
				// created with the activity and runs on that thread.
				asyncHandler.post(new Runnable() {
					
					@Override
					public void run() {
						orgbmp = newbmp;
						setImage();
						doFilter(ImageUtil.FilterType.FAST_BLUR);
					}
				});
			}
		};
		AsyncPool.getInstance().addTask(executeTask );
	}

	void doFilter(FilterType filterType) {
		isChange = true;
		
		// Skipped when there is no photo or the filter is already applied.
		if(orgbmp != null && curType != filterType){
			// Touch stays disabled until the DATA_FOR_MASK message arrives after the filtered
			// image is set.
			setCanTouch(false);
			wyApi.setMaskImage(asyncHandler, DATA_FOR_MASK, img_ident, orgbmp, filterType, true); 
			
			setFilterType(filterType);
		}
	}
	
	void completeClick(){
		// The filter is stored even when null, which clears the saved preference.
		ReferStorage.writeFilterType(curType);
		
		if(isChange){
			setResult(Activity.RESULT_OK);
			
			// Ids above 1 upload both the filtered and the original file; finishing waits for
			// MSG_SET_IDENT. The cached "_r" image is deleted so it is fetched again.
			if(WyApplication.getUserId() > 1){
				DialogUtil.showT(R.string.edit_indent);
				wyApi.uploadIndent(asyncHandler, MSG_SET_IDENT, FileManager.getImagePath(maskName), FileManager.getImagePath(orginName));
				ImageCacheApi.deleteBitmapFromCache(WyApi.getImageName(WyApplication.getLoginDetail().identPath(), "_r"));
			}else{
				// Otherwise orgbmp is cached under the extra indent name for the caller and the
				// screen closes at once.
				ImageCacheApi.saveBitmapToCache(FileManager.getExtraIndent(), orgbmp);
				finish();
			}
		}else{
			// A guest with no photo cannot leave through done.
			if(!WyApplication.isLogin() && orgbmp == null){
				DialogUtil.showT("请先选择照片");
				return;
			}
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	private Handler asyncHandler = new Handler() {
		
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			// Filtered image is on screen, so input is allowed again.
			case DATA_FOR_MASK:
				setCanTouch(true);
				break;
			// If the original download gave nothing, the current avatar URL is downloaded into the
			// temporary name instead, answered by GET_INDENT.
			case GET_ORG_INDENT:
				orgbmp = ImageCacheApi.getBitmapFromCache(orginName);
				if(orgbmp == null){
					Log.e(LOG_TAG, "服务器没有原图,把用户当前图片作为原图");
					
					UserDetail userDetail = WyApplication.getLoginDetail();
					String imgUrl = userDetail.identPath();
					wyApi.getHttpImage(asyncHandler, GET_INDENT, imgUrl, false,FileManager.getTmpImageName());
				} else{
					Log.i(LOG_TAG, "服务器有原图");
				}
				// Builds previews if the original arrived; with null orgbmp it does nothing until
				// GET_INDENT.
				setImage();
				break;

			case GET_INDENT:
				orgbmp = ImageCacheApi.getBitmapFromCache(FileManager.getTmpImageName());
				setImage();
				break;
				

			// Upload finished; the screen closes without reading the message contents.
			case MSG_SET_IDENT:
				
				finish();

				break;
			default:
				break;
			}
		}
	};

	
}
