package com.netcompss.audiowiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the wizard as a user does: from the launcher, through the real buttons, with the pickers'
 * and the chooser's results handed back, on videos made by Debian's ffmpeg in external storage.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WizardTest {

	protected File storage;

	@Before
	public void resetWizard() {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
		Robolectric.buildContentProvider(VideoProvider.class).create("videos");
		storage = Environment.getExternalStorageDirectory();
		BaseActivity.currentStep = 0;
		BaseActivity.audioCodec = null;
		BaseActivity.audioFilePath = null;
		BaseActivity.videoFilePath = null;
		BaseActivity.isSingleFileSelection = true;
		BaseActivity.pathCodecArrayList = null;
		BaseActivity.vkLogPath = null;
		BaseActivity.outputPath = null;
	}

	/** A one second video made by ffmpeg, with an audio track in the codec given, or none for null. */
	protected File video(String name, String audioCodec) throws Exception {
		File file = new File(storage, name);
		List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y",
				"-f", "lavfi", "-i", "testsrc=duration=1:size=64x64:rate=5"));
		if (audioCodec != null) {
			command.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=duration=1", "-c:a", audioCodec));
		}
		command.add(file.getPath());
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		return file;
	}

	/** What ffprobe finds in the file: each stream's codec and type, then the format, comma separated. */
	protected static String probe(File file) throws Exception {
		Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
				"stream=codec_name,codec_type:format=format_name", "-of", "csv=p=0", file.getPath()).start();
		String out = new String(process.getInputStream().readAllBytes()).trim().replace('\n', ',');
		process.waitFor();
		return out;
	}

	/** The text of the step's status line. */
	protected static String status(Activity step) {
		return ((TextView) step.findViewById(R.id.status_tv)).getText().toString();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app from its launcher activity with the welcome screen done, and returns step 1. */
	protected FirstStepActivity launch() {
		P.setIsFirstUse(RuntimeEnvironment.getApplication(), false);
		return (FirstStepActivity) started(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
	}

	/** Creates the activity that the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static Activity started(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<? extends Activity> step = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(step, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The class of the activity that the given one started last. */
	protected static String startedClass(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Clicks Next and returns the step it started. */
	protected static Activity next(Activity step) {
		click(step, R.id.next_button);
		return started(step);
	}

	/** Hands the result back for the activity that the step started for a result last, and returns its intent. */
	protected static Intent result(Activity step, int resultCode, Intent data) {
		IntentForResult asked = shadowOf(step).getNextStartedActivityForResult();
		shadowOf(step).receiveResult(asked.intent, resultCode, data);
		idle();
		return asked.intent;
	}

	/** Step 2 in the mode given, reached from the launcher through step 1. */
	protected SecondStepSelectorActivity step2(boolean oneVideo) {
		FirstStepActivity step1 = launch();
		if (!oneVideo) {
			click(step1, R.id.multiFileRadioButton);
		}
		return (SecondStepSelectorActivity) next(step1);
	}

	protected static Intent picked(File video) {
		return new Intent().setData(Uri.parse("content://videos" + video.getPath()));
	}

	/** Step 2 after the system picker returned the video and its analysis ended. */
	protected SecondStepSelectorActivity analyzed(File video) {
		SecondStepSelectorActivity step2 = step2(true);
		result(step2, Activity.RESULT_OK, picked(video));
		return step2;
	}

	/**
	 * Opens the chooser that the step asked for, clicks the rows named (then OK, unless a click
	 * ended it), and hands its result back. Returns the rows the chooser showed first.
	 */
	protected static List<String> choose(Activity step, String... rows) {
		Intent asked = shadowOf(step).peekNextStartedActivityForResult().intent;
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, asked).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		ListView list = (ListView) layout.getChildAt(1);
		List<String> shown = rows(list);
		for (String row : rows) {
			int position = rows(list).indexOf(row);
			assertTrue(row + " in " + rows(list), position >= 0);
			list.performItemClick(null, position, position);
		}
		if (!chooser.isFinishing()) {
			layout.getChildAt(2).performClick();
		}
		result(step, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		return shown;
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add((String) list.getAdapter().getItem(i));
		}
		return rows;
	}

	/**
	 * Answers the MediaStore query of a content Uri whose path is a file here, as the picker's provider
	 * does; under any authority but "videos" it has no DATA column, as a documents provider.
	 */
	public static class VideoProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"videos".equals(uri.getAuthority())
					? MediaStore.MediaColumns.DATA : MediaStore.MediaColumns.DISPLAY_NAME});
			if (new File(uri.getPath()).isFile()) {
				cursor.addRow(new Object[] {uri.getPath()});
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "video/mp4";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
