/*
 * Builds a search form of five spinners, fills the city spinner from a web service after the
 * screen appears, and turns a search into a GET request whose reply goes to ListActivity. onCreate
 * starts AsyncLoadCities at once, and it appends the fetched names to the shared entries list
 * after a fixed placeholder, so position 0 stays "no city chosen". The search button URL-encodes
 * the chosen values, replaces placeholders with defaults and starts AsyncLoadSearch. That task
 * flattens the reply into nine strings per record, the layout ListActivity reads.
 */
package it.ralderia.venditegiudiziarie;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends ActionBarActivity {

	/**
	 * Position 0 of each spinner is a prompt or placeholder, and the search handler treats it as
	 * no choice.
	 */
	Spinner spnCitta;
	Spinner spnData;
	Spinner spnTribunale;
	Spinner spnMinPrice;
	Spinner spnMaxPrice;
	
	/**
	 * Backing list for the city spinner; the loader appends to it, so its first entry stays the
	 * all-cities placeholder.
	 */
	ArrayList<String> entries;
	ArrayAdapter<String> adapterCities;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ba2f2f")));
		
		spnCitta = (Spinner) findViewById(R.id.spnCitta);
		spnData = (Spinner) findViewById(R.id.spnData);
		spnTribunale = (Spinner) findViewById(R.id.spnTribunale);
		spnMinPrice = (Spinner) findViewById(R.id.spnMinPrice);
		spnMaxPrice = (Spinner) findViewById(R.id.spnMaxPrice);
		
		entries = new ArrayList<String>(Arrays.asList("Tutte le città"));
	    adapterCities = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, entries);	    
	    adapterCities.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spnCitta.setAdapter(adapterCities);
	    
	    //Avvia l'aggiornamento delle entries in background
	    new AsyncLoadCities().execute("http://www.auction-listings.example/app/cities.php");
	    
	    // Apart from position 0, which the handler replaces, a chosen period is sent as its label
	    // text.
	    String[] array_spinner2 = { "Seleziona il Periodo", "Ultima Settimana", "Ultimo Mese", "Ultimi 3 Mesi", "Ultimi 6 Mesi", "Ultimo Anno", };
	    ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array_spinner2);
	    adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spnData.setAdapter(adapter2);
	    
	    String[] array_spinner3 = { "Seleziona il Tribunale", "Tribunale di Lucera", "Tribunale di Foggia" };
	    ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array_spinner3);
	    // Specify the layout to use when the list of choices appears
	    adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spnTribunale.setAdapter(adapter3);
	    
	    // The price labels are never sent; the handler sends the selected position, so "2000 €"
	    // sends 3 and "Senza Limiti" sends 10.
	    String[] array_spinner4 = { "Seleziona Prezzo Minimo", "500 €", "1000 €", "2000 €", "5000 €", "10.000 €", "30.000 €", "50.000 €", "150.000 €", "300.000 €", "Senza Limiti" };
	    ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array_spinner4);
	    adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spnMinPrice.setAdapter(adapter4);
	    
	    String[] array_spinner5 = { "Seleziona Prezzo Massimo", "500 €", "1000 €", "2000 €", "5000 €", "10.000 €", "30.000 €", "50.000 €", "150.000 €", "300.000 €", "Senza Limiti" };
	    ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array_spinner5);
	    adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spnMaxPrice.setAdapter(adapter5);
	    
	    Button button = (Button) findViewById(R.id.btnSearch);        
	    button.setOnClickListener(new View.OnClickListener() {
		         @Override
		         public void onClick(View v) {
		        	
		        	 // Each value starts empty and keeps that value if encoding throws before it
		        	 // is set.
		        	 String c = "";
		        	 String d = "";
		        	 String t = "";
		        	 String minp = "";
		        	 String maxp = "";
		        	 try {
						// Labels are URL-encoded so spaces and accented letters such as the one in
						// "città" become escapes; a space becomes '+'.
						c = URLEncoder.encode((String)spnCitta.getSelectedItem(), "UTF-8");
						d = URLEncoder.encode((String)spnData.getSelectedItem(), "UTF-8");
						t = URLEncoder.encode((String)spnTribunale.getSelectedItem(), "UTF-8");
						
						// ArrayAdapter item ids equal positions, so id 0 is the placeholder: no
						// city sends ALL, no court sends the first court, and no period sends the
						// last year.
						if (spnCitta.getSelectedItemId() == 0)
							c = "ALL";
						if (spnTribunale.getSelectedItemId() == 0)
							t = URLEncoder.encode("Tribunale di Lucera", "UTF-8");
						if (spnData.getSelectedItemId() == 0)
							d = URLEncoder.encode("Ultimo Anno", "UTF-8");
						// Position 0 of a price spinner is its prompt and is mapped to 10, the
						// position of "Senza Limiti", so an unselected price and an unlimited one
						// send the same value.
						long lminp = spnMinPrice.getSelectedItemId();
						if (lminp == 0)
							lminp = 10; //Senza Limiti
						minp = URLEncoder.encode(lminp + "", "UTF-8");
						long lmaxp = spnMaxPrice.getSelectedItemId();
						if (lmaxp == 0)
							lmaxp = 10; //Senza Limiti
						maxp = URLEncoder.encode(lmaxp + "", "UTF-8");
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

		        	 if (c != null && d != null && t != null && minp != null && maxp != null)
		        	 {
		        		String sQuery = "http://www.auction-listings.example/app/search.php";
		        		// With nothing chosen this gives
		        		// ?c=ALL&d=Ultimo+Anno&t=Tribunale+di+Lucera&minp=10&maxp=10.
		        		sQuery += "?c=" + c + "&d=" + d + "&t=" + t + "&minp=" + minp + "&maxp=" + maxp;
		        		new AsyncLoadSearch().execute(sQuery);
		        	 }
		         }
	    });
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
	 * Fetches city names as a JSON array of strings and appends them to the city spinner.
	 */
	private class AsyncLoadCities extends AsyncTask<String, String, String> {
		
    	/**
    	 * Count of names in jlist; it is written on the background thread and read in
    	 * onPostExecute.
    	 */
    	public int size = 0;
    	
		public List<String> jlist = new ArrayList<String>();

        @Override
        protected String doInBackground(String... uri) {
        	
        	size = 0;
        	jlist.clear();
        	
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = null;
            try {
                // A non-OK status closes the body and throws; that IOException and any other
                // request failure are swallowed, so the task returns null and adds no cities.
                response = httpclient.execute(new HttpGet(uri[0]));
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();
                    try {
						// A parse error keeps the names added before it, and size counts only
						// those.
						JSONArray json = new JSONArray(responseString);
						for (int i = 0; i < json.length(); i++) {
						    jlist.add(json.getString(i));
						    size++;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
                } else{
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            return responseString;
        }
        
        @Override
        protected void onPostExecute(String args) {
        	// Runs on the main thread, so entries can be changed here; with size 0 the spinner
        	// keeps only the placeholder.
        	for (int i = 0; i < size; i++)
        		entries.add(jlist.get(i));
        	
			// A fresh adapter over the same list is set, and that makes the spinner show the new
			// names.
			adapterCities = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_spinner_item, entries);	    
		    adapterCities.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    spnCitta.setAdapter(adapterCities);
        }
    }
	
	/**
	 * Runs a search and packs each result into nine slots of one flat array for ListActivity.
	 */
	private class AsyncLoadSearch extends AsyncTask<String, String, String> {
		
    	public int size = 0;
    	
		/**
		 * Record i fills slots 9i to 9i+8; the array stays null until a reply is parsed.
		 */
		public String[] jlist = null;

        @Override
        protected String doInBackground(String... uri) {
        	
        	size = 0;
        	jlist = null;
        	
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = null;
            try {
                response = httpclient.execute(new HttpGet(uri[0]));
                StatusLine statusLine = response.getStatusLine();
                if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    responseString = out.toString();

                    try {
						JSONArray json = new JSONArray(responseString);
						// Sized for every record up front: 2 records give 18 slots, with the
						// second record at 9 to 17.
						jlist = new String[json.length() * 9];
						for (int i = 0; i < json.length(); i++) {
							// Each element is read as a string and parsed again as an array, so it
							// may be a nested array or a string holding array JSON. Values past
							// nine are dropped, and shorter records leave null slots.
							JSONArray json_el = new JSONArray(json.getString(i));
							for (int j = 0; j < json_el.length() && j < 9; j++)
								jlist[i * 9 + j] = json_el.getString(j);
						    // Counts only records fully copied, so after a parse error size can be
						    // below json.length(); ListActivity bounds its rows by both numbers.
						    size++;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
                } else{
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    // Same handling as the city loader: a failure makes the task return null,
                    // which onPostExecute reports.
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            return responseString;
        }
        
        @Override
        protected void onPostExecute(String args) {
			// A failed request (no reply or a non-OK status) leaves args null: it is told, and no
			// list is opened. A reply that can't be parsed gives a null jlist or a zero size, an
			// empty list.
			if (args == null) {
				Toast.makeText(MainActivity.this, "Ricerca non riuscita", Toast.LENGTH_SHORT).show();
				return;
			}
			// size and jlist go as extras under the same keys ListActivity reads.
			Intent myIntent = new Intent(MainActivity.this, ListActivity.class);
        	myIntent.putExtra("size", size);
        	myIntent.putExtra("jlist", jlist);
        	startActivityForResult(myIntent, 0);
        }
    }
}
