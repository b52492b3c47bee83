/*
 * Base activity for the wizard's steps: every step extends it and shares its static fields, which
 * carry the wizard's state from one step activity to the next. callNextAct loads the next or
 * previous step by class name through reflection and records the new index in currentStep;
 * resetWiz clears the shared state and restarts at the first step after the welcome screen. The
 * options menu opens the file chooser either to pick an output folder or to browse output audio.
 * onActivityResult tells the two apart by request code. houseKeeping prepares the working paths
 * and license files that later steps read.
 */
package com.netcompss.audiowiz;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The base class for activity steps in the wizard interface it contains 
 * utilities for navigating between the steps and the needed resources
 * for processing.
 * It also contains some of the house keeping method for the app setup,
 * such as copying the lic file 
 *
 */
public class BaseActivity extends AppCompatActivity {
	
	/**
	 * contains the paths - and optional codecs to process
	 */
	public class PathCodec {
		/**
		 * Inner, not static, so a PathCodec can only be created from within a BaseActivity
		 * instance.
		 */
		public String path;
		public String codec;
		PathCodec(String path, String codec) {
			this.path = path;
			this.codec = codec;
		}
		@Override
		public String toString() {
			return this.path + ", " + this.codec;
		}
	}
	
	/**
	 * Static so the list outlives the activity that filled it; resetWiz sets it back to null.
	 */
	protected static ArrayList<PathCodec> pathCodecArrayList;
	
	private String packageStr = "com.netcompss.audiowiz.";
	/**
	 * Request code for the output-folder chooser, matched in onActivityResult; it must differ from
	 * BROWSE_FOLDER.
	 */
	final int REQ_SET_OUTPUT_FOLDER = 3453;
	// the sequence of the wizard described by class names for loading
	String[] stepsClassNames =  
		{
			"WelcomeActivity",
			"FirstStepActivity",
			"SecondStepSelectorActivity",
			"ThirdStepTranscodingActivity",
			"ForthStepActivity"
		};
	/**
	 * Index into stepsClassNames of the step now shown; static because each step is a new activity
	 * instance.
	 */
	protected static int currentStep = 0;
	protected static String audioCodec;
	protected static String audioFilePath;
	protected static boolean isSingleFileSelection = true;//(true - single file, false - folder)
	protected static String workFolder;
	protected static String demoVideoFolder;
	protected static String demoVideoPath;
	protected static String videoFilePath;
	protected static String videosFolderPath;
	protected static String vkLogPath;
	/**
	 * Request code for browsing the output folder, matched in onActivityResult.
	 */
	protected static int BROWSE_FOLDER = 18;
	protected FirebaseAnalytics mFirebaseAnalytics;
	private static final int timeoutValueSecs = 300;
    public static String outputPath;
    
	
	
	static protected enum StatusCodes {
		SUCCESS, 
		UNDEF, 
		ERROR_NETWORKED_FILE,
		ERROR_URI_PARSE, 
		ERROR_CANT_FIND_AUDIO, 
		ERROR_FILE_SELECTION_CANCELED, 
		ERROR_TRANS_FAILED};
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(vmPolicy);

		// callNextAct and the share menu item log through this, so it must be set before either
		// runs.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(P.Tag, "BaseActivity onResume");
	    			        
	}
	
	/**
     * Call the next activity step in the wizard loaded in the 
     * given direction (forward or back)
     * @param isFwd true - next activity, false - previous activity
     */
    protected void callNextAct(boolean isFwd) {
    	// Any index outside the array falls back to step 0: moving forward from step 4 gives 5,
    	// which is not below the length of 5, so the welcome step loads; moving back from 0 gives
    	// -1, which also becomes 0.
    	int incStep = isFwd ? 1 : -1;
    	int nextStep = currentStep + incStep;
    	if (nextStep >= stepsClassNames.length || nextStep < 0) {
    		Log.w(P.Tag, "nextStep is not valid, reseting wizard: " + nextStep);
    		nextStep = 0;
    	}
		Class stepClass = null;
		// 1st finding the class name class from the stepsClassNames.
		
		try {
			String classToLoad = this.packageStr + this.stepsClassNames[nextStep];
			// The log prints the index before it was clamped, so it can show 5 or -1 while step 0
			// loads.
			Log.d(P.Tag, "calling step index: " + (currentStep + incStep) + " :" + this.stepsClassNames[nextStep]);
			// The class is found by joining packageStr with the step name, so every entry must
			// name a class in this package.
			stepClass = Class.forName(classToLoad);
			Bundle params2 = new Bundle();
    		params2.putString(FirebaseAnalytics.Param.ITEM_NAME, classToLoad);
    		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params2);
			
		} catch (ClassNotFoundException e) {
			Log.e(P.Tag, "class not found: " + this.stepsClassNames[nextStep]);
			Bundle params1 = new Bundle();
			params1.putString(FirebaseAnalytics.Param.ITEM_NAME, "ErrorStepClassNotFound");
			params1.putString(FirebaseAnalytics.Param.ITEM_ID, "5");
    		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params1);
			// A missing class restarts the wizard instead of leaving it between steps.
			this.resetWiz();
			return;
		}
		if (stepClass == null) {
			Log.e(P.Tag, "stepClass is null, this shouldn't be possible!");
			Bundle params2 = new Bundle();
			params2.putString(FirebaseAnalytics.Param.ITEM_NAME, "ErrorStepClassNull");
			params2.putString(FirebaseAnalytics.Param.ITEM_ID, "4");
    		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params2);
			this.resetWiz();
			return;
		}
		Intent callNextActIntent = new Intent(getApplicationContext(), stepClass);
		startActivity(callNextActIntent);
		// currentStep is updated only after the new activity has been started; the failure paths
		// above return without changing it.
		currentStep = nextStep; 
		Log.i(P.Tag, "inc step: " + currentStep);
		// If we are moving back - use right to left transition
		if (incStep == -1) {
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		} else {// left to right
		    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
    }
    
    /**
     * restart the wizard and reset all the saved values
     */
    protected void resetWiz() {
    	Log.i(P.Tag, "BaseActivity resetWiz");
    	// With currentStep set to 0, the forward call below gives nextStep 1, so a reset lands on
    	// FirstStepActivity, not on the welcome screen.
    	currentStep = 0;
        audioCodec = null;
        audioFilePath =  null;
        isSingleFileSelection = true;
        videosFolderPath = null;
    	pathCodecArrayList = null;
        
    	this.callNextAct(true);
    }
	
	/**
	 * Inflates the options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		
		return true;
	}

	/**
	 * Handles the menu items: preferences, output folder selection and browsing,
	 * about, share and privacy policy.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_settings:
			// P is the preference screen.
			Intent preferencesIntent = new Intent(this, P.class);
		    startActivity(preferencesIntent);
			return true;
		case R.id.atn_set_output_folder:
			Log.d(P.TAG, "===========Select output folder button is clicked");
			Intent intentSelector = new Intent(this, FileChooserActivity.class);

			// rootPath
			final File rootPath = new LocalFile(Environment
					.getExternalStorageDirectory().getAbsolutePath() + "/");
			// The chooser opens at the root of external storage.
			intentSelector.putExtra("rootpath", (Parcelable) rootPath);
			// Only folders are listed, so the result handled under REQ_SET_OUTPUT_FOLDER should be
			// a directory.
			intentSelector.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.DirectoriesOnly);
			this.startActivityForResult(intentSelector, REQ_SET_OUTPUT_FOLDER);
			return true;
		case R.id.atn_about:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.about)).setMessage(getAboutText());
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			}) ;
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			return true;
		case R.id.atn_share:
    		Bundle params = new Bundle();
    		params.putString(FirebaseAnalytics.Param.ITEM_NAME, "ShareApp");
    		params.putString(FirebaseAnalytics.Param.ITEM_ID, "8");
    		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_link));
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			return true;
		case R.id.atn_open_output_folder:
			// P.getOutputFolder falls back to a default folder rather than returning null.
			openOutputFolderForBrowse(P.getOutputFolder(getApplicationContext()));
			return true;
		case R.id.atn_privacy:
			String urlPrivacy = getString(R.string.privacy_url);
			Intent intentPrivacy = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPrivacy));
			startActivity(intentPrivacy);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
	private String getAboutText() {
		// Builds two lines, creator and app version, with a leading blank line.
		return new StringBuffer().append("\n" + getString(R.string.creator) + ": " + getString(R.string.netcomps) + "\n")
				.append(getString(R.string.app_version) + ": ").append(P.getVersionName(this.getApplicationContext()) + "\n")
				.toString();
	}
	
	/**
	 * Method makes all needed house keeping that's needed 
	 * for the start phase of the application
	 */
	protected void houseKeeping() {
		
		// workFolder is the app's internal files folder with a trailing "/", so file names such as
		// "vk.log" can be appended directly.
		workFolder = this.getApplicationContext().getFilesDir() + "/";
		demoVideoFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/videokit/";
		Log.i(P.Tag, "workFolder: " + workFolder);
		vkLogPath = workFolder + "vk.log";
		// The license and demo-video copies run before the license check below, which reads from
		// the same workFolder.
		com.netcompss.ffmpeg4android.GeneralUtils.copyLicenseFromAssetsToSDIfNeeded(this, workFolder);
		com.netcompss.ffmpeg4android.GeneralUtils.copyDemoVideoFromAssetsToSDIfNeeded(this, demoVideoFolder);
		int rc = com.netcompss.ffmpeg4android.GeneralUtils.isLicenseValid(getApplicationContext(), workFolder);
		// The check's return code is only logged; nothing here acts on it.
		Log.i(P.Tag, "License check RC: " + rc);
		
	}
	
	protected void openOutputFolderForBrowse(String path) {
		// A null path shows a message and opens nothing.
		if (path == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.no_output_folder), Toast.LENGTH_LONG).show();
			return;
		}
		
		Log.d(P.TAG, "openOutputFolderForBrowse");
		Intent intentSelector = new Intent(getApplicationContext(), FileChooserActivity.class);
		// rootPath
		final File rootPath = new LocalFile(path);
		intentSelector.putExtra("rootpath", (Parcelable) rootPath);
		// The audio regex limits the chooser to audio files; the one picked is opened in
		// onActivityResult under BROWSE_FOLDER.
		intentSelector.putExtra("regex_filename_filter", P.SELECTOR_AUDIO_STR);
		this.startActivityForResult(intentSelector, BROWSE_FOLDER);
	}
    
	
	/**
	 * Init the back and next buttons, which move the wizard one step
	 * backward or forward.
	 */
    protected void initNavButtons( ) {
		// Call this after setContentView, and only with a layout that has both next_button and
		// back_button; otherwise findViewById returns null and setting the listener throws.
		Button nextButton = (Button)findViewById(R.id.next_button);
		nextButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(P.Tag, "nextButton clicked");
				callNextAct(true);
			}
		});

		Button backButton = (Button)findViewById(R.id.back_button);
		backButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(P.Tag, "backButton clicked");
				callNextAct(false);
			}
		});
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(P.TAG, "BaseWizard onActivityResult");
		if (requestCode == BROWSE_FOLDER) {
			Log.i(P.TAG, "requestCode is BROWSE_FOLDER");
			if (resultCode == RESULT_OK) {
				// data can contain more than one result files
				List<File> results = (List<File>) data
						.getSerializableExtra("results");
				// Only the first of the returned files is opened.
				String path = results.get(0).getAbsolutePath();
				this.callIntentOnPath(path);
			}
		} else if (requestCode == this.REQ_SET_OUTPUT_FOLDER) {
			Log.i(P.TAG, "requestCode is Set folder");
			if (resultCode == RESULT_OK) {
				// data can contain more than one result files
				List<File> results = (List<File>) data
						.getSerializableExtra("results");
				// The folder is stored only if exactly one entry came back and it is a directory;
				// anything else shows the no-folder message.
				if ((results.size() == 1) && results.get(0).isDirectory()) {
					Log.i(P.TAG, "OK, got folder from selector");
					// The stored folder ends with "/", like the default that P.getOutputFolder
					// falls back to.
					String path = results.get(0).getAbsolutePath() + "/";
					
					// setOutputFolder also turns the auto-folder preference off.
					P.setOutputFolder(getApplicationContext(), path);
					Toast.makeText(getApplicationContext(), getString(R.string.output_folder_set), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.no_folder_selected), Toast.LENGTH_LONG).show();
					Log.w(P.TAG, "No folder selected");
				}
			}
		}
		
	}

    protected void callIntentOnPath(String path) {
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setDataAndType(Uri.parse("file://" + path), "audio/*");
    	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
    	           Intent.FLAG_ACTIVITY_CLEAR_TOP |
    	           Intent.FLAG_GRANT_READ_URI_PERMISSION);
		       startActivity(intent);
    }

	

}
