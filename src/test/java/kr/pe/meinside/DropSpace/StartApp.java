/*
 * Boots the app under Robolectric the way a launcher tap would, then prints a text sketch of the
 * main screen. The sketch holds the app label and activity class, the action bar title, and each
 * visible check box and button in layout order. If the main activity started another screen at
 * once, it also prints that screen's name.
 */
package kr.pe.meinside.DropSpace;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as Android would (DropSpaceApp, then the launcher activity the
 * manifest names) and prints what the main screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		android.content.Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs create, start, post-create, resume and visible in turn, so the layout is
		// attached and the start-up redirect has fired before anything is printed.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		System.out.println("== " + app.getApplicationInfo().loadLabel(app.getPackageManager())
				+ " (" + main.getClass().getSimpleName() + ") ==");
		System.out.println("title: " + main.getSupportActionBar().getTitle());
		print(main.getWindow().getDecorView().findViewById(android.R.id.content));
		Intent next = shadowOf(main).getNextStartedActivity();
		if (next != null) {
			System.out.println("opens: " + next.getComponent().getShortClassName() + " (no stored token: login first)");
		}
	}

	/**
	 * Walks the view tree depth first. A hidden or gone view is skipped with all its children.
	 * Views that are neither check boxes, buttons nor groups, such as plain text or images, print
	 * nothing.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		// CheckBox is a subclass of Button, so it must be tested first or a check box would print
		// as a plain button without its state.
		if (view instanceof CheckBox) {
			CheckBox box = (CheckBox) view;
			System.out.println((box.isChecked() ? "[x] " : "[ ] ") + box.getText());
		} else if (view instanceof Button) {
			System.out.println("[" + ((Button) view).getText() + "]");
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
		}
	}
}
