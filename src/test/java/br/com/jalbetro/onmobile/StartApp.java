package br.com.jalbetro.onmobile;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program as a device does: the application class of the manifest, then its
 * MAIN/LAUNCHER activity and each screen that one opens in turn. Prints what the last screen shows
 * and draws it to target/start.png. Not a test of the suite (surefire's default includes skip it):
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("application: " + app.getClass().getName());
		Activity shown = null;
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (next != null) {
			System.out.println("started: " + next.getComponent().getClassName());
			Activity activity = Fixture.launch(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).get();
			if (!activity.isFinishing())
				shown = activity;
			next = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull("no screen stayed open", shown);
		System.out.println("screen: " + shown.getClass().getName() + " \"" + shown.getTitle() + "\"");
		View root = shown.getWindow().getDecorView();
		print(root, "  ");

		File png = new File("target/start.png");
		try {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("picture: " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
		} catch (Throwable e) {
			System.out.println("picture: none, " + e);
		}
	}

	/**
	 * The shown views that carry something to read or press: texts, fields and buttons.
	 */
	private static void print(View view, String indent) {
		if (!view.isShown())
			return;
		if (view instanceof TextView) {
			TextView t = (TextView) view;
			String kind = view instanceof EditText ? "field" : view instanceof CompoundButton ? "check"
					: view instanceof Button ? "button" : "text";
			String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
			String hint = t.getHint() == null ? "" : " (hint \"" + t.getHint() + "\")";
			if (t.length() > 0 || t.getHint() != null || !kind.equals("text"))
				System.out.println(indent + kind + id + ": \"" + t.getText() + "\"" + hint);
		} else if (view.isClickable() && view.getId() != View.NO_ID) {
			System.out.println(indent + "button #" + view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
