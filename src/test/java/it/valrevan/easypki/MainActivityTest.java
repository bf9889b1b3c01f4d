/*
 * Checks that the launcher grid shows one cell per PKI, each with the CA's common name and the PKI
 * icon. The two PKIs are written through a separate PkiDatabase, which is closed before the
 * activity opens its own.
 */
package it.valrevan.easypki;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import it.valrevan.free.easypki.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherShowsEveryPki() throws Exception {
		PkiDatabase db = new PkiDatabase(RuntimeEnvironment.getApplication());
		db.open();
		PkiDatabaseTest.createPki(db, "First CA");
		PkiDatabaseTest.createPki(db, "Second CA");
		db.close();

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		GridView grid = (GridView) controller.get().findViewById(R.id.grid);
		// Measuring and laying out the grid makes it create its child views; before any layout it
		// has no children to inspect.
		grid.measure(0, 0);
		grid.layout(0, 0, 480, 800);
		assertEquals(2, grid.getChildCount());
		for (int i = 0; i < 2; i++) {
			TextView label = (TextView) grid.getChildAt(i).findViewById(R.id.text);
			assertEquals(i == 0 ? "First CA" : "Second CA", label.getText().toString());
			ImageView icon = (ImageView) grid.getChildAt(i).findViewById(R.id.image);
			// The icon must be created from the ic_pki drawable resource.
			assertEquals(R.drawable.ic_pki, shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		// destroy() runs onDestroy, which closes the activity's database.
		controller.destroy();
	}
}
