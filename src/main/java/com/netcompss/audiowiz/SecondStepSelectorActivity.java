/*
 * Lets the user pick one video or a set of videos, then runs an ffmpeg-style command with only an
 * input file on each in a background task to find its audio codec before moving on. selectVideos
 * opens either the system picker or the bundled FileChooserActivity. onActivityResult sends the
 * result through handleAndroidPicker or handleInternalPicker, which fill videoFilePath or
 * _selectedFilesPathsArr and set statusCode. On SUCCESS one of two AsyncTasks runs the command
 * under a partial wake lock, reads the codec from the log at vkLogPath, sends an analytics event
 * and updates the status text. statusCode is the shared state: the Next button moves on only while
 * it holds SUCCESS, and most other fields used here are inherited from BaseActivity.
 */
package com.netcompss.audiowiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.netcompss.ffmpeg4android.CommandValidationException;
import com.netcompss.ffmpeg4android.GeneralUtils;
import com.netcompss.loader.LoadJNI;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * isSingleFileSelection is inherited and only read here, and it picks the whole flow. One file
 * goes through either picker and the single-file task. Many files go through the internal chooser
 * and the multi-file task.
 */
public class SecondStepSelectorActivity extends BaseActivity {

    private TextView statusTextView;
    private Button selectButton;
    /**
     * Set only by the switch, which is live only in single mode. onActivityResult reads it again
     * when the result arrives to choose a handler, so the handler matches the picker only if the
     * flag still holds the value it had when the picker was launched.
     */
    private boolean isAdvSelection = false;
    private Switch advSwitch;
    /**
     * Starts as UNDEF in onCreate. The pick handlers set it, and the single-file task overwrites
     * it on failure. Any value other than SUCCESS makes the Next button shake the select button
     * instead of moving on.
     */
    private StatusCodes statusCode;
    /**
     * onActivityResult checks only for the multi code; every other request code is treated as a
     * single-file pick.
     */
    private static int PICK_FILE_REQUEST_CODE = 1253;
    private static int PICK_MULTI_FILE_REQUEST_CODE = 1254;

    /**
     * Absolute paths from the multi chooser. The list is created on first use and appended to on
     * each successful multi pick. The multi task sets it back to null when it finishes, so the
     * next pick starts a new list.
     */
    protected ArrayList<String> _selectedFilesPathsArr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second_step);


        // Prepare navigation buttons
        initNavButtons();

        // UNDEF blocks the Next button until a pick succeeds.
        statusCode = StatusCodes.UNDEF;

        advSwitch = (Switch)findViewById(R.id.advSwitch);
        // The switch only matters in single mode; multi mode always uses the internal chooser, so
        // the switch is hidden there.
        if(isSingleFileSelection==true){
            advSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (advSwitch.isChecked()) {
                        isAdvSelection = true;
                        Log.d(P.Tag, "isAdvSelection true");
                    }else {
                        isAdvSelection = false;
                        Log.d(P.Tag, "isAdvSelection false");
                    }
                }
            });
        }else{
            advSwitch.setVisibility(View.GONE);
        }

        final Button nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(P.Tag, "nextButton clicked");
                // After a single-file analysis fails, statusCode becomes ERROR_CANT_FIND_AUDIO, so
                // Next stays blocked until a new pick succeeds.
                if (statusCode.equals(StatusCodes.SUCCESS)) {
                    callNextAct(true);

                }else {
                    final Animation animShake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                    selectButton.startAnimation(animShake);
                }
            }
        });

        statusTextView = (TextView)findViewById(R.id.status_tv);
        if(isSingleFileSelection == false) {
            statusTextView.setText(this.getString(R.string.select_folder));
        }
        // selectButton must be assigned before selectVideos launches a picker, because the cancel
        // path in onActivityResult shakes it.
        selectButton = (Button)findViewById(R.id.selectButton);
        // Opens a picker as soon as the screen is created, so the user does not have to press the
        // button first.
        selectVideos();
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectVideos();

            }
        });

    }

    private void selectVideos(){
        if(isSingleFileSelection==false) {
            Log.d(P.Tag, "Multi file selection");

            //Create a new Intent for the internal file chooser with multi selection
            Intent intent = new Intent(SecondStepSelectorActivity.this, FileChooserActivity.class);
            String pickPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            Log.d(P.TAG, "pickPath: " + pickPath);
            // The cast picks the Parcelable overload of putExtra. This launch differs from the
            // advanced single-file one only by the multi_selection extra and the request code.
            intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
            intent.putExtra("regex_filename_filter", P.SELECTOR_VID_STR);
            intent.putExtra("multi_selection", true);
            //Start the internal file chooser
            startActivityForResult(intent, PICK_MULTI_FILE_REQUEST_CODE);

        }else {
            if (isAdvSelection) {
                //Create a new Intent for the internal file chooser
                Intent intent = new Intent(SecondStepSelectorActivity.this, FileChooserActivity.class);
                String pickPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                Log.d(P.TAG, "pickPath: " + pickPath);
                intent.putExtra("rootpath", (Parcelable) new LocalFile(pickPath));
                intent.putExtra("regex_filename_filter", P.SELECTOR_VID_STR);
                //Start the internal file chooser
                startActivityForResult(intent, PICK_FILE_REQUEST_CODE);

            } else {
                // The system picker returns a Uri, which handleAndroidPicker turns into a file
                // path. The read-permission flag lets that Uri be queried afterwards.
                Uri startUri = Uri.fromFile(Environment.getExternalStorageDirectory());
                Intent intent = new Intent();
                //use standard intent to pick a video
                intent.setAction(Intent.ACTION_PICK);
                intent.setDataAndType(startUri, "video/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, PICK_FILE_REQUEST_CODE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Multi results always come from the internal chooser. For single picks, isAdvSelection is
        // read again to match the picker that was launched.
        if(requestCode == PICK_MULTI_FILE_REQUEST_CODE) {
            Log.i(P.Tag, "handleInternalPicker folder");
            handleInternalPicker(requestCode, resultCode, data);
        }else {
            if (isAdvSelection) {
                Log.i(P.Tag, "handleInternalPicker file");
                handleInternalPicker(requestCode, resultCode, data);
            } else {
                handleAndroidPicker(requestCode, resultCode, data);
            }
        }

        // statusCode is not reset before the handlers run, so this dispatch acts on whatever value
        // they leave. SUCCESS starts the task that matches the mode, and the error values only
        // change the status text.
        if(statusCode == StatusCodes.SUCCESS && isSingleFileSelection == true) {
            TranscdingSingleFileInfoBackground bkgTask = new TranscdingSingleFileInfoBackground(this);
            bkgTask.execute();
        }else if(statusCode == StatusCodes.SUCCESS && isSingleFileSelection == false){
            TranscdingMultiFileInfoBackground bkgTask2 = new TranscdingMultiFileInfoBackground(this);
            bkgTask2.execute();

        }else if(statusCode == StatusCodes.ERROR_NETWORKED_FILE) {
            statusTextView.setText(this.getString(R.string.file_analyze_status_fail_networked_file));

        }else if(statusCode == StatusCodes.ERROR_URI_PARSE) {
            statusTextView.setText(this.getString(R.string.file_analyze_status_fail_networked_file));

        }else if(statusCode == StatusCodes.ERROR_FILE_SELECTION_CANCELED) {
            // On cancel, the message depends on the mode, and the shake points the user back to
            // the select button.
            if(isSingleFileSelection) {
                statusTextView.setText(this.getString(R.string.file_not_selected_single));
            }else {
                statusTextView.setText(this.getString(R.string.file_not_selected_multi));
            }

            final Animation animShake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
            selectButton.startAnimation(animShake);
        }
    }

    /**
     * Handles only PICK_FILE_REQUEST_CODE. A cancel sets ERROR_FILE_SELECTION_CANCELED. RESULT_OK
     * with a null Uri changes nothing, so statusCode keeps its earlier value.
     */
    private void handleAndroidPicker(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_FILE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                // Get the video Uri from data
                Uri uri = data.getData();
                Log.d(P.Tag, "Android Picker: " + uri);
                if (uri != null) {
                    videoFilePath = uri.toString();
                    // Content Uris are resolved to a file path and file Uris give their own path.
                    // For other schemes videoFilePath keeps the Uri string and statusCode is left
                    // as it was.
                    if (videoFilePath.toLowerCase().startsWith("content://")) {
                        // A null path from the MediaStore query becomes ERROR_URI_PARSE, which
                        // onActivityResult reports with the networked-file message.
                        String filePath = getRealPathFromURI(uri);
                        if ((videoFilePath != null) && (filePath == null)) {
                            Log.e(P.Tag, "can't resolve content Uri");
                            statusCode = StatusCodes.ERROR_URI_PARSE;
                        } else if ((filePath == null) && (videoFilePath == null)) {
                            Toast.makeText(this, "Failed to locate file, make sure The file exists locally", Toast.LENGTH_LONG).show();

                            statusCode = StatusCodes.ERROR_NETWORKED_FILE;

                        } else {
                            videoFilePath = filePath;
                            statusCode = StatusCodes.SUCCESS;
                        }
                    } else if ("file".equals(uri.getScheme())) {
                        videoFilePath = uri.getPath();
                        statusCode = StatusCodes.SUCCESS;
                    }
                }

                Log.i(P.Tag, "Got videoFilePath: " + videoFilePath);

            } else {
                Log.i(P.Tag, "Back from pick with cancel status");
                statusCode = StatusCodes.ERROR_FILE_SELECTION_CANCELED;
            }
        }
    }


    /**
     * Both modes read the "results" extra as a List of File. A cancel in either mode sets
     * ERROR_FILE_SELECTION_CANCELED.
     */
    private void handleInternalPicker(int requestCode, int resultCode, Intent data) {
        //Check if the result is ok
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_FILE_REQUEST_CODE) {
                List<File> fileList = (List<File>) data.getSerializableExtra("results");
                String filePath = null;
                // The loop leaves filePath at the last entry. For a one-file result such as
                // [clip.mp4], that is the absolute path of clip.mp4.
                for (File f : fileList) {
                    filePath = f.getAbsolutePath();
                }
                Log.d(P.TAG, "Internal Picker completed: " + filePath);

                videoFilePath = filePath;
                statusCode = StatusCodes.SUCCESS;
            }else if(requestCode == PICK_MULTI_FILE_REQUEST_CODE) {
                // Cleared before the size check, so an empty selection leaves it null. A non-empty
                // one gets a fresh list for the multi task to fill with PathCodec entries.
                pathCodecArrayList = null;
                List<File> fileList = (List<File>) data.getSerializableExtra("results");
                if(fileList != null && fileList.size() > 0) {
                    File f = fileList.get(0);
                    // The absolute path of the first selected entry itself, not its parent folder,
                    // is what becomes videosFolderPath.
                    String dirpath = f.getAbsolutePath();
                    Log.i(P.TAG, "OK, got files from selector: " + fileList.size());


                    if (_selectedFilesPathsArr == null) {
                        _selectedFilesPathsArr = new ArrayList<String>();
                    }

                    if (pathCodecArrayList == null) {
                        pathCodecArrayList = new ArrayList<PathCodec>();
                    }

                    // Paths are appended in the order the chooser returned them. The multi task
                    // analyzes them in that same order.
                    for (File file: fileList) {
                        Log.d(P.TAG, "Got file: " + file.getAbsolutePath());
                        _selectedFilesPathsArr.add(file.getAbsolutePath());
                    }

                    videosFolderPath = dirpath;
                    statusCode = StatusCodes.SUCCESS;

                }else{
                    Log.w(P.Tag, "no files selected");
                    statusCode = StatusCodes.ERROR_FILE_SELECTION_CANCELED;
                }
            }

        }else {
            Log.i(P.Tag, "Back from pick with cancel status");
            statusCode = StatusCodes.ERROR_FILE_SELECTION_CANCELED;
        }
    }

    /**
     * MediaStore.Images.Media.DATA is the shared media DATA column name, so the same projection
     * also works for a video content Uri.
     */
    @SuppressWarnings("deprecation")
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        String retVal = null;
        if(cursor != null) {
            // Returns null when the provider returns no cursor, an empty one or one without DATA.
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index >= 0) {
                    retVal = cursor.getString(column_index);
                }
            }
            // The cursor is closed whether or not a row or the column was found.
            cursor.close();
        }
        return retVal;

    }

    /**
     * Analyzes the single picked file: a wake lock is held around one run, then the codec is read
     * from the log and the result is shown. Its only status change is to ERROR_CANT_FIND_AUDIO on
     * failure; on success it leaves the SUCCESS set by the pick handler.
     */
    private class TranscdingSingleFileInfoBackground extends AsyncTask<String, Integer, Integer> {

        ProgressDialog progressDialog;

        /**
         * The field initializer copies videoFilePath when the task is constructed, so the task
         * must be created after the pick handler has set the path, as onActivityResult does.
         */
        String[] complexCommand = {"ffmpeg", "-i", videoFilePath};
        Activity _act;
        /**
         * When set, onPostExecute reports a fixed string instead of reading a return code from the
         * log.
         */
        private boolean commandValidationFailedFlag = false;

        TranscdingSingleFileInfoBackground(BaseActivity act){
            _act = act;
        }
        @Override
        protected void onPreExecute() {

            // The dialog is built in onPreExecute, which runs on the UI thread, and is dismissed
            // first thing in onPostExecute.
            progressDialog = new ProgressDialog(_act);
            progressDialog.setMessage(SecondStepSelectorActivity.this.getString(R.string.analyzing_file));
            progressDialog.show();

        }

        @Override
        protected Integer doInBackground(String... paths) {
            Log.i(P.Tag, "doInBackground started...");

            // deleting the log for new run
            boolean isDeleted = GeneralUtils.deleteFileUtil(vkLogPath);
            Log.i(P.Tag, "vk deleted: " + isDeleted);

            PowerManager pm = (PowerManager) _act.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the command runs with the screen
            // off. The finally block releases it on every path, including thrown errors.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");


            Log.d(P.Tag, "Acquire wake lock");
            wl.acquire();

            LoadJNI vk = new LoadJNI();
            try {

                vk.run(complexCommand, workFolder, getApplicationContext());

                // copy vk.log to the demo folder for debugging
                GeneralUtils.copyFileToFolder(vkLogPath, demoVideoFolder);
                // A null codec marks the analysis as failed. A non-null one leaves statusCode at
                // SUCCESS and stores the codec in the inherited audioCodec.
                audioCodec = P.getAudioCodecFromLog(vkLogPath);
                Log.i(P.Tag, "audioCodec: " + audioCodec);
                if (audioCodec == null) {
                    statusCode = StatusCodes.ERROR_CANT_FIND_AUDIO;
                }


            } catch (CommandValidationException e) {
                Log.e(P.TAG, "vk run exeption.", e);
                statusCode = StatusCodes.ERROR_CANT_FIND_AUDIO;
                commandValidationFailedFlag = true;
            

            } catch (Throwable e) {
                Log.e(P.TAG, "vk run exeption.", e);
                statusCode = StatusCodes.ERROR_CANT_FIND_AUDIO;

            } finally {
                // Releasing a wake lock that is not held throws a RuntimeException, so the isHeld
                // check guards the release.
                if (wl.isHeld()) {
                    wl.release();
                }
                else{
                    Log.i(P.TAG, "Wake lock is already released, doing nothing");
                }
            }
            Log.i(P.TAG, "doInBackground finished");
            // The null result is passed to onPostExecute, which only hands it on to super.
            return null;
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {


        }

        @Override
        protected void onCancelled() {
            Log.i(P.TAG, "onCancelled");
            super.onCancelled();
        };

        @Override
        protected void onPostExecute(Integer result) {
            Log.i(P.TAG, "onPostExecute");
            progressDialog.dismiss();
            super.onPostExecute(result);

            // rc is sent as the ITEM_ID of a VIEW_ITEM event with ITEM_NAME SecondStepSingleFile,
            // so each analysis is logged with its outcome.
            String rc = null;
            if (commandValidationFailedFlag) {
                rc = "Command Validation Failed";
            }
            else {
                rc = GeneralUtils.getReturnCodeFromLog(vkLogPath);
            }
            Log.i(P.Tag, "rc: " + rc);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "SecondStepSingleFile");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, rc);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

            // Only two outcomes change the screen: the codec failure shows its message, and
            // SUCCESS shows the analyzed text and shakes Next to prompt the user. Any other status
            // leaves the text as it is.
            SecondStepSelectorActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (statusCode == StatusCodes.ERROR_CANT_FIND_AUDIO) {
                        statusTextView.setText(SecondStepSelectorActivity.this.getString(R.string.cant_find_audio_codec));
                    }else if(statusCode == StatusCodes.SUCCESS) {
                        statusTextView.setText(SecondStepSelectorActivity.this.getString(R.string.file_analyze_status));
                        Button nextButton = (Button) findViewById(R.id.next_button);
                        final Animation animShake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                        nextButton.startAnimation(animShake);
                    }
                }});
        }

    }

    /**
     * Runs the same analysis once per selected path and records a PathCodec for each, sharing one
     * LoadJNI object and one wake lock. It needs pathCodecArrayList and _selectedFilesPathsArr to
     * be non-null, which handleInternalPicker ensures before onActivityResult starts it. It never
     * changes statusCode.
     */
    private class TranscdingMultiFileInfoBackground extends AsyncTask<String, Integer, Integer> {

        ProgressDialog progressDialog;

        /**
         * Slot 2 starts as videoFilePath but is overwritten with each selected path before every
         * run, so its initial value is never used.
         */
        String[] complexCommand = {"ffmpeg", "-i", videoFilePath};
        Activity _act;
        private boolean commandValidationFailedFlag = false;

        TranscdingMultiFileInfoBackground(BaseActivity act){
            _act = act;
        }
        @Override
        protected void onPreExecute() {

            progressDialog = new ProgressDialog(_act);
            progressDialog.setMessage(SecondStepSelectorActivity.this.getString(R.string.analyzing_file));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The maximum is the number of files, and each file publishes its one-based index.
            // With 3 paths the bar goes 1, 2, 3 and ends full.
            progressDialog.setMax(_selectedFilesPathsArr.size());
            progressDialog.setProgress(0);
            progressDialog.show();

        }

        @Override
        protected Integer doInBackground(String... paths) {
            Log.i(P.Tag, "doInBackground started...");

            // deleting the log for new run
            boolean isDeleted = GeneralUtils.deleteFileUtil(vkLogPath);
            Log.i(P.Tag, "vk deleted: " + isDeleted);

            PowerManager pm = (PowerManager) _act.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VK_LOCK");


            Log.d(P.Tag, "Acquire wake lock");
            wl.acquire();

            LoadJNI vk = new LoadJNI();

            try {
                int currNdx = 0;
                for (currNdx = 0; currNdx < _selectedFilesPathsArr.size(); currNdx++)	{
                    String path = _selectedFilesPathsArr.get(currNdx);
                    // The one command array is reused, and only the input slot changes for each
                    // file.
                    complexCommand[2] = path;
                    // Each file has its own try, so an exception on one file leaves the rest to run.
                    try {
                    P.printCommand(complexCommand);

                    vk.run(complexCommand, workFolder, getApplicationContext());
                    // copy vk.log to the demo folder for debugging
                    GeneralUtils.copyFileToFolder(vkLogPath, demoVideoFolder);

                    // Handle each file
                    String codec = P.getAudioCodecFromLog(vkLogPath);
                    // A file with no detected codec is still recorded with a null codec, so every
                    // analyzed path gets one entry and the loop goes on. The shared codec keeps the
                    // one an earlier file of this choice found, so a silent file does not clear it.
                    if (codec != null || currNdx == 0) {
                        // Example: codecs aac, null, mp3 give aac at index 0, keep aac at index 1
                        // and end as mp3. A null at index 0 sets audioCodec to null, which drops
                        // any value left from an earlier choice.
                        audioCodec = codec;
                    }
                    // A file whose run or log copy throws skips this add, so the list can hold
                    // fewer entries than were selected.
                    pathCodecArrayList.add(new PathCodec(path, codec));
                    Log.i(P.Tag, "audioCodec: " + codec);
                    if (codec == null) {
                        Log.w(P.Tag, "multi ERROR_CANT_FIND_AUDIO codec");
                        // continue to next file
                    }
                    } catch (CommandValidationException e) {
                        Log.e(P.TAG, "vk run exeption.", e);
                        // One failed validation marks the whole batch, so the analytics rc becomes
                        // the fixed string even if the other files succeeded.
                        commandValidationFailedFlag = true;
                    } catch (Throwable e) {
                        Log.e(P.TAG, "vk run exeption.", e);
                    }
                    // The bar shows the number of files analyzed so far, up to its maximum.
                    this.publishProgress(currNdx + 1);
                }


            } finally {
                // Same guard as in the single-file task: releasing a lock that is not held would
                // throw.
                if (wl.isHeld()) {
                    wl.release();
                }
                else{
                    Log.i(P.TAG, "Wake lock is already released, doing nothing");
                }
            }
            // Logs every path with its codec, nulls included, as one string.
            Log.i(P.Tag, pathCodecArrayList.toString());
            Log.i(P.TAG, "doInBackground finished");
            return null;
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            // progress[0] is the count of files done so far, as sent by publishProgress.
            progressDialog.setProgress(progress[0]);

        }

        @Override
        protected void onCancelled() {
            Log.i(P.TAG, "onCancelled");
            super.onCancelled();
        };

        @Override
        protected void onPostExecute(Integer result) {
            Log.i(P.TAG, "onPostExecute");
            progressDialog.dismiss();
            super.onPostExecute(result);
            // Clearing the list means the next multi pick starts empty instead of adding to the
            // paths already analyzed.
            _selectedFilesPathsArr = null;

            // The return code comes from the log as it stands after the last file, unless any file
            // failed validation.
            String rc = null;
            if (commandValidationFailedFlag) {
                rc = "Command Validation Failed";
            }
            else {
                rc = GeneralUtils.getReturnCodeFromLog(vkLogPath);
            }
            Log.i(P.Tag, "rc: " + rc);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "SecondStepMultiFile");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, rc);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

            // This task leaves statusCode alone, so it still holds the SUCCESS that started it
            // unless another pick result changed it meanwhile. Files with no codec still lead to
            // the analyzed text.
            SecondStepSelectorActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (statusCode == StatusCodes.ERROR_CANT_FIND_AUDIO) {
                        statusTextView.setText(SecondStepSelectorActivity.this.getString(R.string.cant_find_audio_codec));
                    }else if(statusCode == StatusCodes.SUCCESS) {
                        statusTextView.setText(SecondStepSelectorActivity.this.getString(R.string.file_analyze_status));
                        Button nextButton = (Button) findViewById(R.id.next_button);
                        final Animation animShake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                        nextButton.startAnimation(animShake);
                    }
                }});
        }

    }

    /**
     * Android calls onActivityResult before onResume when a picker returns, so the log copy below
     * also runs after each pick.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(P.Tag, "SecondStepSelectorActivity onResume");
        // A null vkLogPath leads to houseKeeping, which the tasks depend on, since they read
        // vkLogPath.
        if (vkLogPath == null) {
            //first launching the app
            houseKeeping();
        }
        //Copy vk log for debugging
        GeneralUtils.copyFileToFolder(vkLogPath, demoVideoFolder);

    }

}
