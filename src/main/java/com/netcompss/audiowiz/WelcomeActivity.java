/*
 * Shows the first wizard screen and lets the user move on only once runtime storage and internet
 * permissions are granted. onCreate asks for the permissions through GeneralUtils and wires the
 * next button. The button checks them with checkIsGotPermissionsMAndAbove, then either clears the
 * first-use flag and calls callNextAct, or shows a dialog whose OK asks again. onResume skips
 * straight to callNextAct when P.isShowWelcome and P.isFirstUse both return false.
 */
package com.netcompss.audiowiz;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.netcompss.ffmpeg4android.GeneralUtils;

public class WelcomeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		////////////////////////////////////
		// verifying permissions
		// Android M permissions:
		GeneralUtils.checkForPermissionsMAndAbove(this, false);
		
		Log.d(P.Tag, "Step 0 WelcomeActivity onCreate()");
		// Hidden because this is step 0 and there is nothing to go back to.
		findViewById(R.id.back_button).setVisibility(View.GONE);
		Button nextButton = (Button)findViewById(R.id.next_button);
		nextButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(P.Tag, "welcome nextButton clicked");
				
		        if (checkIsGotPermissionsMAndAbove(WelcomeActivity.this) == true) {
		            Log.d(P.Tag, "Next Step");
			        // Clearing it lets onResume skip this screen on later launches, provided
			        // P.isShowWelcome also returns false.
			        P.setIsFirstUse(getApplicationContext(), false);
		            callNextAct(true);
		        } else {
		        	Log.d(P.Tag, "Can't proceed to Next Step");
		        	AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
		        	
		        	// set message
		        	builder.setMessage(R.string.approve_permissions_msg);
		        	// set title
		        	builder.setTitle(R.string.approve_permissions);
		        	
		        	// set positive/negative buttons and listeners
		        	builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		        		@Override
		        		public void onClick(DialogInterface dialog, int which) {
		        			// OK asks for the permissions again. Cancel only closes the dialog,
		        			// leaving the user on this screen.
		        			GeneralUtils.checkForPermissionsMAndAbove(WelcomeActivity.this, false);
		        		}

		        	});
		        	builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		        		@Override
		        		public void onClick(DialogInterface dialog, int which) {
		        			// do nothing
		        		}
		        	});
		        	
		        	// show the message
		        	Log.d(P.Tag, "Showing alert permissions dialog");
		        	AlertDialog alert = builder.create();
		        	alert.show();
		        }
				

				
			}
		});
		
	}
    

	@Override
	protected void onResume() {
		super.onResume();
		
		// Both checks must return false to skip ahead. If either is true, houseKeeping runs and
		// the welcome screen stays up.
		if ((!P.isShowWelcome(getApplicationContext())) && ((!P.isFirstUse(getApplicationContext())))) {
			// going to main screen
			callNextAct(true);
		} else {
			houseKeeping();
			Log.d(P.Tag, "showing welcome");
		}
	}
	
	
	// Android M permissions:
	private boolean checkIsGotPermissionsMAndAbove(Activity activity) {
		String debugTag = "ffmpeg4android";
        Log.i(debugTag, "checkForPermissions() called");

        // Below Android M (API 23) permissions are granted at install time, so there is nothing to
        // check at runtime.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
        	return true;
        
        int writeState= PackageManager.PERMISSION_DENIED;
        int internetState = PackageManager.PERMISSION_DENIED;
        // The body returns false as soon as either permission is missing, so it runs at most once
        // and leaves the loop only with both granted. Nothing here waits for the user.
        while ((writeState != PackageManager.PERMISSION_GRANTED) ||
        	   (internetState != PackageManager.PERMISSION_GRANTED)) {
	        writeState = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	        internetState = activity.checkSelfPermission(Manifest.permission.INTERNET);
	
	        if(writeState != PackageManager.PERMISSION_GRANTED) {
	          return false;
	        }else if (internetState != PackageManager.PERMISSION_GRANTED) {
	          return false;
	        }
        }
        // all permissions granted
        return true;
	}

}
