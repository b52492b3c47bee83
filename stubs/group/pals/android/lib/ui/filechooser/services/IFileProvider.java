/*
 * Replacement of the file chooser library's IFileProvider (the library is not served): only the
 * filter mode that the app passes to FileChooserActivity.
 */
package group.pals.android.lib.ui.filechooser.services;

public interface IFileProvider {

	enum FilterMode {
		DirectoriesOnly
	}
}
