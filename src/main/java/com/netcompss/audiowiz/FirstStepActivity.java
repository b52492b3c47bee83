package com.netcompss.audiowiz;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.io.File;

/**
 * This is the first step (after the Welcome Step) that displays
 * the radio button for choosing between batch or single media processor
 *
 */
public class FirstStepActivity extends BaseActivity {
	private RadioButton singleFile;
	private RadioButton folder;
	
	@Override 
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle); 
		setContentView(R.layout.activity_first_step);

		// houseKeeping runs here because this is the first working step. It sets workFolder and
		// copies the license before later steps use them.
		this.initNavButtons();
		this.houseKeeping();
		this.createDefaultOutputFolderIfNeeded();
		
		// Matches the initially checked radio button each time the step is created.
		isSingleFileSelection = true;

		singleFile = (RadioButton) findViewById(R.id.singleFileRadioButton); //the id of first RadioButton
		singleFile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { //attach a listener to check for changes in state

		         @Override
		         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		            // The listener fires on both check and uncheck, so only the newly checked
		            // button writes the flag.
		            if (singleFile.isChecked()) {
		            	Log.d(P.Tag, "singleFile selection checked");
		            	isSingleFileSelection = true;
		            }
		         }
		    });

		folder = (RadioButton) findViewById(R.id.multiFileRadioButton); //the id of second RadioButton
		folder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { //attach a listener to check for changes in state

		         @Override
		         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		            if (folder.isChecked()) {
		            	Log.d(P.Tag, "folder selection checked");
		            	isSingleFileSelection = false;
		            }
		         }
		    });
	}

	
	
     
    private void createDefaultOutputFolderIfNeeded() {
    	// This is the same path as P.getOutputFolder's default. mkdir creates only this last
    	// directory.
    	String outputFolderPath = Environment.getExternalStorageDirectory() + "/" + P.DEFAULT_OUTPUT_FOLDER_NAME;
    	File f = new File(outputFolderPath);
    	if (!f.exists()) {
    		 Log.i(P.Tag, "creating output dir: " + outputFolderPath);
    		 f.mkdir();
    	 } else {
    		 Log.i(P.Tag, "default output dir already exists: " + outputFolderPath);
    	 }
	}

}
