/*
 * A dialog that collects a file name, an output format and a ringtone type, and passes them to an
 * ExportListener when the create button is tapped with a non-empty name. The name field starts
 * with a random name. The two spinner listeners keep mimeType and ringtoneType in step with the
 * current selection. Cancel only dismisses.
 */
package com.pellania.audiotrimmer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

public class ExportDialog extends AppCompatDialogFragment
{
	public interface ExportListener
	{
		void onExport(String name, String mimeType, int ringtoneType);
	}

	/**
	 * With no callback set, the create button only checks the name and leaves the dialog open.
	 */
	private ExportListener callback = null;

	private String audioName;
	private String mimeType;
	private int ringtoneType;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.diag_export, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A new random name is generated on every onViewCreated call, replacing any earlier one.
		audioName = AudioFileUtils.generateRandomName();
		TextView nameCont = view.findViewById(R.id.audio_name);
		nameCont.setText(audioName);
		Spinner qualitySpinner = view.findViewById(R.id.quality_spinner);
		qualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mimeType = mimeTypeFor(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Preselects position 1, so mimeType becomes "audio/m4a" through mimeTypeFor unless the
		// user picks position 0.
		qualitySpinner.setSelection(1);
		Spinner typeSpinner = view.findViewById(R.id.ringtone_type);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The raw spinner position is handed unchanged to onExport as the ringtone type.
				ringtoneType = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		typeSpinner.setSelection(0);
		final View.OnClickListener listener = v -> onButtonClick(nameCont, v);
		view.findViewById(R.id.cancel_creation).setOnClickListener(listener);
		view.findViewById(R.id.create_video).setOnClickListener(listener);
		view.findViewById(R.id.video_name_cont).requestFocus();
	}

	public void setCallback(ExportListener callback) {
		this.callback = callback;
	}

	/**
	 * Position 0 maps to "audio/mpeg" and every other position maps to "audio/m4a"; for example,
	 * position 1 gives "audio/m4a".
	 */
	private String mimeTypeFor(int option) {
		switch(option) {
			case 0:
				return "audio/mpeg";
			default:
				return "audio/m4a";
		}
	}

	private void onButtonClick(TextView nameCont, View v)
	{
		int id = v.getId();
		if(id == R.id.create_video)
		{
			audioName = nameCont.getText().toString();
			// Only an empty string is rejected: a name made only of spaces passes. On rejection
			// the error is shown on the field and the dialog stays open.
			if(audioName.isEmpty())
			{
				nameCont.setError(getString(R.string.empty_name));
			}
			else
			{
				if(callback!=null)
				{
					// The dialog is dismissed before the callback, so onExport runs with the
					// dialog already closing.
					dismiss();
					callback.onExport(audioName, mimeType, ringtoneType);
				}
			}
		}
		else if(id == R.id.cancel_creation)
		{
			dismiss();
		}
	}
}
