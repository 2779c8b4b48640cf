/*
 * Shows tyre search results and lets rows be dragged into the basket. onCreate builds the request
 * URL from the "page" and "query" extras plus the stored login, and starts a DownloadTask if a
 * network is connected. The task fetches the body with downloadUrl and readIt off the UI thread,
 * then postResults and list turn it into a ResultsAdapter on the UI thread. The adapter is kept in
 * the list field, which the drag listener reads, and the menu is kept in myMenu, which the drop
 * handler uses to retitle the basket entry. Every failure ends in error(), which shows a dialog on
 * the UI thread.
 */
package com.zalnodex.tyres;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResultsActivity extends SherlockActivity {

	/**
	 * Stays null until a download has been parsed by list(); the drag listener looks up rows
	 * through it.
	 */
	ListAdapter list;
	/**
	 * Captured when the menu is built so onUp can retitle the basket entry after a drop.
	 */
	Menu myMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Sherlock___Theme_DarkActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_results);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Only download when there is a network connection
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {
			// Takes the form website + page + "?" + search query + "&" + login query, so the
			// search pairs and the username/password pairs share one query string.
			String url = TyreSearchActivity.website + getIntent().getStringExtra("page") + "?" + getIntent().getStringExtra("query") + "&" + TyreSearchActivity.loginquery(this);
			ListView listview = (ListView) findViewById(R.id.list_results);
			// The listener is attached before the download starts; the adapter it reads is only
			// set later, in list().
			registerTouchDrag(listview);
			new DownloadTask().execute(url);
		} else
			error("Not Connected");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		myMenu = menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_results, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_settings: {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.menu_basket: {
			Intent intent = new Intent(this, BasketActivity.class);
			startActivity(intent);
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private void registerTouchDrag(ListView listview) {
		View.OnTouchListener listener = new DragDropBase(this) {
			// Holds the row picked up in getSourceInfo until onUp or onCancel clears it.
			Item dragitem = null;
			@Override
			public View getSourceInfo(View v, MotionEvent me) {
				View itemview = null;
				ListView lv = (ListView) v;
				// pointToPosition gives an adapter position, but getChildAt indexes visible
				// children only, so the first visible position is subtracted; position 12 with
				// position 10 at the top gives child 2.
				int idx = lv.pointToPosition((int) me.getX(), (int) me.getY());
				if (-1 != idx) {
					itemview = lv.getChildAt(idx - lv.getFirstVisiblePosition());
					this.dragitem = (Item) list.getItem(idx);					
					// Section headers carry ids of -1 or below, so returning a null view turns
					// down a drag that starts on a header.
					if (dragitem.getID() <= 0) {
						itemview = null;
					}
				}
				return itemview;
			}

			/**
			 * To drag is to add to basket so instead of dropping on the image
			 * we drop on the basket in the menu
			 */
			@Override
			public boolean onUp(View v, MotionEvent me) {
				// The base class decides whether the drag finished; only then is the drop point
				// tested against the basket.
				boolean result = super.onUp(v, me);

				// We need to catch the drop on the basket
				if(result && dragitem!=null) {
					// Raw screen coordinates are used because the basket menu view lives in the
					// action bar, outside the list's own coordinates.
					if(contains(findViewById(R.id.menu_basket), (int)me.getRawX(), (int)me.getRawY())) {
						BasketActivity.basket().add(dragitem, 1);
						// The title is reset from the basket's text form so the action bar shows
						// the new contents.
						myMenu.findItem(R.id.menu_basket).setTitle(BasketActivity.basket().toString());
					}
				}			
				// Cleared after every release so the next gesture starts with no picked item.
				dragitem=null;
				return result;
			}

			@Override
			public boolean onCancel(View v, MotionEvent me) {
				dragitem=null;
				return super.onCancel(v, me);
			}

		};
		listview.setOnTouchListener(listener);
	}

	/**
	 * Prints the trace into an in-memory buffer and returns it as text.
	 */
	protected String getStackTrace(Exception e) {
		OutputStream os = new ByteArrayOutputStream();
		e.printStackTrace(new PrintStream(os));
		return os.toString();
	}

	/**
	 * Returns the body only for HTTP 200. Any other status returns null, which postResults reports
	 * as "download failed". An exception shows its own dialog and also returns null.
	 */
	private String downloadUrl(String myurl) {
		InputStream is = null;
		boolean finished = false;
		String result = null;
		try {
			URL url = new URL(myurl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.connect();
			int response;
			try {
				response = conn.getResponseCode();
			} catch (EOFException eofe) {
				// Retry once on an EOFException
				response = conn.getResponseCode();
			}
			if (response == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				// Set before reading so the finally block still closes the stream if readIt
				// throws.
				finished = true;
				result = readIt(is, conn.getContentLength());
			}
		} catch (IOException ioe) {
			error("Exception: " + ioe.toString());
		} catch (Exception ex) {
			error("Exception: " + ex.toString());
		} finally {
			if (finished)
				try {
					is.close();
				} catch (Exception ex) {
				}
		}
		return result;
	}

	// Reads an InputStream and converts it to a String using exact size
	public String readIt(InputStream stream, int len) throws IOException,
			UnsupportedEncodingException {
		Reader reader = new InputStreamReader(stream, "UTF-8");
		// The content length only sizes the buffer: an unknown length (-1) or 0 falls back to
		// 1024, and reading still runs to end of stream either way.
		StringWriter writer = new StringWriter(len > 0 ? len : 1024);
		int c;
		while ((c = reader.read()) >= 0) {
			writer.write(c);
		}
		return writer.toString();
	}

	private class DownloadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... url) {
			// Runs on a worker thread; only the first argument is used.
			return downloadUrl(url[0]);
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread, so postResults can touch the list view
			// directly.
			postResults(result);
		}
	}

	/**
	 * Post the data to the list
	 * 
	 * @param result
	 */
	private void postResults(String result) {
		// Display it
		if (result != null) {
			ListView listview = (ListView) findViewById(R.id.list_results);
			list(listview, result);
		} else
			error("download failed");
	}

	/**
	 * Show the results in a list
	 * 
	 * @param listview
	 * @param results
	 *            the downloaded results
	 */
	public void list(ListView listview, String results) {
		try {
			// The constructor throws on a line it cannot parse; that lands in the catch below. An
			// empty body gives zero rows and the "No matches found" dialog.
			list = new ResultsAdapter(results);
			listview.setAdapter(list);
			if (list.isEmpty())
				error("No matches found");

		} catch (Exception x) {
			error("exception: " + x.getMessage());
		}
	}

	/**
	 * Show a pop-up message
	 * 
	 * @param title
	 * @param msg
	 */
	public void messagebox(String title, String msg) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setTitle(title);
		dlgAlert.setMessage(msg);
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}

	/**
	 * Show an error message (may be called from the download thread)
	 * 
	 * @param s
	 *            The error message
	 */
	public void error(final String s) {
		// Posting to the UI thread lets this be called from doInBackground as well as from UI
		// code.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				messagebox("Error", s);
			}
		});
	}

	
}
