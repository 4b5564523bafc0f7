/*
 * Collects the prank settings from a form and starts DeviceHacked with them, then closes itself.
 * It stops any running instance both on creation and before each start, so the service's onDestroy
 * removes the old windows and cancels pending ones. It also loads a banner ad into the layout. The
 * sound choice comes from a checkbox handler, and the numeric fields fall back to defaults when
 * they cannot be parsed.
 */
package com.or.devicehacked;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class MainActivity extends Activity {

	/**
	 * Starts out true and after that follows the sound checkbox's checked state.
	 */
	private boolean bEnableSound = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Stop any running instance of the service
		stopService(new Intent(this, DeviceHacked.class));
		
		// Create the adView.
        AdView adView = new AdView(this, AdSize.BANNER, "ca-app-pub-0000000000000000/0000000000");
        
        // Look up the RelativeLayout that holds the ad
     	RelativeLayout layout = (RelativeLayout)findViewById(R.id.adView);

     	// Add the adView to it
        layout.addView(adView);
     	
        // Initiate a generic request to load it with an ad.
        adView.loadAd(new AdRequest());
        
        final Activity activity = this;
        Button start = (Button) findViewById(R.id.start);
        start.setOnClickListener(
    	        new View.OnClickListener() {
    	            @Override
    	            public void onClick(View v) {
    	            	EditText sleepText = (EditText) findViewById(R.id.number);
    	            	EditText maxText = (EditText) findViewById(R.id.max_pumpkins);
    	            	EditText pumpkinsText = (EditText) findViewById(R.id.pumpkins_time);
    	            	EditText customText = (EditText) findViewById(R.id.custom_text);
    	            	int sleepTime, maxPumpkins, pumpkinsTime;
    	            	String customMessage;
    	            	
    	            	// Stopping first makes the new settings start clean instead of adding to
    	            	// windows from a previous run.
    	            	stopService(new Intent(activity, DeviceHacked.class));
    	            	
    	            	// Empty or non-numeric input falls back to 10 seconds; negative numbers
    	            	// parse and are passed on unchanged.
    	            	try {
    		            	sleepTime = Integer.parseInt(sleepText.getText().toString());
    	            	}
    	            	catch (NumberFormatException ex) {
    	            		sleepTime = 10;
    	            	}
    	            	
    	            	try {
    		            	maxPumpkins = Integer.parseInt(maxText.getText().toString());
    	            	}
    	            	catch (NumberFormatException ex) {
    	            		maxPumpkins = 10;
    	            	}
    	            	
    	            	try {
    		            	pumpkinsTime = Integer.parseInt(pumpkinsText.getText().toString());
    	            	}
    	            	catch (NumberFormatException ex) {
    	            		pumpkinsTime = 5;
    	            	}

    	            	customMessage = customText.getText().toString();
    	            	
    	            	// Start the service
    	            	Intent i = new Intent(activity, DeviceHacked.class);
    	            	// These extra keys must match the ones read in
    	            	// DeviceHacked.onStartCommand.
    	            	i.putExtra("sleepTime", sleepTime);
    	            	i.putExtra("maxPumpkins", maxPumpkins);
    	            	i.putExtra("pumpkinsTime", pumpkinsTime);
    	            	i.putExtra("customText", customMessage);
    	            	i.putExtra("enableSound", bEnableSound);
    	            	activity.startService(i);
    	            	
    	            	// Closing the activity leaves the service running alone until its delay
    	            	// ends.
    	            	finish();
    	            }
    	        }
    	    );
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu, so the menu has no items.
		return true;
	}

	/**
	 * Takes a View so it can serve as a layout click handler; only the sound checkbox id is acted
	 * on.
	 */
	public void onCheckboxClicked(View view) {
	    // Is the view now checked?
	    boolean checked = ((CheckBox) view).isChecked();
	    
	    // Check which checkbox was clicked
	    switch(view.getId()) {
	        case R.id.checkbox_sound:
	            if (checked)
	            	bEnableSound = true;
	            else
	            	bEnableSound = false;
	            break;
	    }
	}
}
