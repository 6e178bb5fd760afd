package net.obmetra.balance;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.obmetra.balance.activity.AndroidBalanceActivity_;
import net.obmetra.balance.standin.ShadowStandInSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher, not a test: `mvn -q test -Dtest=Start` starts the main screen with the stand-in
 * sensor paired, prints the screen's texts and saves a screenshot as target/main-screen.png.
 */
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		ShadowStandInSocket.pair("00:11:22:33:44:55");
		AndroidBalanceActivity_ activity = Robolectric.buildActivity(AndroidBalanceActivity_.class).setup().get();
		// Runs the main-thread tasks queued during start-up before any text or toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("Main screen of " + activity.getString(R.string.app_name) + ":");
		print(root);
		System.out.println("ValveData folder made: " + new File(activity.getExternalFilesDir(null), "ValveData").isDirectory());
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		// The window gets exact 480×800 specs, and layout() uses the same box, so the views' sizes
		// match the bitmap drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap screenshot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screenshot));
		// The path is relative to the working directory, and the target folder must already exist
		// or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/main-screen.png");
	}

	/**
	 * A view that is not VISIBLE is skipped together with its whole subtree, and empty text views
	 * print nothing.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + ((TextView) view).getText() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
