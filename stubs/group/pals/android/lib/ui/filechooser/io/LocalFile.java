/*
 * Replacement of the file chooser library's LocalFile (the library is not served): a java.io.File
 * that can travel in an Intent as a Parcelable.
 */
package group.pals.android.lib.ui.filechooser.io;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class LocalFile extends File implements Parcelable {

	public LocalFile(String pathname) {
		super(pathname);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getAbsolutePath());
	}

	public static final Creator<LocalFile> CREATOR = new Creator<LocalFile>() {
		@Override
		public LocalFile createFromParcel(Parcel source) {
			return new LocalFile(source.readString());
		}

		@Override
		public LocalFile[] newArray(int size) {
			return new LocalFile[size];
		}
	};
}
