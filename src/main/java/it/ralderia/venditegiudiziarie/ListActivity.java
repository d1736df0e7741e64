/*
 * Shows search results as a table of tappable rows, one per auction record, from a flat string
 * array passed in the starting intent. onCreate limits the requested row count to what the array
 * holds and calls onClick once per row. Each call reads the next nine strings through the shared
 * index field, so rows must be built in order from the first. Each row's image loads on a
 * background task and is scaled to 120 by 120 pixels.
 */
package it.ralderia.venditegiudiziarie;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class ListActivity extends ActionBarActivity implements View.OnClickListener {
	
	/**
	 * Slot in jlist where the next record starts; each onClick call moves it on by exactly nine,
	 * so after n rows it is 9n.
	 */
	int index = 0;
	/**
	 * Flat records of nine strings each: slot 0 is the row tag, slots 1 to 7 are shown as text and
	 * slot 8 is the image URL.
	 */
	String[] jlist;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ba2f2f")));
		
	    Bundle extras = getIntent().getExtras();
	    int size = extras.getInt("size");
	    jlist = extras.getStringArray("jlist");
	    // The row count is bounded by the whole records in the array, so onClick never reads past
	    // its end: a size of 5 with a 27-slot array gives 3 rows, and a null array gives none.
	    if (jlist == null)
	    	size = 0;
	    else
	    	size = Math.max(0, Math.min(size, jlist.length / 9));

	    // onClick serves as the row builder here; it ignores its argument, so null is passed.
	    for (int i = 0; i < size; i++)
	    	onClick(null);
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
		// Any item other than Home, such as the Info item added above, opens InfoActivity.
		default:
			Intent intInfo = new Intent(this, InfoActivity.class);
	    	startActivityForResult(intInfo,0);
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		TableLayout tl = (TableLayout) findViewById(R.id.main_table);
		TableRow tr = new TableRow(this);
		// The tag keeps the record's slot 0 so the row's listener can read it back when the row is
		// tapped.
		tr.setTag(jlist[index]);
		tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		ImageView im = new ImageView(this);
		im.setPadding(5, 5, 5, 5);
		
		TextView txtaddress = new TextView(this);
		txtaddress.setTypeface(null, Typeface.BOLD);
		txtaddress.setTextColor(0xFFBA2F2F);
		// Pre-increments read consecutive slots in argument order: for the record starting at 9,
		// this line reads 10 and 11, and the next lines read 12, 13 and 14, then 15 and 16.
		txtaddress.setText(jlist[++index] + " - " + jlist[++index]);
		txtaddress.setPadding(5, 10, 5, 3);
		
		TextView txttypology = new TextView(this);
		txttypology.setText("Tipologia: " + jlist[++index]);
		txttypology.setPadding(5, 3, 5, 5);

		TextView txtregisterAndLot = new TextView(this);
		txtregisterAndLot.setText("Registro Generale: " + jlist[++index] + "    Lotto: " + jlist[++index]);
		txtregisterAndLot.setPadding(5, 3, 5, 5);
		
		TextView txtpriceAndPubb = new TextView(this);
		txtpriceAndPubb.setText("Prezzo base: € " + jlist[++index] + "    Pubblicata il: " + jlist[++index]);
		txtpriceAndPubb.setPadding(5, 3, 5, 5);

	    // Added before the text column, so the 120 by 120 image sits at the row's left.
	    tr.addView(im, new TableRow.LayoutParams(120,120));

	    tr.setClickable(true);
	    tr.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	Intent myIntent = new Intent(ListActivity.this, AuctionActivity.class);
	        	// v is the tapped row, so its tag is that record's slot 0.
	        	myIntent.putExtra("auction_id", (String)v.getTag());
	        	startActivityForResult(myIntent, 0);
	        }
	    });
	    
	    LinearLayout container = new LinearLayout(this);
	    container.setOrientation(LinearLayout.VERTICAL);
	    container.addView(txtaddress);
	    container.addView(txttypology);
	    container.addView(txtregisterAndLot);
	    container.addView(txtpriceAndPubb);

	    tr.addView(container, new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    tl.addView(tr, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    
	    // A 2-pixel grey view is added after each row as a divider.
	    View v1 = new View(this);
	    v1.setBackgroundColor(Color.LTGRAY);
	    tl.addView(v1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,2));
	    
	    // Reads slot 8, the image URL; the final increment then moves index to the next record's
	    // slot 0, e.g. from 17 to 18 after the second record.
	    new DownloadImageTask(im).execute(jlist[++index]);
	    index++;
	}
	
	/**
	 * Downloads one image off the main thread and sets it on the ImageView captured at creation.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }

	    @Override
	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap bm = null;
	        try {
	            InputStream in = new URL(urldisplay).openStream();
	            bm = BitmapFactory.decodeStream(in);
	            in.close();
	            if (bm != null)
	                bm = getResizedBitmap(bm, 120, 120); //way to resize image
	        } catch (Exception e) {
	        	Log.e("Error", e.getMessage());
	            e.printStackTrace();
	        }
	        return bm;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	        // Runs on the main thread; a null result leaves the ImageView without an image.
	        bmImage.setImageBitmap(result);
	    }
	}
	
	/**
	 * Scales each axis on its own, so the aspect ratio is not kept: a 240 by 180 image gets
	 * factors 0.5 and about 0.667 and comes out 120 by 120. The false flag turns off filtering.
	 */
	private Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
	    int width = bm.getWidth();
	    int height = bm.getHeight();
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;
	    // CREATE A MATRIX FOR THE MANIPULATION
	    Matrix matrix = new Matrix();
	    // RESIZE THE BIT MAP
	    matrix.postScale(scaleWidth, scaleHeight);

	    // "RECREATE" THE NEW BITMAP
	    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	    return resizedBitmap;
	}
}
