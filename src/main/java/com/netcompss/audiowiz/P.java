/*
 * Preference screen for the app, plus static helpers that read and write its settings in the
 * default SharedPreferences under the keys "OutputFolder", "is_auto_folder", "is_first_use" and
 * "is_show_welcome". setOutputFolder keeps "is_auto_folder" in step with the stored folder, and
 * getOutputFolder supplies a default when none is stored. The remaining helpers split file paths,
 * print command arrays and pull the audio codec out of a log file.
 */
package com.netcompss.audiowiz;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.RandomAccessFile;

/**
 * The app preference screen and the default values 
 * and getter and setters for those values and manually
 * defined values.
 */
public class P extends PreferenceActivity {
	
	public static String Tag = "AudioWiz";
	public static String TAG = "AudioWiz";
	/**
	 * (?si) makes the match case-insensitive with dot matching newlines; a name matches when it
	 * ends in one of the listed extensions, so "clip.MP4" matches.
	 */
	public static final String SELECTOR_VID_STR = "(?si).*\\.(mp4|webm|h264|m4v|mts|avi|mpeg|mpg|mov|3gp|3g2|flv|avi|asf|mov|rm|swf|vob|mkv|wmv)$";
	/**
	 * Same pattern form for audio: "Song.MP3" matches, "song.mp3.txt" does not.
	 */
	public static final String SELECTOR_AUDIO_STR = "(?si).*\\.(mp3|mp2|wav|ogg|aac|aax|wma|m4a)$";

	public static final String DEFAULT_OUTPUT_FOLDER_NAME = "audiowiz";


	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment replaces the whole content view, so the screen shows only the preferences
		// from R.xml.prefs.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();
	    
	}
	
	public static class MyPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			Log.d(Tag, "MyPreferenceFragment onCreate");
			
			// Because getOutputFolder falls back to a default, this test always passes, so every
			// time the screen opens it stores is_auto_folder as false before inflating the
			// preferences.
			if (P.getOutputFolder(getActivity().getApplicationContext()) != null) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("is_auto_folder", false);
				editor.commit();
			}
			addPreferencesFromResource(R.xml.prefs);
		}
	}
    
    public static boolean isAutoFolder(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The key defaults to true when it has never been stored.
		boolean isAuto = prefs.getBoolean("is_auto_folder", true);
		Log.d(Tag, "isAutoFolder: " + isAuto);
		return isAuto;
	}
	
	public static void setAutoFolder(Context context, boolean isAuto) {
		Log.i(Tag, "setAutoFolder: " + isAuto);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("is_auto_folder", isAuto);
		editor.commit();
	}
	
	public static void setOutputFolder(Context context, String path) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Storing null through putString removes the key, so getOutputFolder then returns the
		// default again.
		editor.putString("OutputFolder", path);
		editor.commit();
		// A stored folder turns automatic folder choice off; null turns it back on.
		if (path != null) {
			P.setAutoFolder(context, false);
		} else {
			P.setAutoFolder(context, true);
		}
		Log.i(Tag, "OutputFolder: " + path + " set to persistent preferences");

	}
	
	/**
	 * Never returns null. The default is external storage + "/audiowiz/", ending with "/" like the
	 * folder the menu stores, because file names are appended to it directly.
	 */
	public static String getOutputFolder(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String outputFolderPath = prefs.getString("OutputFolder", null);
		if (outputFolderPath == null) {
			Log.w(Tag, "outputFolder from prefs is null, using default");
			outputFolderPath = Environment.getExternalStorageDirectory() + "/" + DEFAULT_OUTPUT_FOLDER_NAME + "/";
		}
		return outputFolderPath;
	}
	
	public static void setIsFirstUse(Context context, boolean isFirstUse) {
		Log.i(Tag, "isFirstUse: " + isFirstUse);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("is_first_use", isFirstUse);
		editor.commit();
	}
	
	public static boolean isFirstUse(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Missing key means the app has not recorded any use yet, so the answer is true.
		return prefs.getBoolean("is_first_use", true); // first use is true
	}
	
	
	
	public static boolean isShowWelcome(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("is_show_welcome", false); // don't show by default
	}
	
	/**
	 * Logs the command as one line, for example {"ffmpeg","-i","a.mp3"} for a three-part array.
	 */
	public static void printCommand(String[] cmd) {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		for (int i = 0; i < cmd.length; i++) {
			sb.append("\"");
			sb.append(cmd[i]);
			sb.append("\"");
			if (i < cmd.length-1) {
				sb.append(",");
			}
		}		
		sb.append("}");
		Log.d(TAG, sb.toString());
	}
	
	
	/**
	 * Reads the audio codec name from the last part of the given log.
	 *
	 * @param logPath path of the log file
	 * @return the codec of the first " Audio: " line found, or null
	 */
	public static String getAudioCodecFromLog(String logPath) { 
		String audioCodec = null;
		Log.d(P.Tag, "getAudioCodecFromLog start");
		try (RandomAccessFile raf = new RandomAccessFile(logPath, "r")) {
			long seekPoint = 0;
			// Only the last 1300 bytes are scanned: a 5000-byte log is read from byte 3700, while
			// a shorter log gives a negative value and is read from the start.
			long seekLength = raf.length() - 1300;
			if (seekLength >= 0) {
				seekPoint = seekLength;
			}
			Log.d(P.Tag, "seekLocation: " + seekPoint);
			raf.seek(seekPoint);
			String line;  
			while((line = raf.readLine()) != null) {
				if (line.contains(" Audio: ")) {
					int audioIndex = line.indexOf(" Audio: ");
					String audioDetails = line.substring(audioIndex + " Audio: ".length());
					// The codec is the word after " Audio: ", for example "aac" from " Audio: aac
					// (LC), 44100 Hz" or "mp3" from " Audio: mp3, 44100 Hz". Without a following
					// space or comma substring throws, and the method returns null.
					audioCodec = audioDetails.substring(0, audioDetails.replace(',', ' ').indexOf(" "));
					break;
				}
			  }//while read lines

		}// try 
		catch (Exception e) {
			// Any failure, including a missing file, is logged and leaves audioCodec null.
			Log.e(TAG, e.getMessage());
		}	
		Log.d(P.Tag, "getAudioCodecFromLog finished");
		return audioCodec;
	}
	

    public static String getVersionName(Context context){
        String appVersion = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the method returns the empty string it started with.
            Log.w(TAG, "No version code found, returning -1");
        }
        return appVersion;
    }
    
	/**
	 * Needs a dot after the last "/"; without one, substring throws. Example: "/sdcard/My
	 * song.v2.mp3" gives name "My song.v2" and ext "mp3", which become "My_song_v2.mp3".
	 */
	public static String getValidFileNameFromPath(String path) {
		int lastSlash = path.lastIndexOf("/") + 1;
		int lastDot = path.lastIndexOf(".");
		String fileName = path.substring(lastSlash, lastDot);
		String ext = path.substring(lastDot+1);
		Log.d(TAG, "name: " + fileName + " ext: " + ext);
		fileName = fileName.replaceAll("\\Q.\\E", "_");
		fileName = fileName.replaceAll(" ", "_");
		fileName = fileName + "." + ext;
		return fileName;
	}
	
	/**
	 * Example: "/x/a.mp3" gives "a"; a path with no dot throws.
	 */
	public static String getFileNameFromPath(String path) {
		int lastSlash = path.lastIndexOf("/") + 1;
		int lastDot = path.lastIndexOf(".");
		return path.substring(lastSlash, lastDot);
	}
	
	/**
	 * Example: "/x/a.mp3" gives "/x/a".
	 */
	public static String getPathBeforeLastDot(String path) {
		int lastDot = path.lastIndexOf(".");
		return path.substring(0, lastDot);
	}
	
	/**
	 * Example: "/x/a.mp3" gives "/x" with no trailing "/"; a path with no "/" makes substring(0,
	 * -1) throw.
	 */
	public static String getFolderPathFromFilePath(String filePath) {
		int lastSlash = filePath.lastIndexOf("/");
		return filePath.substring(0, lastSlash);
	}


}
