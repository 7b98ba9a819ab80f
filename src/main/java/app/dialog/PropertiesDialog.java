/*
 * Shows read-only details of an audio file in a dialog. The caller fills the five public string
 * fields before showing it. They are saved under "_str" keys, restored in onViewCreated, then
 * copied into the matching text views.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.pellania.audiotrimmer.R;

public class PropertiesDialog extends AppCompatDialogFragment {

	/**
	 * Default to empty strings so that fields the caller leaves unset show as blank.
	 */
	public String name = "", location = "", category = "", fileSize = "", modifiedTime = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.diag_properties, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("name_str", name);
		outState.putString("location_str", location);
		outState.putString("category_str", category);
		outState.putString("file_size_str", fileSize);
		outState.putString("modified_time_str", modifiedTime);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Restored values replace whatever the fields held, so after recreation the saved strings
		// are shown.
		if (savedInstanceState != null) {
			name = savedInstanceState.getString("name_str");
			location = savedInstanceState.getString("location_str");
			category = savedInstanceState.getString("category_str");
			fileSize = savedInstanceState.getString("file_size_str");
			modifiedTime = savedInstanceState.getString("modified_time_str");
		}

		TextView title = view.findViewById(R.id.dialog_title);
		title.setText(R.string.audio_properties);

		// One TextView variable is reused for each field in turn.
		TextView inputField = view.findViewById(R.id.name);
		inputField.setText(name);

		inputField = view.findViewById(R.id.location);
		inputField.setText(location);

		inputField = view.findViewById(R.id.category);
		inputField.setText(category);

		inputField = view.findViewById(R.id.file_size);
		inputField.setText(fileSize);

		inputField = view.findViewById(R.id.modified_time);
		inputField.setText(modifiedTime);
	}

}
