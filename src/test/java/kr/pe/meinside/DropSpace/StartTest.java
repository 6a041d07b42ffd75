/*
 * Checks the two ways the main screen can start. With no saved token, the database file already
 * exists and MainActivity starts AuthActivity for a result. With a saved token, it starts nothing
 * and holds the btn_sync_now view.
 */
package kr.pe.meinside.DropSpace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import kr.pe.meinside.DropSpace.etc.Database;

import org.junit.Test;

public class StartTest extends AppTestCase {
	@Test
	public void startWithoutTokenCreatesDatabaseAndAsksForLogin() {
		assertTrue(new File(Database.DB_FILEPATH).exists());

		MainActivity main = launch(launcherIntent()).get();

		Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void startWithStoredTokenOpensMainScreenOnly() {
		app.getSettings().saveKey("token");

		MainActivity main = launch(launcherIntent()).get();

		assertNull(shadowOf(main).getNextStartedActivity());
		assertNotNull(main.findViewById(R.id.btn_sync_now));
	}
}
