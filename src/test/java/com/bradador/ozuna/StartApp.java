/*
 * Renders each launcher screen to an image, one after another, for a person to look at; nothing is
 * asserted. Every screen gets its own Host with both services bound before the activity is built.
 * The loop then waits for rows, draws the whole window and prints what the list holds before the
 * host is stopped.
 */
package com.bradador.ozuna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The app's start in Robolectric, the host here: launches each launcher screen, lets its list
  * load from the stand-in server (stubs/StreamServer.java, which must be running), writes
  * target/screens/NAME.png and prints the rows it shows.  Not part of the test run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		new File("target/screens").mkdirs();
		for (ResolveInfo screen : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			// Each screen starts with a new Host, so bound services are not carried from one
			// screen to the next.
			Broadcasts.forgetReceivers();
			Host host = new Host(app);
			host.bind(AudioService.class, new Intent(AudioService.ACTION_START, null, app, AudioService.class));
			host.bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(screen.activityInfo.name);
			Activity activity = Robolectric.buildActivity(screenClass).setup().get();
			RecyclerView rows = activity.findViewById(R.id.recycler);
			// Unlike the test base, which waits for every expected row, this waits up to 500
			// rounds of 10 ms for at least one row. One more pump follows before drawing.
			for (int i = 0; i < 500 && (rows.getAdapter() == null || rows.getAdapter().getItemCount() == 0); i++) {
				host.pump();
				Thread.sleep(10);
			}
			host.pump();
			String name = screenClass.getSimpleName();
			View root = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size; createBitmap throws if either side
			// is zero. Native graphics mode is what makes the drawing yield real pixels.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println(name + ": " + activity.getTitle());
			AudioListAdapter adapter = (AudioListAdapter) rows.getAdapter();
			// The adapter is null if the list never loaded, in which case only the title line is
			// printed.
			for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
				AudioItem item = (AudioItem) adapter.getItem(i);
				System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description);
			}
			host.stop();
		}
	}
}
