/*
 * Replacement of the ffmpeg library's native loader (the library is not served): run hands the
 * command on to the ffmpeg program found on PATH (Debian's ffmpeg) and writes its output to vk.log.
 */
package com.netcompss.loader;

import android.content.Context;
import android.util.Log;

import com.netcompss.ffmpeg4android.CommandValidationException;
import com.netcompss.ffmpeg4android.GeneralUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

public class LoadJNI {

	/**
	 * Runs the command and waits for it. Everything ffmpeg prints goes to workFolder + "vk.log",
	 * followed by a line with its exit code (GeneralUtils.getReturnCodeFromLog reads it back).
	 */
	public void run(String[] command, String workFolder, Context context) throws CommandValidationException {
		if (command == null || command.length == 0 || !"ffmpeg".equals(command[0])) {
			throw new CommandValidationException("the command must start with ffmpeg");
		}
		for (String arg : command) {
			if (arg == null || arg.isEmpty()) {
				throw new CommandValidationException("null or empty argument in " + Arrays.toString(command));
			}
		}
		File log = new File(workFolder, "vk.log");
		int exitCode;
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true)
					.redirectOutput(log).start();
			process.getOutputStream().close();
			exitCode = process.waitFor();
		} catch (IOException e) {
			throw new IllegalStateException("can't run ffmpeg", e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted while running ffmpeg", e);
		}
		try (FileWriter writer = new FileWriter(log, true)) {
			writer.write(GeneralUtils.EXIT_CODE_LINE + exitCode + "\n");
		} catch (IOException e) {
			Log.e("ffmpeg4android", "can't write the exit code to " + log, e);
		}
		Log.i("ffmpeg4android", GeneralUtils.EXIT_CODE_LINE + exitCode);
	}
}
