package com.belsatec.voipconsole;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

/* InvisibleActivity class
 * 
 * Launched by a shortcut or notification: starts the main activity if needed
 * and passes on the page or incoming SMS to show.
 */
public class InvisibleActivity extends ViewActivity {

	/**
	 * The activity finishes at the end of onCreate; the launch or broadcast happens later, from
	 * the timers. StartPage takes precedence, so at most one of the two extras is forwarded.
	 */
	@ Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// If not running, start it up first:
		if (MainActivity.getInstance() == null) {
			
			// Start a short timer before launching the main activity:
			new CountDownTimer(250L, 250L) {
			    @Override
			    public void onFinish() {
			    	
			    	// The intent that starts the main activity:
		    		Intent intent = new Intent(Intent.ACTION_MAIN);
		    		intent.setComponent(new ComponentName("com.belsatec.voipconsole", "com.belsatec.voipconsole.MainActivity"));
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					// Starting from outside the main activity's task, so the main activity is
					// opened in a new task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					// Pass through the argument we received:
					if (getIntent().hasExtra("StartPage"))
						intent.putExtra("StartPage", getIntent().getStringExtra("StartPage"));
					else
					if (getIntent().hasExtra("Incoming SMS"))
						intent.putExtra("Incoming SMS", getIntent().getIntExtra("Incoming SMS", 0));
					
					// Launch the main activity:
					startActivity(intent); 
			    }

			    @Override
			    public void onTick(long millisUntilFinished) {
			        // Not used
			    }
			}.start();
			
		}
		
		// It's already running so we should have it perform the operation by sending a broadcast intent:
		else {
			
			// Start a short timer before sending the broadcast:
			new CountDownTimer(450L, 450L) {
			    @Override
			    public void onFinish() {
			    		
			    	// Send the broadcast directly to the main activity's receiver:
					Intent intent = new Intent(
						getApplicationContext(),
						MainActivity.NotificationReceiver.class
					);
					
					// Pass through the argument we received:
					if (getIntent().hasExtra("StartPage"))
						intent.putExtra("StartPage", getIntent().getStringExtra("StartPage"));
					else
					if (getIntent().hasExtra("Incoming SMS")) {
						// Only the broadcast path adds "Go Ahead"; the cold-start intent carries
						// just the SMS id.
						intent.putExtra("Go Ahead", "true");
						intent.putExtra("Incoming SMS", getIntent().getIntExtra("Incoming SMS", 0));
					}
					
					// Launch the broadcast:
					sendBroadcast(intent); 
			    }

			    @Override
			    public void onTick(long millisUntilFinished) {
			        // Not used
			    }
			}.start();
			
		}
		
		super.onCreate(savedInstanceState);
		this.finish();
	}
}
