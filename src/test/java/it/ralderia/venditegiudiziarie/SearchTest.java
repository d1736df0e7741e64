/*
 * Tests the search form and the results list under Robolectric, and holds helpers that ScreensTest
 * also uses. open runs an activity to resumed, so its onCreate starts the server requests. await
 * then pumps the main looper until the results arrive, and started takes the next intent a screen
 * launched. launch and search chain these to go from the launcher to the results intent, and ids
 * reads the auction ids out of that intent.
 */
package it.ralderia.venditegiudiziarie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.ActionBar;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The search form and the results list, against the stand-in server (stubs/server.py).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/** Runs the main looper in short steps until done holds, as the background tasks post back. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Checks once before sleeping, then polls up to 400 times every 25 ms, about 10 seconds,
		// idling the looper each round so that posted results run.
		boolean held = done.getAsBoolean();
		for (int i = 0; i < 400 && !held; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
			held = done.getAsBoolean();
		}
		// Fails the test if the condition never held in that time.
		assertTrue(held);
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup takes the activity through create, start and resume, so onCreate and any task it
		// starts have begun before this returns.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits for the screen that from starts, and checks that it is the given one. */
	static Intent started(Activity from, Class<? extends Activity> screen) throws InterruptedException {
		// A one-slot array lets the lambda below keep the intent it polled, since a lambda cannot
		// assign a local variable.
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each started screen is seen
		// only once.
		await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Starts the launcher as Android does and waits for the cities from the server. */
	static MainActivity launch() throws InterruptedException {
		// Robolectric builds this intent from the manifest's launcher entry, as the system would.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("it.ralderia.venditegiudiziarie");
		MainActivity main = open(MainActivity.class, launcher);
		// The screen is ready once the city spinner holds more than its first entry, Tutte le
		// città.
		await(() -> main.spnCitta.getCount() > 1);
		return main;
	}

	/** Presses Cerca and returns the intent that opens the results list. */
	static Intent search(MainActivity main) throws InterruptedException {
		main.findViewById(R.id.btnSearch).performClick();
		return started(main, ListActivity.class);
	}

	static String[] ids(Intent list) {
		String[] jlist = list.getStringArrayExtra("jlist");
		// The list intent flattens nine strings per auction into jlist, with the id in slot 0, so
		// a size of 3 reads ids at 0, 9 and 18. A missing size gives -1, and the allocation
		// throws.
		String[] ids = new String[list.getIntExtra("size", -1)];
		for (int i = 0; i < ids.length; i++)
			ids[i] = jlist[i * 9];
		return ids;
	}

	@Test
	public void launcherOpensWithFilledSpinners() throws InterruptedException {
		MainActivity main = launch();
		ActionBar bar = main.getSupportActionBar();
		// Up is shown when the DISPLAY_HOME_AS_UP bit is set among the bar's display options.
		assertNotEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		String[] cities = new String[main.spnCitta.getCount()];
		for (int i = 0; i < cities.length; i++)
			cities[i] = (String) main.spnCitta.getItemAtPosition(i);
		assertArrayEquals(new String[] { "Tutte le città", "Foggia", "Lucera", "Manfredonia", "San Severo" }, cities);
		assertEquals("Ultimo Anno", main.spnData.getItemAtPosition(5));
		assertEquals("Tribunale di Foggia", main.spnTribunale.getItemAtPosition(2));
		assertEquals(11, main.spnMinPrice.getCount());
		assertEquals("Senza Limiti", main.spnMaxPrice.getItemAtPosition(10));
	}

	@Test
	public void defaultsFindLuceraAuctionsOfTheLastYear() throws InterruptedException {
		assertArrayEquals(new String[] { "1", "3", "4" }, ids(search(launch())));
	}

	@Test
	public void chosenFiltersFindTheMatchingAuctions() throws InterruptedException {
		MainActivity main = launch();
		main.spnCitta.setSelection(1); // Foggia
		main.spnData.setSelection(3); // Ultimi 3 Mesi
		main.spnTribunale.setSelection(2); // Tribunale di Foggia
		main.spnMinPrice.setSelection(2); // 1000 €
		main.spnMaxPrice.setSelection(5); // 10.000 €
		assertArrayEquals(new String[] { "5" }, ids(search(main)));
	}

	@Test
	public void resultsListShowsOneRowPerAuctionWithItsPicture() throws InterruptedException {
		ListActivity list = open(ListActivity.class, search(launch()));
		TableLayout table = (TableLayout) list.findViewById(R.id.main_table);
		assertEquals(6, table.getChildCount()); // a row and a separator per auction
		// Rows and separators alternate, so child 2 is the second auction's row, tagged with its
		// id.
		TableRow row = (TableRow) table.getChildAt(2);
		assertEquals("3", row.getTag());
		LinearLayout texts = (LinearLayout) row.getChildAt(1);
		assertEquals("Via Napoli 7 - San Severo", ((TextView) texts.getChildAt(0)).getText().toString());
		assertEquals("Tipologia: Villa", ((TextView) texts.getChildAt(1)).getText().toString());
		assertEquals("Registro Generale: 8/2018    Lotto: 1", ((TextView) texts.getChildAt(2)).getText().toString());
		assertEquals("Prezzo base: € 220.000    Pubblicata il: 20/09/2026", ((TextView) texts.getChildAt(3)).getText().toString());
		ImageView picture = (ImageView) row.getChildAt(0);
		// The picture arrives from a background task after the row itself is built.
		await(() -> picture.getDrawable() != null);
		assertEquals(120, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		assertEquals(120, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void pictureThatIsNoImageLeavesTheRowWithoutOne() throws InterruptedException {
		// With invalid image data disallowed, Robolectric's BitmapFactory decodes bytes that are
		// not an image to null instead of to a placeholder.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		String[] jlist = { "1", "Via Roma 1", "Lucera", "Box", "1/2026", "1", "1.000", "01/12/2026",
				"http://www.auction-listings.example/pdf/1.pdf" };
		ListActivity list = open(ListActivity.class, new Intent().putExtra("size", 1).putExtra("jlist", jlist));
		// Drains the task queue, since a picture that fails to decode leaves nothing to poll for.
		ScreensTest.settle();
		TableRow row = (TableRow) ((TableLayout) list.findViewById(R.id.main_table)).getChildAt(0);
		assertNull(((BitmapDrawable) ((ImageView) row.getChildAt(0)).getDrawable()).getBitmap());
		assertTrue(ShadowLog.getLogsForTag("Error").isEmpty()); // no null bitmap was resized
	}

	@Test
	public void unreadableReplyOpensAnEmptyList() {
		// With a size of 0, the list must build no rows and never read the null array.
		Intent failed = new Intent().putExtra("size", 0).putExtra("jlist", (String[]) null);
		ListActivity list = open(ListActivity.class, failed);
		assertEquals(0, ((TableLayout) list.findViewById(R.id.main_table)).getChildCount());
	}
}
