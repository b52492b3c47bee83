/*
 * Drives step 2 in both of its modes against one-second videos made by ffmpeg. In single mode the
 * video comes back from the system picker as a content Uri that WizardTest.VideoProvider answers;
 * in multi mode several videos come back from the file chooser. Each pick is expected to be
 * probed, leaving the codec in BaseActivity.audioCodec or path-codec pairs in pathCodecArrayList,
 * and the status line reports the outcome. The failure cases check that Next then stays on step 2.
 */
package com.netcompss.audiowiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

public class SecondStepSelectorActivityTest extends WizardTest {

	@Test
	public void oneVideoFromTheSystemPickerIsProbedForItsAudioCodec() throws Exception {
		File video = video("clip.mp4", "aac");
		SecondStepSelectorActivity step2 = step2(true);
		Intent picker = result(step2, Activity.RESULT_OK, picked(video));
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals("video/*", picker.getType());

		assertEquals(video.getPath(), BaseActivity.videoFilePath);
		assertEquals("aac", BaseActivity.audioCodec);
		assertEquals(step2.getString(R.string.file_analyze_status), status(step2));
		assertTrue(next(step2) instanceof ThirdStepTranscodingActivity);
	}

	@Test
	public void advancedSwitchPicksTheVideoInTheChooser() throws Exception {
		// The libmp3lame encoder writes an mp3 stream, so the probed codec is expected to read
		// "mp3".
		video("clip.mp4", "libmp3lame");
		SecondStepSelectorActivity step2 = step2(true);
		// The picker request made on start is dropped here, so that choose() peeks the chooser
		// request opened by the select button.
		shadowOf(step2).getNextStartedActivityForResult();
		click(step2, R.id.advSwitch);
		click(step2, R.id.selectButton);
		choose(step2, "clip.mp4");
		assertEquals("mp3", BaseActivity.audioCodec);
		assertEquals(step2.getString(R.string.file_analyze_status), status(step2));
	}

	@Test
	public void severalVideosAreCheckedInTheChooserAndEachProbed() throws Exception {
		File a = video("a.mp4", "aac");
		File b = video("b.mkv", "libmp3lame");
		assertTrue(new File(storage, "notes.txt").createNewFile());
		SecondStepSelectorActivity step2 = step2(false);
		// In multi mode the advanced switch is expected to be hidden.
		assertEquals(View.GONE, step2.findViewById(R.id.advSwitch).getVisibility());

		List<String> shown = choose(step2, "a.mp4", "b.mkv");
		// The chooser is expected to list the audiowiz folder and both videos, and its name filter
		// is expected to drop notes.txt.
		assertTrue(shown.contains("audiowiz/") && shown.contains("a.mp4") && shown.contains("b.mkv"));
		assertFalse(shown.contains("notes.txt"));
		// The list is flat and alternates path and codec, for example [a, aac, b, mp3] for a.mp4
		// (aac) and b.mkv (libmp3lame).
		assertEquals("[" + a + ", aac, " + b + ", mp3]", BaseActivity.pathCodecArrayList.toString());
		assertEquals(step2.getString(R.string.file_analyze_status), status(step2));
	}

	@Test
	public void failedPicksShowTheirErrorAndNextDoesNotMove() throws Exception {
		SecondStepSelectorActivity step2 = step2(true);
		View select = step2.findViewById(R.id.selectButton);
		// Next before any pick is expected to stay on step 2 and to give the select button an
		// animation.
		step2.findViewById(R.id.next_button).performClick();
		assertNotNull(select.getAnimation());
		assertEquals(2, BaseActivity.currentStep);

		// The animation is cleared so that the check after the cancel proves the cancel set it
		// again.
		select.clearAnimation();
		shadowOf(step2).receiveResult(shadowOf(step2).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(step2.getString(R.string.file_not_selected_single), status(step2));
		assertNotNull(select.getAnimation());

		click(step2, R.id.selectButton);
		// No file exists at this path, so VideoProvider returns an empty cursor; the step is
		// expected to report a networked-file failure.
		result(step2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://videos/missing.mp4")));
		assertEquals(step2.getString(R.string.file_analyze_status_fail_networked_file), status(step2));

		click(step2, R.id.selectButton);
		// This video has no audio track, so the codec stays null and Next is expected not to move.
		result(step2, Activity.RESULT_OK, picked(video("silent.mp4", null)));
		assertNull(BaseActivity.audioCodec);
		assertEquals(step2.getString(R.string.cant_find_audio_codec), status(step2));
		click(step2, R.id.next_button);
		assertEquals(2, BaseActivity.currentStep);

		// Under the "documents" authority VideoProvider's cursor has only a DISPLAY_NAME column
		// and no DATA column. Even though the file exists, the step is expected to report the
		// networked-file failure.
		Robolectric.buildContentProvider(VideoProvider.class).create("documents");
		click(step2, R.id.selectButton);
		result(step2, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents" + video("doc.mp4", "aac"))));
		assertEquals(step2.getString(R.string.file_analyze_status_fail_networked_file), status(step2));
	}
}
