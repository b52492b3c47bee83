/*
 * Replacement of the ffmpeg library's utilities (the library is not served), with the members the
 * app calls. No licence file ships with the app, and isLicenseValid always refuses.
 */
package com.netcompss.ffmpeg4android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class GeneralUtils {

	/** Start of the last line that LoadJNI.run writes to the log. */
	public static final String EXIT_CODE_LINE = "ffmpeg exit code: ";
	private static final String TAG = "ffmpeg4android";
	private static final String LICENSE_FILE_NAME = "license.lic";
	private static final String DEMO_VIDEO_NAME = "in.mp4";
	private static final int LICENSE_NOT_VALID = -1;
	private static final int PERMISSIONS_REQUEST_CODE = 1;

	/**
	 * From Android M on, asks for the storage and internet permissions that are not granted yet.
	 * The flag has no use in this replacement.
	 */
	public static void checkForPermissionsMAndAbove(Activity activity, boolean flag) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET}) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (!missing.isEmpty()) {
			activity.requestPermissions(missing.toArray(new String[missing.size()]), PERMISSIONS_REQUEST_CODE);
		}
	}

	public static boolean deleteFileUtil(String path) {
		return new File(path).delete();
	}

	/** Copies the file into the folder under the same name; a missing file is only logged. */
	public static void copyFileToFolder(String filePath, String folderPath) {
		File source = new File(filePath);
		if (!source.isFile()) {
			Log.w(TAG, "nothing to copy: " + filePath);
			return;
		}
		try (InputStream in = new FileInputStream(source)) {
			copy(in, new File(folderPath, source.getName()));
		} catch (IOException e) {
			Log.e(TAG, "can't copy " + filePath + " to " + folderPath, e);
		}
	}

	public static void copyLicenseFromAssetsToSDIfNeeded(Activity activity, String workFolder) {
		copyAssetIfNeeded(activity, LICENSE_FILE_NAME, workFolder);
	}

	public static void copyDemoVideoFromAssetsToSDIfNeeded(Activity activity, String demoVideoFolder) {
		new File(demoVideoFolder).mkdirs();
		copyAssetIfNeeded(activity, DEMO_VIDEO_NAME, demoVideoFolder);
	}

	/** No licence key exists for this replacement, so the answer is always a refusal. */
	public static int isLicenseValid(Context context, String workFolder) {
		Log.w(TAG, "no valid licence in " + workFolder);
		return LICENSE_NOT_VALID;
	}

	/** The exit code that LoadJNI.run wrote at the end of the log, or null where there is none. */
	public static String getReturnCodeFromLog(String logPath) {
		String rc = null;
		try (BufferedReader reader = new BufferedReader(new FileReader(logPath))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(EXIT_CODE_LINE)) {
					rc = line.substring(EXIT_CODE_LINE.length());
				}
			}
		} catch (IOException e) {
			Log.w(TAG, "can't read " + logPath + ": " + e.getMessage());
		}
		return rc;
	}

	private static void copyAssetIfNeeded(Context context, String assetName, String folder) {
		File target = new File(folder, assetName);
		if (target.exists()) {
			return;
		}
		try (InputStream in = context.getAssets().open(assetName)) {
			copy(in, target);
		} catch (IOException e) {
			Log.i(TAG, assetName + " is not shipped in the assets");
		}
	}

	private static void copy(InputStream in, File target) throws IOException {
		try (OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
	}
}
