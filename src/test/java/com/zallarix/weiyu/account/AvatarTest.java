/*
 * Drives the avatar screen, IdentActivity, through both ways of getting a picture. For the
 * gallery, the test answers with a PNG file it writes; for the camera, it writes a PNG through the
 * output URI that MediaProvider hands out. Each test chooses a source in the avatar's dialog,
 * feeds the result back, waits for the filtered preview, taps a filter and then done. It then
 * checks the saved mask file against what was uploaded or cached. freshCard runs before every
 * test, so each test starts with known free space, the media provider registered, and an empty
 * image directory and cache. Error paths check the tip text for a file that is not a picture, for
 * done without a picture, and for a card that is full or missing.
 */
package com.zallarix.weiyu.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.IdentActivity;
import com.zallarix.weiyu.activity.USpaceActivity;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.cache.ImageCacheApi;
import com.zallarix.weiyu.utils.file.FileManager;
import com.zallarix.weiyu.utils.http.HttpUtil;
import com.zallarix.weiyu.utils.http.UrlString;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The avatar, picked from the gallery or taken with the camera, filtered and uploaded. */
public class AvatarTest extends AppTest {

	/**
	 * Robolectric's StatFs blocks are 4096 bytes, so 50000 available blocks is about 200 MB;
	 * cameraNeedsRoomOnTheCard later drops this to 1000 blocks, about 4 MB.
	 */
	@Before
	public void freshCard() {
		// A phone's SD card with room to spare (the app wants 10 MB before it writes a picture),
		// without the pictures an earlier test left.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		// Only files directly in the image directory are removed; File.delete would not remove a
		// subdirectory that still holds files.
		for (File f : new File(FileManager.getImageDir()).listFiles())
			f.delete();
		ImageCacheApi.clear();
	}

	/**
	 * Android's media provider, as far as a camera intent uses it: Android turns the file the app
	 * hands over into a content URI (targetSdkVersion below 30), which the camera then writes to.
	 */
	public static class MediaProvider extends Provider {
		/**
		 * Files in the order call received them; the URI number n refers to files.get(n - 1).
		 */
		final List<File> files = new ArrayList<File>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			files.add(new File(arg));
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + files.size()));
			return b;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Maps a URI from call back to its file: segment 1 opens files.get(0), and the mode
			// string such as w or r becomes ParcelFileDescriptor flags. A URI that call did not
			// make fails in parseInt or get.
			return ParcelFileDescriptor.open(files.get(Integer.parseInt(uri.getLastPathSegment()) - 1),
					ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// The provider holds no rows, so every query answers null.
			return null;
		}
	}

	/** The avatar screen as CompleteInfoActivity opens it during registration (a guest). */
	static IdentActivity guestIdent() {
		return launch(IdentActivity.class, new Intent(RuntimeEnvironment.getApplication(), IdentActivity.class));
	}

	/**
	 * Where the app saves the filtered picture; tests decode it to compare with the upload, with
	 * the cache, or in a pixel check.
	 */
	static File mask() {
		return new File(FileManager.getImagePath(FileManager.getMaskIndentName()));
	}

	/** A picture file as the gallery or the camera leaves it: a w x h PNG, red left, blue right. */
	static File writePng(File f, int w, int h) throws Exception {
		// Creates DCIM or any other missing parent folder so the stream can open.
		f.getParentFile().mkdirs();
		writePng(new FileOutputStream(f), w, h);
		return f;
	}

	static void writePng(OutputStream out, int w, int h) throws Exception {
		// Every pixel is set, so the picture has no plain area. At w 300, x 0 to 149 is red, with
		// a green of 40 to 99 that varies by row. x 150 to 299 is blue, with a blue of 171 to 220
		// that varies by column.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				b.setPixel(x, y, x < w / 2 ? Color.rgb(200, 40 + y % 60, 30) : Color.rgb(20, 90, 220 - x % 50));
		// PNG is lossless, so the quality value 100 is ignored; the stream is closed here, so
		// callers pass one they no longer need.
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Taps the avatar and chooses the camera (btn_camera) or the album (btn_album). */
	static ShadowActivity.IntentForResult choose(IdentActivity ident, int button) {
		click(ident, R.id.image_ident);
		// The click on the avatar opens a dialog; clickIn presses the chosen button inside that
		// dialog.
		ProfileTest.clickIn(ShadowDialog.getLatestDialog(), button);
		// Takes the activity started for result off the queue, or gives null when the app started
		// none, as when the card is full or missing.
		return shadowOf(ident).getNextStartedActivityForResult();
	}

	static Bitmap preview(Activity a) {
		Drawable d = ((ImageView) a.findViewById(R.id.image_ident)).getDrawable();
		// null when the ImageView holds no drawable or one that is not a bitmap, so callers can
		// wait for a non-null preview.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	/** Waits until the big preview shows a filtered picture other than before. */
	static Bitmap waitPreview(final IdentActivity ident, final Bitmap before) {
		// sameAs compares size and pixels, so the wait ends only once the filter row is visible
		// and the bitmap has really changed; passing the last preview lets a test wait for each
		// filter in turn.
		waitUntil("the filtered preview", () -> ident.findViewById(R.id.linear_filter).getVisibility() == View.VISIBLE
				&& preview(ident) != null && !preview(ident).sameAs(before));
		return preview(ident);
	}

	@Test
	public void galleryFilterUpload() throws Exception {
		USpaceActivity space = ProfileTest.mySpace(10001).get();
		space.findViewById(R.id.img_ident).performClick();
		final IdentActivity ident = follow(space, IdentActivity.class);
		// The current avatar loads later; its bitmap is the baseline that the filtered picture
		// must differ from.
		waitUntil("my avatar", () -> preview(ident) != null);
		Bitmap mine = preview(ident);

		ShadowActivity.IntentForResult gallery = choose(ident, R.id.btn_album);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		assertEquals("image/*", gallery.intent.getType());
		File png = writePng(new File(Environment.getExternalStorageDirectory(), "DCIM/me.png"), 300, 200);
		// Answers the gallery intent with a file URI to the 300 x 200 PNG in the result's data,
		// where a gallery puts its pick.
		shadowOf(ident).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		Bitmap blurred = waitPreview(ident, mine);

		click(ident, R.id.img_lj_03); // 老照片
		waitPreview(ident, blurred);

		click(ident, R.id.image_view_head_right); // done
		// Done uploads before the activity finishes, so the test waits for the finish rather than
		// asserting at once.
		waitUntil("the upload", ident::isFinishing);
		Bitmap up = HttpUtil.downloadImage(UrlString.urlBase + WyApi.getIdent(10001));
		// The stored avatar must equal the saved mask pixel for pixel.
		assertTrue(up.sameAs(BitmapFactory.decodeFile(mask().getPath())));
		Bitmap ori = HttpUtil.downloadImage(UrlString.urlBase + WyApi.getIdent(10001, "_ori"));
		// The source is 300 x 200, so equal sides can only come from cropping.
		assertEquals(ori.getWidth(), ori.getHeight()); // the picture's centre square
	}

	@Test
	public void cameraInRegistrationHandsBack() throws Exception {
		final IdentActivity ident = guestIdent();
		Bitmap nophoto = preview(ident);
		ShadowActivity.IntentForResult camera = choose(ident, R.id.btn_camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePng(ident.getContentResolver().openOutputStream(out), 240, 320); // the camera takes it
		// No data intent: a camera given EXTRA_OUTPUT reports only RESULT_OK, and the app reads
		// the file it named.
		shadowOf(ident).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Bitmap blurred = waitPreview(ident, nophoto);

		click(ident, R.id.img_lj_04); // 冰冻
		waitPreview(ident, blurred);
		click(ident, R.id.image_view_head_right);
		// Checked right away with no wait: in registration, done hands the pictures back rather
		// than uploading them.
		assertTrue(ident.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ident).getResultCode());
		// What CompleteInfoActivity then shows and registers: the filtered and the original picture.
		assertTrue(ImageCacheApi.getBitmapFromFile(FileManager.getMaskIndentName()).sameAs(
				BitmapFactory.decodeFile(mask().getPath())));
		// The original from a 240 x 320 shot must also come out as a square crop.
		Bitmap org = ImageCacheApi.getBitmapFromFile(FileManager.getExtraIndent());
		assertEquals(org.getWidth(), org.getHeight());
	}

	@Test
	public void featherKeepsTheFeatheredPicture() throws Exception {
		final IdentActivity ident = guestIdent();
		Bitmap nophoto = preview(ident);
		ShadowActivity.IntentForResult gallery = choose(ident, R.id.btn_album);
		File png = writePng(new File(Environment.getExternalStorageDirectory(), "DCIM/f.png"), 200, 200);
		shadowOf(ident).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		Bitmap blurred = waitPreview(ident, nophoto);
		click(ident, R.id.img_lj_02); // 羽化: the corners fade to white
		waitPreview(ident, blurred);
		Bitmap m = BitmapFactory.decodeFile(mask().getPath());
		// Point (1,1) lies in the red half of the source, where blue is 30 and green 41. Blue and
		// green above 170 there mean the corner faded toward white. Point (w/4, h/2) stays red,
		// with blue under 120.
		int corner = m.getPixel(1, 1), inside = m.getPixel(m.getWidth() / 4, m.getHeight() / 2);
		assertTrue(Color.blue(corner) > 170 && Color.green(corner) > 170);
		assertTrue(Color.blue(inside) < 120);
	}

	@Test
	public void galleryRejectsWhatIsNoPicture() throws Exception {
		IdentActivity ident = guestIdent();
		ShadowActivity.IntentForResult gallery = choose(ident, R.id.btn_album);
		File txt = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		// An empty file: nothing in it decodes as an image.
		new FileOutputStream(txt).close();
		shadowOf(ident).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(txt)));
		assertEquals("不支持选择的文件类型", tip());
		// The filter row never appeared, so no picture was taken in.
		assertEquals(View.GONE, ident.findViewById(R.id.linear_filter).getVisibility());
	}

	@Test
	public void doneWithoutAPicture() throws Exception {
		IdentActivity ident = guestIdent(); // registration: a picture is needed
		click(ident, R.id.image_view_head_right);
		assertEquals("请先选择照片", tip());
		assertFalse(ident.isFinishing());

		USpaceActivity space = ProfileTest.mySpace(10002).get(); // logged in: nothing changed, nothing uploaded
		space.findViewById(R.id.img_ident).performClick();
		final IdentActivity mine = follow(space, IdentActivity.class);
		waitUntil("my avatar", () -> preview(mine) != null);
		click(mine, R.id.image_view_head_right);
		assertTrue(mine.isFinishing());
		// Nothing changed, so done cancels; downloadImage giving null means the backend holds no
		// avatar for user 10002.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(mine).getResultCode());
		assertNull(HttpUtil.downloadImage(UrlString.urlBase + WyApi.getIdent(10002)));
	}

	@Test
	public void cameraNeedsRoomOnTheCard() {
		IdentActivity ident = guestIdent();
		// 1000 blocks of 4096 bytes is about 4 MB, under the 10 MB the app asks for, so no camera
		// is started.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 1000, 1000);
		assertNull(choose(ident, R.id.btn_camera));
		assertEquals("存储卡空间不足", tip());
		// Checked after the space case: with the card removed the tip changes, so a missing card
		// is reported apart from a full one.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(choose(ident, R.id.btn_camera));
		assertEquals("没有存储卡", tip());
	}
}
