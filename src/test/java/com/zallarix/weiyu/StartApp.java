/*
 * Runs the app from its launcher entry under Robolectric. It follows the splash screen to
 * MainActivity and waits for the listen feed to fill. It then lays out the window, prints each
 * data row's visible texts and writes the drawn screen to a PNG.
 */
package com.zallarix.weiyu;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start command (README: mvn test -Dtest=StartApp): launches the manifest's launcher as Android
 * does, prints what the main screen lists and saves a picture of it to target/main-screen.png.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The activity is looked up through the package manager from the manifest's MAIN/LAUNCHER
		// filter, as a home screen would.
		ResolveInfo info = pm.resolveActivity(launcher, 0);
		System.out.println("launcher: " + info.activityInfo.name);
		SplashActivity splash = launch(SplashActivity.class, launcher);
		// Advances main-looper time so work the splash posts with a delay runs before its next
		// started activity is read.
		advance(2000);
		MainActivity main = follow(splash, MainActivity.class);
		final ListView list = (ListView) main.findViewById(R.id.list_view_listen);
		// The count includes any header and footer rows, so more than two rows leaves room for
		// data rows.
		waitUntil("the listen feed", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		advance(1000);
		View root = main.getWindow().getDecorView();
		// 720 × 1280 pixels is the 360 × 640 dp configuration at xhdpi's scale of 2.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		System.out.println("MainActivity lists (听听):");
		// Headers and footers are skipped, and each row is inflated afresh with a null
		// convertView.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++)
			System.out.println("  " + texts(list.getAdapter().getView(i, null, list)));
		Bitmap bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("main screen saved to " + png.getAbsolutePath());
	}
}
