/*
 * Replacement of the file chooser library's activity (the library is not served): a plain list of
 * the folder given as "rootpath", folders first (".." goes up), then the files whose names match
 * "regex_filename_filter". A file is chosen by a click, or checked when "multi_selection" is set;
 * with FilterMode.DirectoriesOnly only folders are listed and OK chooses the folder shown.
 * The choice comes back as an ArrayList<LocalFile> under "results"; Back cancels.
 */
package group.pals.android.lib.ui.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class FileChooserActivity extends Activity {

	public static final String _FilterMode = "filter_mode";

	private File folder;
	private Pattern filter;
	private boolean multiSelection;
	private boolean directoriesOnly;
	private final ArrayList<File> entries = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private ListView listView;
	private TextView pathView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String regex = intent.getStringExtra("regex_filename_filter");
		filter = regex == null ? null : Pattern.compile(regex);
		multiSelection = intent.getBooleanExtra("multi_selection", false);
		directoriesOnly = intent.getSerializableExtra(_FilterMode) == IFileProvider.FilterMode.DirectoriesOnly;

		pathView = new TextView(this);
		listView = new ListView(this);
		adapter = new ArrayAdapter<String>(this, multiSelection
				? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setChoiceMode(multiSelection ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File entry = entries.get(position);
				if (entry.isDirectory()) {
					show(entry);
				} else if (!multiSelection) {
					ArrayList<LocalFile> results = new ArrayList<LocalFile>();
					results.add(new LocalFile(entry.getAbsolutePath()));
					finishWith(results);
				}
			}
		});
		Button okButton = new Button(this);
		okButton.setText(android.R.string.ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<LocalFile> results = new ArrayList<LocalFile>();
				if (directoriesOnly) {
					results.add(new LocalFile(folder.getAbsolutePath()));
				} else {
					SparseBooleanArray checked = listView.getCheckedItemPositions();
					for (int i = 0; checked != null && i < entries.size(); i++) {
						if (checked.get(i) && entries.get(i).isFile()) {
							results.add(new LocalFile(entries.get(i).getAbsolutePath()));
						}
					}
				}
				finishWith(results);
			}
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(pathView);
		layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(okButton);
		setContentView(layout);
		show((File) intent.getParcelableExtra("rootpath"));
	}

	private void show(File dir) {
		folder = dir;
		pathView.setText(dir.getAbsolutePath());
		entries.clear();
		adapter.clear();
		listView.clearChoices();
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			adapter.add("..");
		}
		File[] children = dir.listFiles();
		if (children == null) {
			children = new File[0];
		}
		Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory()) {
				entries.add(child);
				adapter.add(child.getName() + "/");
			}
		}
		for (File child : children) {
			if (child.isFile() && !directoriesOnly && (filter == null || filter.matcher(child.getName()).matches())) {
				entries.add(child);
				adapter.add(child.getName());
			}
		}
	}

	/** An empty choice finishes as canceled, because the callers read the first result. */
	private void finishWith(ArrayList<LocalFile> results) {
		if (!results.isEmpty()) {
			setResult(RESULT_OK, new Intent().putExtra("results", results));
		}
		finish();
	}
}
