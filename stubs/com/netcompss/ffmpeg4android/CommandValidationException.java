/*
 * Replacement of the ffmpeg library's exception (the library is not served): thrown by
 * com.netcompss.loader.LoadJNI.run for a command it refuses to run.
 */
package com.netcompss.ffmpeg4android;

public class CommandValidationException extends Exception {

	public CommandValidationException(String message) {
		super(message);
	}
}
