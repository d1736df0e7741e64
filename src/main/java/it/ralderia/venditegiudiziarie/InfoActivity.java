/*
 * Shows the info layout under an action bar with Up enabled and a set background colour. Up
 * returns to the parent screen, and any other menu item falls back to the default handling.
 */
package it.ralderia.venditegiudiziarie;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

/**
 * Info screen opened from the options menu. It only shows what the app is.
 */
public class InfoActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ba2f2f")));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		    // NavUtils looks up the parent screen in the manifest, and ScreensTest expects it to
		    // be MainActivity.
		    NavUtils.navigateUpFromSameTask(this);
		    return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
