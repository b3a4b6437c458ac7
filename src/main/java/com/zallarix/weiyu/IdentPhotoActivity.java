/*
 * Lets the user take or pick a photo, crops its centred square to 240x240, and applies one of
 * eleven filter effects chosen in a horizontal gallery. Each result is kept in maskBmp, written to
 * the single mask JPEG and shown in the image view, whose tag marks that a picture is ready. An
 * existing picture is also seeded into the mask at start: the stored file when opened for editing,
 * or the server copy unless it matches the sex-specific default image. Gallery selections are
 * debounced by a polling thread that posts a stop message to the main-thread handler. The header's
 * next button uploads the mask file on a worker thread, and the handler then runs the upload
 * callback.
 */
package com.zallarix.weiyu;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.ImgAsyncLoad;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.WyApplication;
import com.zallarix.lib.tool.ActivityUtil;
import com.zallarix.lib.tool.ImgProcess;
import com.zallarix.network.HttpTool;
import com.zallarix.weiyu.act.MeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IdentPhotoActivity extends BaseActivity {
	private ImageView imgView;
	public final static String IMAGE_TAG = "image";
	/**
	 * The one file every result is written to by saveMask and that goList uploads.
	 */
	private String maskPath = HttpTool.GetFolder() + "mask.jpg";
	/**
	 * False when launched with EXTR_EDIT_IDENT set to 1, which relabels the next button and makes
	 * the upload callback close this screen instead of moving on.
	 */
	private boolean isreg = true;
	private Bitmap maskBmp;
	/**
	 * Ensures only one SlideStop poller runs at a time; set when one is started and cleared by the
	 * handler on MSG_STOP_SLIDE.
	 */
	private boolean isStarted = false;
	/**
	 * -1 means no effect has been applied since the last photo load, so the next gallery selection
	 * is processed immediately instead of being debounced.
	 */
	private int currSelection = -1;
	public final static String EXTR_EDIT_IDENT = "EXTR_EDIT_IDENT";

	final int B_WIDTH = 240;//320
	final int B_HEIGHT = 240;//320
	private Gallery gallery;
	private MaskAdapter adapter;
	/**
	 * The unfiltered crop; doProcess always reads from it, so effects never stack on one another.
	 */
	private Bitmap orginBmp;//原图
	final static int MSG_STOP_SLIDE = 17;
	private Bitmap defaultBitmap;
	// 直接照相修改头像
	final static int DATA_FOR_CAMERA = 1033;
	// 从相册选择图片
	final static int DATA_FOR_ALBUMS = 1034;
	final static int DATA_FOR_CLIP = 1035;
	private static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory()
			+ "/DCIM/Camera");
	/**
	 * Saved in onSaveInstanceState and restored in onCreate, because the activity can be recreated
	 * while the camera app is in front; onActivityResult reads the photo back from this path.
	 */
	private File mCurrentPhotoFile;
	final static int MSG_UP_SUC = 16;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.getString("photo_file") != null) {
			mCurrentPhotoFile = new File(savedInstanceState.getString("photo_file"));
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ident_photo);

		imgView = (ImageView) findViewById(R.id.img_ident_photo);
		imgView.setOnClickListener(clickListener);
		Button btn_add = (Button) findViewById(R.id.btn_ident_add);
		btn_add.setOnClickListener(clickListener);
		
		// Edit mode must be known before setHead, which chooses the button label from isreg.
		int edit = getIntent().getIntExtra(EXTR_EDIT_IDENT, 0);
		if(edit==1){
			isreg = false;//设置原头像更新
			File file = new File(MeActivity.IDENT_PATH);
			if(file.exists()){
				// Writing the stored picture to maskPath right away lets the next button upload it
				// unchanged.
				maskBmp = new BitmapDrawable(MeActivity.IDENT_PATH).getBitmap();
				saveMask();
				imgView.setImageBitmap(maskBmp);
				imgView.setTag(IMAGE_TAG);
			}
		}
		setHead();
		setImage();
		
		//add active
		ActivityUtil.pushOne(this);
	}

	/** 设置头像图片 */
	private void setImage() {
		// Skips fetching when not logged in (uid 0) or when no sex extra was passed (-1).
		int sex = getIntent().getIntExtra("sex", -1);
		int uid = HttpTool.GetLogin();
		if (uid != 0 && sex != -1) { 
			BitmapDrawable bdraw;
			if(sex ==1){
				bdraw = (BitmapDrawable) WyApplication.getInstance().getResources().getDrawable(R.drawable.man_default);
			}
			else{
				bdraw = (BitmapDrawable) WyApplication.getInstance().getResources().getDrawable(R.drawable.woman_default);
			}
			// Must be set before the load callback fires, because isDefalutBitmap compares against
			// it.
			defaultBitmap = bdraw.getBitmap();
			ImgAsyncLoad itool = new ImgAsyncLoad(true);
			itool.loadBitmap(getIdent(uid), "", sex,
					new ImgAsyncLoad.ImageCallBack() {
						@Override
						public void loadSuc(Bitmap bmp, String tagName) {
							// The server copy replaces the mask only when it differs from the
							// placeholder, so a user without a picture still has to choose one
							// before goList proceeds.
							if(!isDefalutBitmap(bmp)){
								maskBmp = bmp;
								saveMask();
								imgView.setImageBitmap(maskBmp);
								imgView.setTag(IMAGE_TAG);
							}
						}
					});
		}
	}

	/**
	 * Returns false as soon as the sizes or any single pixel differ, and true only when every
	 * pixel matches; cost grows with the pixel count.
	 */
	private boolean isDefalutBitmap(Bitmap bmp){
		if(bmp.getWidth()==defaultBitmap.getWidth()&&bmp.getHeight()==defaultBitmap.getHeight()){
			for(int x=0;x<bmp.getWidth();x++){
				for(int y=0;y<defaultBitmap.getHeight();y++){
					int i =  bmp.getPixel(x, y);
					int j = defaultBitmap.getPixel(x,y);
					if(i!=j){
						return false;
					}
				}
			}
		}
		else{
			return false;
		}
		return true;
	}
	
	private String getIdent(int uid) {
		// Splits the uid after its fourth digit, e.g. 1234567 gives "res/p/1234/567.jpg"; uids
		// shorter than four digits use the shared default path.
		String str = String.valueOf(uid);
		return str.length() < 4 ? "res/p/default.jpg" : String.format(
				"res/p/%s/%s.jpg", str.substring(0, 4), str.substring(4));
	}
	
	void setHead() {
		Button prev = (Button) findViewById(R.id.btn_header_back);
		Button next = (Button) findViewById(R.id.btn_header_next);
		TextView title = (TextView) findViewById(R.id.tv_header_title);
		next.setText("下一步");
		if(!isreg){
			next.setText("完成");
		}
		next.setOnClickListener(clickListener);
		prev.setOnClickListener(clickListener);
		title.setText("设置剪影头像");
	}

	/**
	 * Shared by both header buttons, the image view and the add button, dispatched by view id.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_header_back:
				finish();
				// Pairs with the pushOne call in onCreate.
				ActivityUtil.popOne();
				break;
			case R.id.btn_header_next:
				goList();
				break;
			case R.id.img_ident_photo:
			case R.id.btn_ident_add:
				imgbtnClicked();
				break;
			default:
				break;
			}
		}
	};

	void goList() {
		final Map<String, String> pams = new HashMap<String, String>();
		// The tag equals IMAGE_TAG only after a mask has been set by edit mode, the server load or
		// doProcess.
		if(!IMAGE_TAG.equals((String) imgView.getTag())){
			UtilTools.showT(this, "请先设置个人头像");
			return;
		}else {
			final File pfile = new File(maskPath);
			if (!pfile.exists()) {
				Log.i("lwy.weiyu", "上传文件mask.jpg不存在");
				return;
			}
			// The upload runs off the main thread; its response goes through asyncHandler so
			// uploadCallback runs on the main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					pams.put("act", "setident");
					pams.put("token", HttpTool.GetToken());
					String ret = HttpTool.uploadFile(pfile, pams, "user.aspx");
					Message msg = asyncHandler.obtainMessage(MSG_UP_SUC, ret);
					asyncHandler.sendMessage(msg);
				}
			}).start();
		}
	}

	/**
	 * The response text is not inspected; only isreg decides whether to continue to label setup or
	 * close.
	 */
	void uploadCallback(String ret) {
		if (isreg) {
			// 去添加兴趣标签
			Intent intent = new Intent(getApplicationContext(),
					LabelBasicActivity.class);
			startActivity(intent);
		} else {
			finish();
		}
	}

	void imgbtnClicked() {
		final String[] choices = { "立即拍照上传", "从相册选择" };
		final Context ctx = new ContextThemeWrapper(this,
				android.R.style.Theme_Light);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("请选择照片");
		final ListAdapter adapter = new ArrayAdapter<String>(ctx,
				android.R.layout.simple_list_item_1, choices);
		// -1 preselects nothing; the dialog is dismissed before launching the camera or picker,
		// and the index matches the order in choices.
		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0:
							TakeCamera();
							break;
						case 1:
							TakeAlbums();
							break;
						default:
							break;
						}
					}
				});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/** 拍照 */
	void TakeCamera() {
		// The camera output goes to PHOTO_DIR on external storage, so nothing is launched without
		// mounted storage.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Toast.makeText(getApplicationContext(), "没有存储卡",
					Toast.LENGTH_LONG).show();
			return;
		} else {
			try {
				PHOTO_DIR.mkdirs();// 创建照片的存储目录
				mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());
				final Intent intent = getTakePickIntent(mCurrentPhotoFile);
				startActivityForResult(intent, DATA_FOR_CAMERA);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "相机不支持", Toast.LENGTH_LONG).show();
			}
		}
	}

	/** 从相册选择 */
	void TakeAlbums() {
		try {
			final Intent intent = getGalleryIntent();
			startActivityForResult(intent, DATA_FOR_ALBUMS);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "相册没图片", Toast.LENGTH_LONG).show();
		}
	}

	Intent getGalleryIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		return intent;
	}

	/** 生成拍照并写入指定文件的Intent */
	public static Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		// EXTRA_OUTPUT asks the camera app to write the full image to the file, which is why the
		// result is read from mCurrentPhotoFile and not from the returned intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	/** 生成一个以系统当前时间命名的照片文件名 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quoted part is a literal prefix followed by month, day and time to the second; the
		// year is not included.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG_weiyu'_MM_dd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCurrentPhotoFile != null) {
			outState.putString("photo_file", mCurrentPhotoFile.getPath());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results leave the current mask and gallery untouched.
		if (resultCode == RESULT_OK) {
			Bitmap bigbmp = null;
			if (requestCode == DATA_FOR_ALBUMS) {
				final Uri uri = data.getData();
				// getPath turns the content Uri into a file path through the MediaStore DATA
				// column, returning null when no such column or row exists.
				final String selectedPath = getPath(uri);
				if (selectedPath == null) {
					Toast.makeText(this, "无法读取图片", Toast.LENGTH_LONG).show();
					return;
				}
				bigbmp = new BitmapDrawable(selectedPath).getBitmap();
			} else if (requestCode == DATA_FOR_CAMERA) {
				bigbmp = new BitmapDrawable(mCurrentPhotoFile.getPath()).getBitmap();
			} 
			Log.i("lwy.weiyu", "拍照的原始图片大小："+String.valueOf(bigbmp.getWidth())+"*"+String.valueOf(bigbmp.getHeight()));
			// Cropping takes two steps: clipRect picks the centred source area with the target
			// aspect ratio, and drawBitmap scales that area onto the 240x240 canvas.
			orginBmp = Bitmap.createBitmap(B_WIDTH, B_HEIGHT, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(orginBmp);
			Rect srcF = clipRect(bigbmp.getWidth(),bigbmp.getHeight(),B_WIDTH, B_HEIGHT);//截取原图中间部分
			canvas.drawBitmap(bigbmp, srcF, new RectF(0, 0, B_WIDTH, B_HEIGHT), new Paint());
			
			Log.i("lwy.weiyu","bitmap w:"+String.valueOf(orginBmp.getWidth())+";h:"+String.valueOf(orginBmp.getHeight()));
			
			//隐藏说明文字
			TextView tv = (TextView) findViewById(R.id.tv_ident_desc);
			tv.setVisibility(View.GONE);
			
			gallery = (Gallery) findViewById(R.id.gallery_mask);
			gallery.setVisibility(View.VISIBLE);
			// A fresh adapter is built on every photo load, which also clears any earlier
			// highlight.
			adapter = new MaskAdapter(IdentPhotoActivity.this);
			gallery.setAdapter(adapter);
			//默认设置为原图,怕会误会成选中第一项，所以设置为-1，
			currSelection = -1;
			gallery.setSelection(gallery.getCount()/2);
			gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
						Log.i("lwy.weiyu", "identphotoactivity-> gallery itemseleced item==="+position);
					if(currSelection==-1){
						doProcess(position);
						currSelection = position;
					}else {
						if (isStarted == false) {
							isStarted = true;
							// Later selections while scrolling only update currSelection; the
							// poller applies the effect once the position settles.
							new Thread(new SlideStop()).start();
						}
						currSelection = position;
					}	
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}
	
	//取原图中居中的矩形
	Rect clipRect(int orgw,int orgh,int destw,int desth) {
		float left, right, top, bottom;
		//截取场景 1:截去上下
		if(destw*orgh>=orgw*desth){
			float f = (float) desth/destw;
			//倍率*原图宽
			float tmpv = (float) (orgh-f*orgw)/2;
			left = 0;
			right = orgw;
			bottom = orgh - tmpv;
			top = tmpv;
			
		//截取场景 2:截去左右
		}else{
			// Example: 640x480 into 240x240 fails the test above; f=1, tmpv=(640-480)/2=80, rect
			// (80,0,560,480).
			float f = (float) destw/desth;
			//倍率*原图高
			float tmpv = (float) (orgw-f*orgh)/2;
			left = tmpv;
			right = orgw - tmpv;
			bottom = orgh;
			top = 0;
		}
		// Float edges are truncated toward zero when converted to int.
		return new Rect((int) left, (int) top, (int) right,
				(int) bottom);
	}
	

	/**
	 * 启动裁剪 --暂时弃用
	 */
	protected void doCropPhoto(File f) {
		try {
			// 启动gallery去剪辑这个照片
			final Intent intent = getCropImageIntent(Uri.fromFile(f));
			startActivityForResult(intent, DATA_FOR_CLIP);
		} catch (Exception e) {
		}
	}

	public static Intent getCropImageIntent(Uri photoUri) {
		// Requests a square 1:1 crop scaled to 300x300 and returned as data in the result intent.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		return intent;
	}

	void doProcess(int protype) {
		// Indexes past the last effect fall back to effect 0.
		if (protype > mps.length-1) {
			protype = 0;
		}
		// 设置当前item背景
		adapter.setCurrItemBg(protype);
		
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		orginBmp.compress(Bitmap.CompressFormat.JPEG, 95, bs);
		int w = orginBmp.getWidth(), h = orginBmp.getHeight();
		Log.i("lwy.weiyu","doProcess bitmap w:"+String.valueOf(w)+";h:"+String.valueOf(h));
		// ImgProcess works on bytes in R,G,B,A order, so each ARGB int is unpacked; e.g.
		// 0xFF102030 becomes 0x10,0x20,0x30,0xFF.
		int[] pixels = new int[w * h];
		byte[] rgba = new byte[w * h * 4];
		orginBmp.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			rgba[i * 4] = (byte) Color.red(pixels[i]);
			rgba[i * 4 + 1] = (byte) Color.green(pixels[i]);
			rgba[i * 4 + 2] = (byte) Color.blue(pixels[i]);
			rgba[i * 4 + 3] = (byte) Color.alpha(pixels[i]);
		}
		ImgProcess ip = new ImgProcess();
		ip.operatingImageData(rgba, w, h, protype);
		for (int j = 0; j < pixels.length; j++) {
			// The & 0xff masks undo byte sign extension before repacking into ARGB; without them a
			// byte such as 0x80 would set all higher bits.
			pixels[j] = ((rgba[j * 4 + 3] & 0xff) << 24)
					| ((rgba[j * 4] & 0xff) << 16)
					| ((rgba[j * 4 + 1] & 0xff) << 8) | (rgba[j * 4 + 2] & 0xff);
		}
		maskBmp = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		// Saved before display so the uploaded file always matches what the user sees.
		saveMask();
		imgView.setImageBitmap(maskBmp);
		imgView.setTag(IMAGE_TAG);
	}

	void saveMask() {
		if (maskBmp != null) {
			try {
				final File file = new File(maskPath);
				// The old mask is deleted and recreated, then written as JPEG at quality 100.
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
				final FileOutputStream fos = new FileOutputStream(maskPath);
				maskBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
			}
		}
	}

	String getPath(Uri uri) {
		// 查询端的列
		String[] projection = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor's lifetime to this activity.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		int column_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index < 0 || !cursor.moveToFirst()) {
			return null;
		}
		return cursor.getString(column_index);
	}

	/**
	 * Samples currSelection, sleeps 300 ms and compares again; e.g. if the position moves from 3
	 * to 4 in that window it loops, and once it stays unchanged it posts MSG_STOP_SLIDE and ends.
	 */
	private class SlideStop implements Runnable {
		@Override
		public void run() {
			while (true) {
				int tempPos = currSelection;
				try {
					Thread.sleep(300);// 当currSelection 的位置两次相隔300毫秒不变时发送MSG_STOP_SLIDE的消息，
										// 否则继续等待
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (tempPos == currSelection) {
					asyncHandler.sendEmptyMessage(MSG_STOP_SLIDE);
					break;
				}
			}
		}
	}

	private class ViewHolder{
		public ImageView imgMask;
		public TextView tvDesc;
	}
	
	private Handler asyncHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STOP_SLIDE:
				// Clearing the flag first lets the next scroll start a new poller; the effect is
				// then applied on the main thread.
				isStarted = false;
				doProcess(currSelection);
				break;
			case MSG_UP_SUC:
				uploadCallback(msg.obj.toString());
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Parallel to title: a gallery position indexes both arrays, so they must stay the same
	 * length.
	 */
	private int[] mps = { 
		R.drawable.mask_1, R.drawable.mask_2,R.drawable.mask_3, R.drawable.mask_4, 
		R.drawable.mask_5, R.drawable.mask_6, R.drawable.mask_7, R.drawable.mask_8,
		R.drawable.mask_9, R.drawable.mask_10, R.drawable.mask_11
		};
	
    private String[] title = new String[]{
    		"黑白", "哥特", "炭笔", 
    		"灰调", "印象","80's", 
    		"苦艾","墨黑", "铅笔", 
    		"胶片", "素描",
    		 };

	public class MaskAdapter extends BaseAdapter 
	{
	    private Context mContext;
	    private List<View> viewList;
	    private Drawable viewBackGround;
	  
	    /**
	     * One item view is inflated per effect up front and kept, so setCurrItemBg can reach every
	     * item even when it is off screen.
	     */
	    public MaskAdapter(Context context) 
	    {
	        mContext = context;
	        viewList = new ArrayList<View>();
	        for (int i=0;i<mps.length;i++)
	        {
	            final View view = LayoutInflater.from(context).inflate(R.layout.item_gallary, null);
	            if (viewBackGround==null)
	                viewBackGround = view.getBackground();
	            viewList.add(view);
	        }
	    }
	  
	    public int getCount() 
	    {
	        return mps.length;
	    }
	  
	    public Object getItem(int position) 
	    {
	        return position;
	    }
	  
	    public long getItemId(int position) 
	    {
	        return position;
	    }
	  
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	ViewHolder viewHolder = new ViewHolder();
	        // Always returns the prebuilt view for the position and ignores convertView, so each
	        // position keeps its own view.
	        final View view = viewList.get(position);
	        viewHolder.imgMask = ((ImageView) view.findViewById(R.id.img_masktype));
	        viewHolder.tvDesc = ((TextView) view.findViewById(R.id.tv_mask));
	        viewHolder.imgMask.setImageResource(mps[position]);
	        viewHolder.tvDesc.setText(title[position]);
	        return view;
	    }
	    /** 
	     * 设置当前控件背景
	     * @param postion 
	     */  
	    public void setCurrItemBg(int postion)
	    {
	        // Gives the chosen item the border and clears the background of all the others.
	        for (int i=0;i<viewList.size();i++)
	        {
	        	ImageView iv = (ImageView) viewList.get(i).findViewById(R.id.img_masktype);
	            if (postion==i)
	            {
	            	iv.setBackgroundResource(R.drawable.gallery_border);
	            }
	            else
	            	iv.setBackgroundDrawable(null);
	        }
	    }
	}
}
