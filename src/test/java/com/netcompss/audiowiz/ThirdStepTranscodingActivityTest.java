/*
 * Runs step 3 after real picks and uses ffprobe to check the audio files it writes: each video's
 * audio is expected in a file named after the video, with .m4a for aac and .mp3 for mp3. The two
 * shared assertions tell success (the audio_ready status with the buttons shown) from failure (the
 * given message with the buttons gone). The other tests cover the play, share, folder and done
 * buttons, a step opened with no codec, and the output folder when settings was opened or when it
 * is set from this step.
 */
package com.netcompss.audiowiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class ThirdStepTranscodingActivityTest extends WizardTest {

	private static void assertAudioReady(Activity step3) {
		assertEquals(step3.getString(R.string.audio_ready), status(step3));
		assertEquals(View.VISIBLE, step3.findViewById(R.id.buttons_layout).getVisibility());
	}

	private static void assertFailed(Activity step3, int message) {
		assertEquals(step3.getString(message), status(step3));
		assertEquals(View.GONE, step3.findViewById(R.id.buttons_layout).getVisibility());
	}

	@Test
	public void oneVideoGetsItsAudioCopiedBesideIt() throws Exception {
		Activity step3 = next(analyzed(video("clip.mp4", "aac")));
		assertAudioReady(step3);
		// probe() lists each stream's codec and type and then the format, so "aac,audio,aac" means
		// a single aac audio stream and no video stream.
		assertEquals("aac,audio,aac", probe(new File(storage, "clip.m4a")));
	}

	@Test
	public void severalVideosGetTheirAudioCopiedOneByOne() throws Exception {
		video("a.mp4", "aac");
		video("b.mp4", "libmp3lame");
		// The silent video sorts last, and the batch is still expected to end as audio_ready.
		video("z-silent.mp4", null);
		SecondStepSelectorActivity step2 = step2(false);
		choose(step2, "a.mp4", "b.mp4", "z-silent.mp4");
		Activity step3 = next(step2);
		assertAudioReady(step3);
		assertEquals("aac,audio,aac", probe(new File(storage, "a.m4a")));
		assertEquals("mp3,audio,mp3", probe(new File(storage, "b.mp3")));
	}

	@Test
	public void audioThatFfmpegCanNotWriteShowsTheFailureWithoutButtons() throws Exception {
		// A pcm_s16le track is expected to fail, with trans_failed for one video and
		// trans_failed_multi when it is chosen in multi mode.
		File camera = video("cam.avi", "pcm_s16le");
		assertFailed(next(analyzed(camera)), R.string.trans_failed);

		// resetWizard runs only before each test, so it is called here by hand to clear the static
		// fields for the second run.
		resetWizard();
		SecondStepSelectorActivity step2 = step2(false);
		choose(step2, camera.getName());
		assertFailed(next(step2), R.string.trans_failed_multi);
	}

	@Test
	public void playShareFolderAndDoneActOnTheAudio() throws Exception {
		Activity step3 = next(analyzed(video("clip.mp4", "aac")));
		Uri audio = Uri.fromFile(new File(storage, "clip.m4a"));

		click(step3, R.id.playImageButton);
		Intent play = shadowOf(step3).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(audio, play.getData());
		assertEquals("audio/m4a", play.getType());

		click(step3, R.id.shareImageButton);
		Intent share = shadowOf(step3).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(audio, share.getParcelableExtra(Intent.EXTRA_STREAM));

		click(step3, R.id.viewFolderImageButton);
		// The folder button opens the chooser filtered to audio, so clip.mp4 is absent. Clicking
		// clip.m4a ends the single-selection chooser, and the step is expected to start a player
		// for that file.
		List<String> shown = choose(step3, "clip.m4a");
		assertFalse(shown.contains("clip.mp4"));
		Intent player = shadowOf(step3).getNextStartedActivity();
		assertEquals(audio, player.getData());
		assertEquals("audio/*", player.getType());

		click(step3, R.id.next_button);
		// Each getNextStartedActivity call takes one intent off the queue: the first one that Done
		// starts is expected to carry ACTION_MAIN, and the next to open step 1 with currentStep at
		// 1.
		assertEquals(Intent.ACTION_MAIN, shadowOf(step3).getNextStartedActivity().getAction());
		assertEquals(FirstStepActivity.class.getName(), startedClass(step3));
		assertEquals(1, BaseActivity.currentStep);
	}

	@Test
	public void stepResumedWithoutCodecRestartsAndHasNoAudioToPlayOrShare() {
		// Step 3 is built directly, with no pick and no codec. It is expected to send the user to
		// step 1, and to answer play and share with the missing-audio toast.
		BaseActivity.currentStep = 3;
		Activity step3 = Robolectric.buildActivity(ThirdStepTranscodingActivity.class).setup().get();
		assertEquals(FirstStepActivity.class.getName(), startedClass(step3));

		click(step3, R.id.playImageButton);
		assertEquals(step3.getString(R.string.cant_find_audio_path_error_toast), ShadowToast.getTextOfLatestToast());
		// The reset makes sure the second assertion sees the share toast and not the play toast.
		ShadowToast.reset();
		click(step3, R.id.shareImageButton);
		assertEquals(step3.getString(R.string.cant_find_audio_path_error_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void afterSettingsWereOpenedTheAudioGoesToTheDefaultOutputFolder() throws Exception {
		SecondStepSelectorActivity step2 = analyzed(video("clip.mp4", "aac"));
		// The test expects that opening settings leaves auto folder off, so the audio goes to the
		// audiowiz folder and not beside the video.
		shadowOf(step2).clickMenuItem(R.id.action_settings);
		started(step2);
		idle();
		assertFalse(P.isAutoFolder(step2));

		assertAudioReady(next(step2));
		assertTrue(new File(storage, "audiowiz/clip.m4a").isFile());
	}

	@Test
	public void setOutputFolderOnThisStepStoresTheFolder() throws Exception {
		Activity step3 = next(analyzed(video("clip.mp4", "aac")));
		shadowOf(step3).clickMenuItem(R.id.atn_set_output_folder);
		// In folder mode, clicking "audiowiz/" enters that folder and OK chooses it. The stored
		// path is expected to end with a slash.
		choose(step3, "audiowiz/");
		assertEquals(storage + "/audiowiz/", P.getOutputFolder(step3));
		assertEquals(step3.getString(R.string.output_folder_set), ShadowToast.getTextOfLatestToast());
	}
}
