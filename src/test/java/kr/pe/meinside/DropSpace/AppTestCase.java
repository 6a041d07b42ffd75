package kr.pe.meinside.DropSpace;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs each test on the app as Android starts it (DropSpaceApp, then its screens), with the
 * Dropbox stand-in's folder in a fresh temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected DropSpaceApp app;
	/** the stand-in Dropbox account's folder */
	protected File dropbox;
	/** the phone's external storage */
	protected File storage;

	@Before
	public void setUpApp() throws IOException {
		dropbox = tmp.newFolder("dropbox");
		System.setProperty("dropspace.dropbox.root", dropbox.getPath());
		app = (DropSpaceApp) RuntimeEnvironment.getApplication();
		// the session is static, so an earlier test's sign-in would still hold
		app.getSettings().deauthorize();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storage = Environment.getExternalStorageDirectory();
		// background work of AsyncTasks runs at once, on the calling thread
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	protected void login() {
		app.getSettings().saveKey("token");
		app.getSettings().checkAuthorization();
	}

	protected void grantStorage() {
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** presses a button of the dialog shown last */
	protected static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/** starts the launcher activity as the launcher does */
	protected ActivityController<MainActivity> launch(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	protected Intent launcherIntent() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	protected static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}
}
