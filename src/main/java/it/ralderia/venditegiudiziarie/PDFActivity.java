/*
 * Opens a PDF, named by the "url" extra, from a venditegiudiziarie folder on external storage. It
 * hands the file to whatever installed app handles that type and sets no layout of its own.
 */
package it.ralderia.venditegiudiziarie;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;

public class PDFActivity extends ActionBarActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ba2f2f")));
		
		Bundle extras = getIntent().getExtras();
		// The extra is used as a file name relative to that folder, not as a web address: "a.pdf"
		// resolves to the storage root plus /venditegiudiziarie/a.pdf.
		String fileName = extras.getString("url");
        OpenPDF(fileName);
	}
	
	public void OpenPDF(String fileName)
    {
	  File pdfFile = new File(Environment.getExternalStorageDirectory() + "/venditegiudiziarie/" + fileName);
	  Uri path = Uri.fromFile(pdfFile);
	  Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
	  // The MIME type lets the system pick a PDF viewer; whether the file exists is not checked
	  // here.
	  pdfIntent.setDataAndType(path, "application/pdf");
	  pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	  try
	  {
	    startActivity(pdfIntent);
	  }
	  catch(ActivityNotFoundException e)
	  {
	    // With no viewer installed, a short message is shown instead of the activity-not-found
	    // error propagating.
	    Toast.makeText(this, "Nessuna applicazione trovata per aprire il PDF", Toast.LENGTH_SHORT).show();
	  }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home goes up to the parent activity; all other items get the default handling.
		case android.R.id.home:
		    NavUtils.navigateUpFromSameTask(this);
		    return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
