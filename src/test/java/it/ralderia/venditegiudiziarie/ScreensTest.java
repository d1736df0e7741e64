/*
 * Drives the app's screens under Robolectric, using SearchTest's helpers to open screens, wait on
 * the main looper and take the next started intent. The tests follow the menu to the info screen,
 * a result row to the auction page, and the page's button to a saved notice and a viewer for it,
 * then check failed requests and Up on each screen.
 */
package it.ralderia.venditegiudiziarie;

import static it.ralderia.venditegiudiziarie.SearchTest.await;
import static it.ralderia.venditegiudiziarie.SearchTest.open;
import static it.ralderia.venditegiudiziarie.SearchTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NavUtils;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The info screen, an auction's page with its PDF notice, and Up on every screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** Waits until the background tasks queued so far have ended and posted back. */
	static void settle() throws InterruptedException {
		// The serial executor runs tasks one at a time in order, so a runnable queued here counts
		// down only after every earlier task has finished its background work.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// By then each finished task has posted its onPostExecute to the main looper, so idling
		// the looper delivers the results before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void infoInTheMenuOpensTheInfoScreen() throws InterruptedException {
		MainActivity main = SearchTest.launch();
		shadowOf(main).clickMenuItem(0);
		InfoActivity info = open(InfoActivity.class, started(main, InfoActivity.class));
		String text = ((TextView) info.findViewById(R.id.txtInfo)).getText().toString();
		assertTrue(text.contains("Tribunale di Lucera") && text.contains("Tribunale di Foggia"));
	}

	@Test
	public void tappedResultOpensTheAuctionPage() throws InterruptedException {
		ListActivity list = open(ListActivity.class, SearchTest.search(SearchTest.launch()));
		((TableLayout) list.findViewById(R.id.main_table)).getChildAt(0).performClick();
		Intent auction = started(list, AuctionActivity.class);
		assertEquals("1", auction.getStringExtra("auction_id"));
		TextView text = (TextView) open(AuctionActivity.class, auction).findViewById(R.id.txtAuction);
		// The text stays empty until AsyncLoadAuction's onPostExecute fills it from the reply.
		await(() -> text.length() > 0);
		assertEquals("Via Roma 12 - Lucera\nTipologia: Appartamento\nRegistro Generale: 45/2019    Lotto: 1"
				+ "\nPrezzo base: € 85.000    Pubblicata il: 15/11/2026", text.getText().toString());
	}

	@Test
	public void pdfButtonSavesTheNoticeAndHandsItToAViewer() throws Exception {
		AuctionActivity page = open(AuctionActivity.class, new Intent().putExtra("auction_id", "2"));
		Button button = (Button) page.findViewById(R.id.btnPdf);
		// The button is enabled only once the auction, with its notice URL in slot 9, has loaded.
		await(button::isEnabled);
		button.performClick();
		Intent pdf = started(page, PDFActivity.class);
		assertEquals("2.pdf", pdf.getStringExtra("url"));
		File saved = new File(Environment.getExternalStorageDirectory(), "venditegiudiziarie/2.pdf");
		// ISO-8859-1 maps each byte to one char, so the file's first bytes can be compared with
		// the PDF header as text.
		assertTrue(new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1").startsWith("%PDF-"));

		Intent view = shadowOf(open(PDFActivity.class, pdf)).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(saved), view.getData());

		// With activity checking on, starting an intent that no installed activity resolves
		// throws, so the second PDFActivity finds no viewer and is expected to show the toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		open(PDFActivity.class, pdf);
		assertEquals("Nessuna applicazione trovata per aprire il PDF", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedRequestsOpenNothing() throws InterruptedException {
		AuctionActivity unknown = open(AuctionActivity.class, new Intent().putExtra("auction_id", "99"));
		// Nothing visible changes on failure, so the test drains the task queue instead of polling
		// a view.
		settle();
		assertEquals(0, ((TextView) unknown.findViewById(R.id.txtAuction)).length());
		assertFalse(unknown.findViewById(R.id.btnPdf).isEnabled());

		AuctionActivity page = open(AuctionActivity.class, new Intent().putExtra("auction_id", "3"));
		Button button = (Button) page.findViewById(R.id.btnPdf);
		await(button::isEnabled);
		// Pointing slot 9 at a notice the server does not deliver makes AsyncDownloadPDF return
		// false, so no screen starts.
		page.jlist[9] = "http://www.auction-listings.example/pdf/99.pdf";
		button.performClick();
		settle();
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void upOnEveryScreenLeadsToTheSearchForm() {
		// One intent carries the extras that every screen reads, and each screen gets its own
		// copy. A size of 0 keeps ListActivity's table empty.
		Intent extras = new Intent().putExtra("size", 0).putExtra("auction_id", "1").putExtra("url", "1.pdf");
		for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, ListActivity.class,
				InfoActivity.class, AuctionActivity.class, PDFActivity.class)) {
			Activity activity = open(screen, new Intent(extras));
			assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(activity));
			shadowOf(activity).clickMenuItem(android.R.id.home);
		}
	}
}
