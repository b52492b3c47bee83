/*
 * Checks that step 1 starts in single-video mode with its radio button checked, that it creates
 * the audiowiz folder in external storage, and that the two radio buttons flip the static
 * BaseActivity.isSingleFileSelection.
 */
package com.netcompss.audiowiz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import org.junit.Test;

import java.io.File;

public class FirstStepActivityTest extends WizardTest {

	@Test
	public void oneVideoIsCheckedAtStartAndTheRadioButtonsSetTheMode() {
		FirstStepActivity step1 = launch();
		assertTrue(((RadioButton) step1.findViewById(R.id.singleFileRadioButton)).isChecked());
		assertTrue(BaseActivity.isSingleFileSelection);
		assertTrue(new File(storage, "audiowiz").isDirectory());

		click(step1, R.id.multiFileRadioButton);
		assertFalse(BaseActivity.isSingleFileSelection);
		click(step1, R.id.singleFileRadioButton);
		assertTrue(BaseActivity.isSingleFileSelection);
	}
}
