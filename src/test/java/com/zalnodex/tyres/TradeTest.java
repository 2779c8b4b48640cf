/*
 * Runs the screens that call the trade server against TradeServer, started for each test on a free
 * loopback port and reached as the JVM's HTTP proxy. The app's network work finishes off the test
 * thread, so await polls a condition for up to ten seconds, sleeping and running the main looper
 * each round. Results screens are built straight from page and query extras. shown and drag read
 * and work the lists as a user would, and each test starts with an empty basket and a login that
 * matches the server's account.
 */
package com.zalnodex.tyres;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import trade.TradeServer;

// the jobs that need the trade server, run against the stand-in in stubs/ through the JVM's proxy settings
@RunWith(RobolectricTestRunner.class)
public class TradeTest {
	TradeServer server;

	@Before
	public void startServer() throws Exception {
		BasketActivity.basket().clear();
		// The account given here matches the login at the end of this method, and the catalogue
		// path is relative to the working directory.
		server = new TradeServer(Paths.get("stubs/trade/catalogue.tsv"), "dealer", "s3cret");
		System.setProperty("http.proxyHost", "127.0.0.1");
		// start(0) binds a free port and returns it, so the proxy port is known only after the
		// server starts.
		System.setProperty("http.proxyPort", Integer.toString(server.start(0)));
		ScreensTest.login("dealer", "s3cret");
	}

	@After
	public void stopServer() {
		// Clearing the proxy keeps later tests in the same JVM from trying a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// After ten seconds the loop just returns, and the assertion that follows reports the
		// failure. Idling the looper lets results posted to the main thread reach the views.
		for( long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Waits for a dialog other than previous, so passing the last dialog waits for a new one and
	 * passing null waits for any.
	 */
	static AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static ResultsActivity results(String page, String query) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class);
		intent.putExtra("page", page).putExtra("query", query);
		return Robolectric.buildActivity(ResultsActivity.class, intent).setup().get();
	}

	static ListView rows(Activity activity, int id) throws InterruptedException {
		ListView list = (ListView) activity.findViewById(id);
		// Rows appear only once the download has filled the adapter, so the list having a child
		// marks the end of loading.
		await(() -> list.getChildCount() > 0);
		return list;
	}

	// what the list shows: section headers in brackets, items as text and price
	static String shown(ListView list) {
		// Goes over the adapter's count, not just the visible children, creating each row afresh
		// with a null convertView. A plain TextView row is a section header, and a group row holds
		// text and price.
		StringBuilder result = new StringBuilder();
		for( int i = 0; i < list.getAdapter().getCount(); ++i ) {
			View row = list.getAdapter().getView(i, null, list);
			if( row instanceof TextView )
				result.append("[" + ((TextView) row).getText() + "]\n");
			else
				result.append(((TextView) ((ViewGroup) row).getChildAt(0)).getText() + " "
					+ ((TextView) ((ViewGroup) row).getChildAt(1)).getText() + "\n");
		}
		return result.toString();
	}

	// drags the list's row from a point at the given fraction of its width and drops it on the target
	static void drag(Activity activity, ListView list, int row, float across, View target) {
		View from = list.getChildAt(row);
		int[] a = new int[2], b = new int[2];
		from.getLocationOnScreen(a);
		target.getLocationOnScreen(b);
		// The press starts at the given fraction of the row's width, at its vertical middle. For a
		// row 400 wide, 0.25 starts 100 pixels in from its left edge.
		float x = a[0] + from.getWidth() * across, y = a[1] + from.getHeight() / 2f;
		float tx = b[0] + target.getWidth() / 2f, ty = b[1] + target.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down on the row, move to the target's centre, up there; the looper then runs so the drop
		// is handled.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, tx, ty, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, tx, ty, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tyreSearchListsSectionsAndPrices() throws Exception {
		TyreSearchActivity search = ScreensTest.start(TyreSearchActivity.class);
		ScreensTest.type(search, R.id.input_tread, "120");
		ScreensTest.type(search, R.id.input_profile, "70");
		// No section is typed, so both the ZR and R rows match.
		ScreensTest.type(search, R.id.input_diameter, "17");
		ScreensTest.click(search, -1);
		Intent next = ScreensTest.next(search);
		ResultsActivity activity = results(next.getStringExtra("page"), next.getStringExtra("query"));
		assertEquals("[Road Tyres]\n"
			+ "Michelin Pilot Road 4\n\t120/70 ZR17 58W front £89.50\n"
			+ "Pirelli Angel GT\n\t120/70 ZR17 58W front £94.20\n"
			+ "Pirelli Diablo Rosso IV\n\t120/70 ZR17 58W front CALL\n"
			+ "[Adventure Tyres]\n"
			+ "Metzeler Karoo 3\n\t120/70 R17 58R front £84.00\n",
			shown(rows(activity, R.id.list_results)));
	}

	@Test
	public void searchErrorsShowInADialog() throws Exception {
		// The wrong password gives "download failed", a bike with no rows gives "No matches
		// found", and no network gives "Not Connected". Each step waits for a dialog newer than
		// the last.
		ScreensTest.login("dealer", "wrong");
		results(TyreSearchActivity.tyreSearchUrl, "name=120");
		AlertDialog dialog = awaitDialog(null);
		assertEquals("download failed", shadowOf(dialog).getMessage());

		ScreensTest.login("dealer", "s3cret");
		results(PadSearchActivity.searchUrl, "name=SBS%20PAD&bike=Vespa");
		dialog = awaitDialog(dialog);
		assertEquals("No matches found", shadowOf(dialog).getMessage());

		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
			.setActiveNetworkInfo(null);
		results(PadSearchActivity.searchUrl, "name=SBS%20PAD");
		dialog = awaitDialog(dialog);
		assertEquals("Not Connected", shadowOf(dialog).getMessage());
	}

	@Test
	public void draggingAResultOntoTheBasketAddsOne() throws Exception {
		ResultsActivity activity = results(TyreSearchActivity.tyreSearchUrl, "name=120&name=70&name=17");
		ListView list = rows(activity, R.id.list_results);
		View basket = activity.findViewById(R.id.menu_basket);
		// Row 0 is the "Road Tyres" header, and row 1 dragged from three quarters across adds
		// nothing (checked below). Only row 1 dragged from a quarter across adds one of id 101 at
		// £89.50.
		drag(activity, list, 0, 0.25f, basket);
		drag(activity, list, 1, 0.75f, basket);
		assertEquals(0, BasketActivity.basket().itemcount());
		drag(activity, list, 1, 0.25f, basket);
		assertEquals("1 @ £89.50", ((TextView) basket).getText().toString());
		assertEquals(101, BasketActivity.basket().items.first().getID());
	}

	@Test
	public void draggingABasketRowOntoTheTrashRemovesOne() throws Exception {
		BasketActivity.basket().add(new Item("201\t18.40\tSBS PAD 674HF"), 2);
		BasketActivity activity = ScreensTest.start(BasketActivity.class);
		ListView list = rows(activity, R.id.list_basket);
		// Dropping on the trash takes one of the two, and with one left the row shows the unit
		// price with no count.
		drag(activity, list, 0, 0.25f, activity.findViewById(R.id.menu_trash));
		assertEquals(1, BasketActivity.basket().itemcount());
		assertEquals("SBS PAD 674HF £18.40\n", shown(list));
	}

	@Test
	public void buyPlacesTheOrder() throws Exception {
		BasketActivity.basket().add(new Item("101\t89.50\tMichelin Pilot Road 4"), 2);
		BasketActivity activity = ScreensTest.start(BasketActivity.class);
		shadowOf(activity).clickMenuItem(R.id.menu_buy);
		AlertDialog dialog = awaitDialog(null);
		assertEquals("Tyre Buyer Order Placed", shadowOf(dialog).getTitle());
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification shows the quantity and total: 2 × 89.50 = 179.00.
		assertEquals("2 @ £179.00 ex VAT & carriage", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
		assertEquals(0, BasketActivity.basket().itemcount());

		// The basket is now empty, so the second buy gets a dialog titled with the status 400.
		shadowOf(activity).clickMenuItem(R.id.menu_buy);
		dialog = awaitDialog(dialog);
		assertEquals("400", shadowOf(dialog).getTitle());
	}
}
