/*
 * Checks the welcome screen that the launcher opens. On first use it is expected to stay open with
 * Back hidden and to set BaseActivity.vkLogPath under the files folder. Next then clears the
 * first-use flag and opens step 1, and later starts skip to step 1 unless the is_show_welcome
 * preference is set. With permissions denied, the screen is expected to request them on start, and
 * Next shows an approve dialog whose OK asks again for only the permissions still missing.
 */
package com.netcompss.audiowiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class WelcomeActivityTest extends WizardTest {

	private WelcomeActivity start() {
		return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	@Test
	public void firstStartShowsWelcomeThenNextOpensStepOneAndLaterStartsSkipIt() {
		WelcomeActivity welcome = start();
		assertEquals(View.GONE, welcome.findViewById(R.id.back_button).getVisibility());
		assertNull(shadowOf(welcome).getNextStartedActivity());
		assertEquals(welcome.getFilesDir() + "/vk.log", BaseActivity.vkLogPath);

		assertTrue(next(welcome) instanceof FirstStepActivity);
		assertFalse(P.isFirstUse(welcome));

		// currentStep is set back to 0, as on a fresh start, before the second launch.
		BaseActivity.currentStep = 0;
		assertTrue(started(start()) instanceof FirstStepActivity);

		PreferenceManager.getDefaultSharedPreferences(welcome).edit().putBoolean("is_show_welcome", true).commit();
		assertNull(shadowOf(start()).getNextStartedActivity());
	}

	@Test
	public void nextWithoutPermissionsShowsTheApproveDialogWhoseOkAsksAgain() {
		// resetWizard granted both permissions, so they are denied again before the start.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
		WelcomeActivity welcome = start();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET},
				shadowOf(welcome).getLastRequestedPermission().requestedPermissions);

		click(welcome, R.id.next_button);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// While the dialog shows, the step and the first-use flag are expected to stay unchanged.
		assertEquals(0, BaseActivity.currentStep);
		assertTrue(P.isFirstUse(welcome));

		// Only storage is granted before OK, so the new request is expected to list INTERNET
		// alone, as checkForPermissionsMAndAbove asks only for permissions that are not granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertArrayEquals(new String[] {Manifest.permission.INTERNET},
				shadowOf(welcome).getLastRequestedPermission().requestedPermissions);
	}
}
