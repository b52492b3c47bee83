/*
 * Runs the last wizard step. On resume it builds an ffmpeg command that copies the audio stream
 * out of each chosen video, runs it through LoadJNI on a background AsyncTask, and then shows a
 * ready or failed message. onResume picks the single-file task or the multi-file task from
 * BaseActivity.isSingleFileSelection, and isAlreadyRunTrans stops either task from starting again
 * on later resumes. Both tasks share prepareCommand, which also writes audioFilePath; the tasks
 * write outputPath and isOneTranscodingOK. Play and Share read audioFilePath, and the folder
 * button reads outputPath.
 */
package com.netcompss.audiowiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.netcompss.ffmpeg4android.CommandValidationException;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;

import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.util.ArrayList;
import java.util.List;

public class ThirdStepTranscodingActivity extends BaseActivity {
    
	
	private BaseActivity.StatusCodes statusCode;
	/**
	 * Set by either task once a run ends with return code 0 in the log. It alone picks the ready or
	 * failed message after a run.
	 */
	boolean isOneTranscodingOK = false;
	private TextView statusTextView;
	/**
	 * Made visible when a run succeeds; only the multi task hides it again on failure.
	 */
	private View buttonsLayout;
	/**
	 * Set in onPreExecute of either task. onResume checks it so that coming back to this screen,
	 * for example from the player opened by Play, does not start the extraction again.
	 */
	private boolean isAlreadyRunTrans = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_third_step);
		initNavButtons();
		Button nextButton = (Button)findViewById(R.id.next_button);
		nextButton.setText(getString(R.string.done));
		
		nextButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetWiz();
				// go home
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				
				
			}
		});
		
		ImageButton playButton = (ImageButton) findViewById(R.id.playImageButton);
		playButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// audioFilePath stays null until a path is stored, such as by prepareCommand. A
				// press before that is logged as an error event and answered with a toast instead
				// of an intent.
				if (audioFilePath == null) {
					// Analytics
					
	    			Bundle params = new Bundle();
	    			params.putString(FirebaseAnalytics.Param.ITEM_NAME, "PlayErrorNoAudioFilePath");
	    			params.putString(FirebaseAnalytics.Param.ITEM_ID, "7");
	    			
	    			mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

					// error
					Toast toast = Toast.makeText(getApplicationContext(), 
							getString(R.string.cant_find_audio_path_error_toast),
							Toast.LENGTH_LONG);
					toast.show();
					return;
				}

				// Analytics
    			Bundle params = new Bundle();
    			params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Play");
    			params.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
    			
    			mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

				
				Intent audioIntent = new Intent(android.content.Intent.ACTION_VIEW);
				Uri data = Uri.parse("file://" + audioFilePath);

				if (audioCodec.equals("aac")) {
					audioIntent.setDataAndType(data, "audio/m4a");
				} else if (audioCodec.equals("mp3")) {
					audioIntent.setDataAndType(data, "audio/mp3");
				} else {
					audioIntent.setDataAndType(data, "audio/*");
				}
				startActivity(audioIntent);
				
			}
		});
		
		ImageButton shareButton = (ImageButton) findViewById(R.id.shareImageButton);
		shareButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if (audioFilePath == null) {
					// Analytics

					Bundle params = new Bundle();
					params.putString(FirebaseAnalytics.Param.ITEM_NAME, "ShareErrorNoAudioFilePath");
					params.putString(FirebaseAnalytics.Param.ITEM_ID, "6");

					mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);


					// error
					Toast toast = Toast.makeText(getApplicationContext(), 
							getString(R.string.cant_find_audio_path_error_toast),
							Toast.LENGTH_LONG);
					toast.show();
					return;
				}

				// Analytics
				Bundle params = new Bundle();
				params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Share");
				params.putString(FirebaseAnalytics.Param.ITEM_ID, "2");

				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				Uri data = Uri.parse("file://" + audioFilePath);

				if (audioCodec.equals("aac")) {
					shareIntent.setDataAndType(data, "audio/m4a");
				} else if (audioCodec.equals("mp3")) {
					shareIntent.setDataAndType(data, "audio/mp3");
				} else {
					shareIntent.setDataAndType(data, "audio/*");
				}
				shareIntent.putExtra(Intent.EXTRA_STREAM, data);
				startActivity(shareIntent);
				
			}
		});
		
		
		ImageButton viewFolderButton = (ImageButton) findViewById(R.id.viewFolderImageButton);
		viewFolderButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// analytics
				Bundle params1 = new Bundle();
				params1.putString(FirebaseAnalytics.Param.ITEM_NAME, "ViewFolder");
				params1.putString(FirebaseAnalytics.Param.ITEM_ID, "3");

				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params1);


				// In this branch the folder is derived from outputPath, which the tasks set to the
				// source video path. A null result gets the same toast as a missing audio path.
				if (P.isAutoFolder(getApplicationContext()) == true) {
					String folderPath = P.getFolderPathFromFilePath(outputPath);
					if (folderPath == null) {
						// analytics
						Bundle params = new Bundle();
						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "ViewFolderError");
						params.putString(FirebaseAnalytics.Param.ITEM_ID, "7");

						mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

						// error
						Toast toast = Toast.makeText(getApplicationContext(), 
								getString(R.string.cant_find_audio_path_error_toast),
								Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					
					Log.d(P.Tag, "folderPath: " + folderPath);
					openOutputFolderForBrowse(folderPath);
				} else {
					// using pre-defined folder
					openOutputFolderForBrowse(P.getOutputFolder(getApplicationContext()));
				}
			}
		});
		statusTextView = (TextView)findViewById(R.id.status_tv);
		buttonsLayout = findViewById(R.id.buttons_layout);
	}
	
	/**
	 * Builds the argument list for one video. -vn drops the video stream and -acodec copy keeps
	 * the audio stream without re-encoding, so the output extension has to match audioCodec.
	 * Example: with codec "wmav2" and base B the result is ffmpeg -y -i <video> -strict
	 * experimental -vn -acodec copy B.wma; with codec "opus" it ends in B.opus.
	 */
	private String[] prepareCommand(String videoPath, String audioCodec) {
		 
        ArrayList<String> commandList = new ArrayList<String>();
        
        commandList.add("ffmpeg");
        // -y lets ffmpeg overwrite an existing output file without asking, so extracting the same
        // video twice does not stop on a prompt.
        commandList.add("-y");
        commandList.add("-i");
        commandList.add(videoPath); 
        commandList.add("-strict"); 
        commandList.add("experimental");
        commandList.add("-vn");
        commandList.add("-acodec");
        commandList.add("copy");
        
        // output path 
        String fileNameNoExtension;
        String audioOutputPath;
        // In the first branch the base comes from the video path alone. Otherwise the output
        // folder string is joined directly to the file name, and no separator is added here.
        if (P.isAutoFolder(getApplicationContext()) == true) {
            fileNameNoExtension = P.getPathBeforeLastDot(videoPath);
        } else {
            Log.i(P.Tag, "isAutoFolder false, using output path");
            String fileNameOnly = P.getFileNameFromPath(videoPath);
            fileNameNoExtension = P.getOutputFolder(getApplicationContext()) + fileNameOnly;
        }
        
        // For aac, "-f adts" is added before the output path and the file gets .m4a. Codecs
        // starting with wma, ac3 or mp2 get those extensions, and any other codec name is used as
        // the extension unchanged.
        if (audioCodec.equals("aac")) {
        	commandList.add("-f");
        	commandList.add("adts");
        	audioOutputPath = fileNameNoExtension +  ".m4a";
        } else if (audioCodec.equals("mp3")) {
        	audioOutputPath = fileNameNoExtension +  ".mp3";
        } else if (audioCodec.startsWith("wma")) {
        	audioOutputPath = fileNameNoExtension +  ".wma";
        } else if (audioCodec.startsWith("ac3")) {
        	audioOutputPath = fileNameNoExtension +  ".ac3";
        } else if (audioCodec.startsWith("mp2")) {
        	audioOutputPath = fileNameNoExtension +  ".mp2";
        } else {
        	Log.w(P.Tag, "audioCodec not supported, the command could crash the device");
        	audioOutputPath =  fileNameNoExtension + "." + audioCodec;
        }
        // Overwritten on every call, so after a multi-file run it names the last prepared file,
        // and that is the file Play and Share open.
        audioFilePath = audioOutputPath; // for sharing for example...
        commandList.add(audioOutputPath);
        
        return commandList.toArray(new String[commandList.size()]);
        
    }
	

	@Override
	protected void onResume() {
		super.onResume();
    	Log.i(P.Tag, "ThirdStepTranscodingActivity onResume");

    	// houseKeeping runs when vkLogPath is null, before the log path is used further down.
    	if (vkLogPath == null) {
    		houseKeeping();
    	}
    	// A null audioCodec means there is no wizard state to run with. The event is logged and
    	// resetWiz is called, and no task starts.
    	if (audioCodec == null) {
    		Log.d(P.Tag, "resuming after long time, resetting wiz");

    		Bundle params1 = new Bundle();
    		params1.putString(FirebaseAnalytics.Param.ITEM_NAME, "Step3ResetWiz");
    		params1.putString(FirebaseAnalytics.Param.ITEM_ID, "9");

    		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params1);


    		resetWiz();
		} else {
			
			// The log is copied on every resume that has state, before deciding whether to start a
			// task.
			GeneralUtils.copyFileToFolder(vkLogPath, demoVideoFolder);
	    	if (isAlreadyRunTrans == false) {
				// At most one task starts per activity instance. In multi mode a null or empty
				// pathCodecArrayList starts nothing, and the status text is left unchanged.
				if (BaseActivity.isSingleFileSelection) {
					new TranscdingSingleVideoBackground(this).execute();
				} else {
					// multi
					if ((pathCodecArrayList != null) && (pathCodecArrayList.size() > 0)) {
						new TranscdingMultiFileTranscodeBackground(this).execute();
					}
				}
			}
		}
        


        
	}
	
	
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 
		 if (requestCode == BaseActivity.BROWSE_FOLDER) {
    		 Log.i(P.TAG, "requestCode is BROWSE_FOLDER");
    		 if (resultCode == RESULT_OK) {
					@SuppressWarnings("unchecked")
					List<LocalFile> chosenFile =
					(List) data.getSerializableExtra("results");
					LocalFile f = chosenFile.get(0);
					String path = f.getAbsolutePath();
					// open the chosen file in a player
					Intent audioIntent = new Intent(android.content.Intent.ACTION_VIEW);
					audioIntent.setDataAndType(Uri.parse("file://" + path), "audio/*");

					startActivity(audioIntent);
				}		
		 } else {
			 super.onActivityResult(requestCode, resultCode, data);
		 }
	 }
	

	 /**
	  * for multi files
	  *
	  */
	 private class TranscdingMultiFileTranscodeBackground extends AsyncTask<String, Integer, Integer> {
	
	    ProgressDialog progressDialog;
	    private boolean commandValidationFailedFlag = false;
	    /**
	     * The activity that owns the dialog and is used to look up PowerManager for the wake lock.
	     */
	    Activity _act;
	    
	    TranscdingMultiFileTranscodeBackground(BaseActivity act) {
	    	_act = act;
	    }

	    @Override
	    protected void onPreExecute() {
	    	isAlreadyRunTrans = true;
	        progressDialog =  new ProgressDialog(_act);
	        progressDialog.setMessage(getString(R.string.getting_all_audios));
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        // Progress is reported as the number of files handled so far.
	        progressDialog.setMax(pathCodecArrayList.size());
	        progressDialog.setProgress(0);
			progressDialog.show();

	    }
	
	    /**
	     * Deletes the old log first and holds a partial wake lock while it runs one command per
	     * list entry, in list order. The release sits in finally, so the lock is let go even if
	     * something throws outside the per-file catch. The paths argument is not read; the work
	     * comes from pathCodecArrayList.
	     */
	    @Override
		protected Integer doInBackground(String... paths) {
	        Log.i(P.Tag, "doInBackground started...");
	        
	        // delete vk.log
			boolean isDeleted = GeneralUtils.deleteFileUtil(vkLogPath);
			Log.i(P.Tag, "vk deleted: " + isDeleted);
			
			////////////
			// wake lock
			//NOTE: this requires that you have the 
			// uses-permission android:name="android.permission.WAKE_LOCK" 
			//set in the AndroidManifest.xml file.
			PowerManager pm = (PowerManager) _act.getSystemService(Context.POWER_SERVICE);
			// PARTIAL_WAKE_LOCK keeps the CPU running when the screen turns off, so a long
			// extraction is not suspended.
			WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"VK_LOCK");
					Log.d(P.Tag, "Acquire wake lock");
					wakeLock.acquire();
			// end of wake lock
			/////////////////
				
	        
	        LoadJNI vk = new LoadJNI();
	        try {
	        	
	        	for (int i=0; i<pathCodecArrayList.size(); i++) {
	        		String videoPath = pathCodecArrayList.get(i).path;
	        		String audioCodec = pathCodecArrayList.get(i).codec;
	        		// Entries with a null path or codec are skipped but still reported as
	        		// progress. Each file has its own try, so an exception on one file leaves the rest
	        		// to run.
	        		try {
	        		if ((audioCodec != null) && (videoPath != null)) {
						String[] complexCommand = prepareCommand(videoPath, audioCodec);
				        P.printCommand(complexCommand);
			        	vk.run(complexCommand, workFolder, getApplicationContext());
						// The log is copied after each file, before its return code is read from
						// vkLogPath. isOneTranscodingOK is OR-ed, so one success among many files
						// is enough for the ready screen.
						GeneralUtils.copyFileToFolder(vkLogPath, demoVideoFolder);
						// Set once a run ends with return code 0 in the log.
						isOneTranscodingOK |= "0".equals(GeneralUtils.getReturnCodeFromLog(vkLogPath));
						// Ends up as the video path of the last entry whose run did not throw. The
						// folder button derives its folder from it.
						outputPath = videoPath;
					}
	        		} catch (CommandValidationException e) {
	        			Log.e(P.TAG, "vk run exeption.", e);
	        			// A validation failure only marks this file, and the loop goes on with the
	        			// next entry.
	        			commandValidationFailedFlag = true;
	        			// Handle if FFmpeg Validation Failed
	        			statusCode = StatusCodes.ERROR_TRANS_FAILED;
	        		} catch (Throwable e) {
	        			Log.e(P.TAG, "vk run exeption.", e);
	        		}
	        		// Progress counts entries handled, success or not. With 3 entries the bar
	        		// steps through 1, 2 and 3 against the max of 3 set in onPreExecute.
	        		publishProgress(i + 1);
	        	}
	        	
	        
			} finally {
				
				////////////////
				// wake unlock
				if(wakeLock.isHeld()) {
					wakeLock.release();
				}else{
					Log.i(P.TAG, "Wake lock is already released, doing nothing");
				}
				// end of wake unlock
				////////////////
	        	
	        }
	        	Log.i(P.Tag, pathCodecArrayList.toString());
	        	Log.i(P.TAG, "doInBackground finished");
	        return null;
	    }
	    
	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	    		progressDialog.setProgress(progress[0]);
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	Log.i(P.TAG, "onCancelled");
	    	super.onCancelled();
	    }
	 
	 						
	    /**
	     * Still runs on the UI thread after doInBackground, because it matches AsyncTask's
	     * signature. The rc here is only logged. The message depends on isOneTranscodingOK, which
	     * may hold a success from an earlier file while the log shows a later failure.
	     */
	    protected void onPostExecute(Integer result) {
	      Log.i(P.TAG, "onPostExecute");
	      progressDialog.dismiss();
	      super.onPostExecute(result);
	      
	      // checking rc
		  String rc = null;
		  if (commandValidationFailedFlag) {
			  rc = "Command Validation Failed";
		  }
		  else {
			rc = GeneralUtils.getReturnCodeFromLog(vkLogPath);
		  }
		  Log.i(P.Tag, "rc: " + rc);
	      
		  // onPostExecute is already on the UI thread, so runOnUiThread runs the Runnable at once.
		  runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (isOneTranscodingOK) {
						// show done screen
						statusTextView.setText(getString(R.string.audio_ready));
						buttonsLayout.setVisibility(View.VISIBLE);
					} else {
						statusTextView.setText(getString(R.string.trans_failed_multi));
						buttonsLayout.setVisibility(View.GONE);
					}
				}
			});
	      
	    }
	
	}

	 
	 private class TranscdingSingleVideoBackground extends AsyncTask<String, Integer, Integer> {
	
	    ProgressDialog progressDialog;
	    private boolean commandValidationFailedFlag = false;
	    Activity _act;
	    
	    TranscdingSingleVideoBackground(BaseActivity act) {
	    	_act = act;
	    }

	    @Override
	    protected void onPreExecute() {
	    	// Only a plain message dialog is shown, because this task never calls publishProgress.
	    	isAlreadyRunTrans = true;
	        progressDialog =  new ProgressDialog(_act);
	        progressDialog.setMessage(getString(R.string.getting_audio));
			progressDialog.show();

	    }
	    
	    @Override
		protected Integer doInBackground(String... paths) {
	        Log.i(P.Tag, "doInBackground started...");
	        
	        // delete vk.log
			boolean isDeleted = GeneralUtils.deleteFileUtil(vkLogPath);
			Log.i(P.Tag, "vk deleted: " + isDeleted);
			
			////////////
			// wake lock
			//NOTE: this requires that you have the 
			// uses-permission android:name="android.permission.WAKE_LOCK" 
			//set in the AndroidManifest.xml file.
			PowerManager pm = (PowerManager) _act.getSystemService(Context.POWER_SERVICE);
			WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"VK_LOCK");
					Log.d(P.Tag, "Acquire wake lock");
					wakeLock.acquire();
			// end of wake lock
			/////////////////
				
	        
	        LoadJNI vk = new LoadJNI();
	        try {
						        
				// Uses the wizard's single videoFilePath and audioCodec from BaseActivity instead
				// of the list.
				String[] complexCommand = prepareCommand(BaseActivity.videoFilePath, BaseActivity.audioCodec);
		        P.printCommand(complexCommand);
	        	vk.run(complexCommand, workFolder, getApplicationContext());
	        	
	        	
				GeneralUtils.copyFileToFolder(vkLogPath, demoVideoFolder);
				// Reached only when vk.run returned without throwing.
				outputPath = videoFilePath;
				
	        } catch (CommandValidationException e) {
	        	Log.e(P.TAG, "vk run exception.", e);
	        	// Makes onPostExecute use the validation text as rc instead of reading the log.
	        	commandValidationFailedFlag = true;
	        	
			} catch (Throwable e) {
	        	Log.e(P.TAG, "vk run exception.", e);
	        	
			} finally {
				
				////////////////
				// wake unlock
				if(wakeLock.isHeld()) {
					wakeLock.release();
				}else{
					Log.i(P.TAG, "Wake lock is already released, doing nothing");
				}
				// end of wake unlock
				////////////////
	        	
	        }
	        
	    	Log.i(P.TAG, "doInBackground finished");
	        return null;
	    }
	 
	    @Override
	    protected void onCancelled() {
	    	Log.i(P.TAG, "onCancelled");
	    	super.onCancelled();
	    }
	 
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	    }
	 
	
	    protected void onPostExecute(Integer result) {
	      Log.i(P.TAG, "onPostExecute");
	      this.progressDialog.dismiss();
	      super.onPostExecute(result);
	      
	      // checking rc
		  String rc = null;
		  if (commandValidationFailedFlag) {
			rc = "Command Validation Failed";
		  }
		  else {
			rc = GeneralUtils.getReturnCodeFromLog(vkLogPath);
		  }
		  Log.i(P.Tag, "rc: " + rc);
		  // Assigned rather than OR-ed, so this run alone decides the message. An rc of null or
		  // "Command Validation Failed" gives false.
		  isOneTranscodingOK = "0".equals(rc);
	      
		  // The ready screen is shown only when the run ended with return code 0.
		  runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (isOneTranscodingOK) {
						// show done screen
						statusTextView.setText(getString(R.string.audio_ready));
						buttonsLayout.setVisibility(View.VISIBLE);
					} else {
						// On failure only the text changes; buttonsLayout keeps whatever
						// visibility it already had.
						statusTextView.setText(getString(R.string.trans_failed));
					}
				}
			});
	    }
	
	}

	 
}
