package it.ralderia.venditegiudiziarie;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * One auction's page, loaded from the server by auction_id. The button saves its PDF notice on
 * external storage and hands the file to PDFActivity.
 */
public class AuctionActivity extends ActionBarActivity {

	String auction_id;
	/**
	 * The auction's nine strings in ListActivity's slot order, then the URL of its PDF notice.
	 */
	String[] jlist;
	
	TextView txtAuction;
	Button btnPdf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auction);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ba2f2f")));
		
		auction_id = getIntent().getExtras().getString("auction_id");
		txtAuction = (TextView) findViewById(R.id.txtAuction);
		// The button stays disabled until the auction, and so its notice URL, has loaded.
		btnPdf = (Button) findViewById(R.id.btnPdf);
		btnPdf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AsyncDownloadPDF().execute(jlist[9]);
			}
		});
		
		new AsyncLoadAuction().execute("http://www.auction-listings.example/app/auction.php?id=" + auction_id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	 menu.add(0, 0, 1, "Info");
	 return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		    NavUtils.navigateUpFromSameTask(this);
		    return true;
		default:
			Intent intInfo = new Intent(this, InfoActivity.class);
	    	startActivityForResult(intInfo,0);
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Sends a GET and returns the reply's body. Any status but 200 closes the connection and throws.
	 */
	private static HttpEntity download(String uri) throws IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response = httpclient.execute(new HttpGet(uri));
		StatusLine statusLine = response.getStatusLine();
		if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
			response.getEntity().getContent().close();
			throw new IOException(statusLine.getReasonPhrase());
		}
		return response.getEntity();
	}
	
	/**
	 * Loads the auction and shows it. A failed request leaves the page empty.
	 */
	private class AsyncLoadAuction extends AsyncTask<String, String, String[]> {

		@Override
		protected String[] doInBackground(String... uri) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				download(uri[0]).writeTo(out);
				out.close();
				JSONArray json = new JSONArray(out.toString());
				String[] auction = new String[json.length()];
				for (int i = 0; i < auction.length; i++)
					auction[i] = json.getString(i);
				return auction;
			} catch (IOException e) {
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String[] auction) {
			if (auction == null)
				return;
			jlist = auction;
			txtAuction.setText(jlist[1] + " - " + jlist[2]
					+ "\nTipologia: " + jlist[3]
					+ "\nRegistro Generale: " + jlist[4] + "    Lotto: " + jlist[5]
					+ "\nPrezzo base: € " + jlist[6] + "    Pubblicata il: " + jlist[7]);
			btnPdf.setEnabled(true);
		}
	}
	
	/**
	 * Saves the notice as venditegiudiziarie/<auction_id>.pdf on external storage, then opens it
	 * through PDFActivity. A failed download opens nothing.
	 */
	private class AsyncDownloadPDF extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... uri) {
			File folder = new File(Environment.getExternalStorageDirectory() + "/venditegiudiziarie/");
			folder.mkdirs();
			try {
				HttpEntity entity = download(uri[0]);
				OutputStream out = new FileOutputStream(new File(folder, auction_id + ".pdf"));
				entity.writeTo(out);
				out.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean saved) {
			if (saved) {
				Intent myIntent = new Intent(AuctionActivity.this, PDFActivity.class);
				myIntent.putExtra("url", auction_id + ".pdf");
				startActivityForResult(myIntent, 0);
			}
		}
	}
}
