/*
 * Checks the navigation and the toolbar menu that the wizard steps share, driven from step 1 as
 * reached through the launcher. Back and Next are expected to start the neighbouring step with
 * matching slide animations and to keep the static BaseActivity.currentStep in line with it. A
 * step number past the last is expected to wrap to the welcome screen. The menu test clicks the
 * six items in turn and checks the activity, chooser request, toast, dialog or intent that each
 * one produces.
 */
package com.netcompss.audiowiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import group.pals.android.lib.ui.filechooser.io.LocalFile;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

public class BaseActivityTest extends WizardTest {

	@Test
	public void backAndNextMoveOneStepWithSlidesAndOutOfRangeWrapsToWelcome() {
		FirstStepActivity step1 = launch();
		// Back from step 1 is expected to start step 0, the welcome screen, and to slide the old
		// screen out to the right.
		click(step1, R.id.back_button);
		assertEquals(WelcomeActivity.class.getName(), startedClass(step1));
		assertEquals(R.anim.slide_in_left, shadowOf(step1).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.slide_out_right, shadowOf(step1).getPendingTransitionExitAnimationResourceId());
		assertEquals(0, BaseActivity.currentStep);

		// Next is clicked on the same step-1 activity. Back has already set currentStep to 0, so
		// the expected target is step 1, which shows that the move is counted from the static
		// field and not from the activity clicked.
		click(step1, R.id.next_button);
		assertEquals(FirstStepActivity.class.getName(), startedClass(step1));
		assertEquals(R.anim.slide_in_right, shadowOf(step1).getPendingTransitionEnterAnimationResourceId());
		assertEquals(1, BaseActivity.currentStep);

		// With currentStep forced to 4, past the last step, Next is expected to wrap to step 0 and
		// not fail.
		BaseActivity.currentStep = 4;
		click(step1, R.id.next_button);
		assertEquals(WelcomeActivity.class.getName(), startedClass(step1));
		assertEquals(0, BaseActivity.currentStep);
	}

	@Test
	public void optionsMenuItems() {
		FirstStepActivity step1 = launch();
		// idle() runs pending main-looper work before the toolbar's menu items are counted.
		idle();
		assertEquals(6, ((Toolbar) step1.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().size());

		shadowOf(step1).clickMenuItem(R.id.action_settings);
		// started() creates the settings activity from the intent, and after idle its preference
		// fragment is found in the content view.
		P settings = (P) started(step1);
		idle();
		P.MyPreferenceFragment prefs = (P.MyPreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		assertNotNull(prefs.findPreference("is_show_welcome"));
		assertNotNull(prefs.findPreference("is_auto_folder"));

		shadowOf(step1).clickMenuItem(R.id.atn_open_output_folder);
		Intent browse = shadowOf(step1).getNextStartedActivityForResult().intent;
		// The output folder is expected to open in the chooser for a result, rooted at audiowiz in
		// external storage and filtered by P.SELECTOR_AUDIO_STR.
		assertEquals(new File(storage, "audiowiz"), browse.getParcelableExtra("rootpath"));
		assertEquals(P.SELECTOR_AUDIO_STR, browse.getStringExtra("regex_filename_filter"));

		shadowOf(step1).clickMenuItem(R.id.atn_set_output_folder);
		// The result holds two entries, both the storage root, and the test expects the
		// no_folder_selected toast to answer it.
		ArrayList<LocalFile> two = new ArrayList<LocalFile>();
		two.add(new LocalFile(storage.getPath()));
		two.add(new LocalFile(storage.getPath()));
		result(step1, Activity.RESULT_OK, new Intent().putExtra("results", two));
		assertEquals(step1.getString(R.string.no_folder_selected), ShadowToast.getTextOfLatestToast());

		shadowOf(step1).clickMenuItem(R.id.atn_about);
		TextView about = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertTrue(about.getText().toString().contains(step1.getString(R.string.app_version) + ": 1.0"));

		shadowOf(step1).clickMenuItem(R.id.atn_share);
		Intent share = shadowOf(step1).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(step1.getString(R.string.share_app_link), share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(step1).clickMenuItem(R.id.atn_privacy);
		Intent privacy = shadowOf(step1).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals(step1.getString(R.string.privacy_url), privacy.getDataString());
	}
}
