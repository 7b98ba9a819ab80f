/*
 * Lets the user pick a contact from a searchable list and stores a ringtone URI given beforehand
 * as that contact's custom ringtone. onViewCreated restores the URI and search text, builds a
 * SimpleCursorAdapter over contact rows, then calls loadContacts, which gets a ContactsViewModel
 * and observes its contacts cursor; each cursor that arrives is swapped into the adapter. Typing
 * in the search field sends the text to the view model as a name filter. A row click moves the
 * adapter cursor to that row and writes the ringtone through the content resolver, so
 * setRingtoneUri must be called before the user taps a contact.
 */
package app.dialog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.pellania.audiotrimmer.AudioFileUtils;
import com.pellania.audiotrimmer.ContactsViewModel;
import com.pellania.audiotrimmer.MyBaseActivity;
import com.pellania.audiotrimmer.R;

/**
 * The fragment itself listens to the search field; only afterTextChanged does any work.
 */
public class ContactRingtoneDialog extends AppCompatDialogFragment implements TextWatcher {

	// UI related
	private EditText searchField;
	/**
	 * Taken from getContext in onViewCreated and used later for the content resolver and the
	 * toasts.
	 */
	private Context context;

	// Database related
	private ContactsViewModel viewModel = null;
	/**
	 * Set through setRingtoneUri or restored from the saved state; when it is null a click only
	 * shows the failure toast.
	 */
	private Uri ringtoneUri;

	// View elements
	private SimpleCursorAdapter adapter;

	// What to do when a ringtone has been assigned to a contact
	private void assignRingtoneToContact() {
		dismiss();

		// Assign ringtone to the contact
		if (ringtoneUri != null) {
			String id, name;
			Uri contactUri;
			int index;
			// The cursor must already point at the tapped row, and the view model's projection
			// must include _ID and DISPLAY_NAME, or getColumnIndexOrThrow throws
			// IllegalArgumentException.
			Cursor cursor = adapter.getCursor();
			index = cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
			id = cursor.getString(index);
			index = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			name = cursor.getString(index);

			// Builds the contact's row URI by appending the id as the last path segment of
			// Contacts.CONTENT_URI.
			contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);

			// Try to assign the audio file as a ringtone
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtoneUri.toString());
			// Updates with no selection, so only that one contact row is targeted; the returned
			// row count is not checked before the success toast.
			context.getContentResolver().update(contactUri, values, null, null);

			// Toast success
			String message = getResources().getText(R.string.success_contact_ringtone) + " " + name;
			AudioFileUtils.showToast(context, message, true);
		}
		else {
			AudioFileUtils.showToastRes(context, R.string.alert_title_failure, true);
		}
	}

	/**
	 * Binds view custom_ringtone and starred based on value in columnIndex
	 * otherwise leaves it the same
	 * @return true if bound, otherwise returns false
	 */
	private static boolean bindContactView(
		View view,
		Cursor cursor,
		int columnIndex)
	{
		// Returning true tells SimpleCursorAdapter the column is handled; returning false lets it
		// apply its default text binding, which is what happens for DISPLAY_NAME.
		String columnName = cursor.getColumnName(columnIndex);
		String value = cursor.getString(columnIndex);

		// Any non-empty ringtone string shows the indicator, and null or "" hides it; INVISIBLE
		// keeps the row layout from shifting.
		if(columnName.equals(ContactsContract.Contacts.CUSTOM_RINGTONE)){
			if (value != null && value.length() > 0) {
				view.setVisibility(View.VISIBLE);
			}
			else {
				view.setVisibility(View.INVISIBLE);
			}
			return true;
		}
		else if (columnName.equals(ContactsContract.Contacts.STARRED)) {
			// Only a STARRED value of "1" shows the star; "0" or null hides it.
			if (value != null && value.equals("1")) {
				view.setVisibility(View.VISIBLE);
			}
			else {
				view.setVisibility(View.INVISIBLE);
			}
			return true;
		}

		return false;
	}

	// What to do when a contact was clicked
	private void onContactClicked(
		AdapterView parent,
		View view,
		int position,
		long id)
	{
		dismiss();
		// The adapter's cursor is moved to the tapped row, which assignRingtoneToContact reads.
		adapter.getCursor().moveToPosition(position);
		assignRingtoneToContact();
	}

	/**
	 * Each new cursor from the view model replaces the adapter's data and hides the loading
	 * indicator.
	 */
	private void onCursorLoaded(Cursor cursor) {
		adapter.swapCursor(cursor);
		setLoading(false);
	}

	private void loadContacts() {
		setLoading(true);
		Observer<Cursor> observer = cursor -> onCursorLoaded(cursor);

		// The search text (possibly restored) is passed to the view model before observing, and
		// the view lifecycle owner detaches the observer when the view is destroyed.
		viewModel = new ViewModelProvider(this).get(ContactsViewModel.class);
		viewModel.setNameFilterNoReload(searchField.getText().toString());
		viewModel.getContacts().observe(getViewLifecycleOwner(), observer);
	}

	@Override
	public void afterTextChanged(Editable editable) {
		// viewModel stays null until loadContacts runs, so text changes before then are ignored;
		// the spinner shown here is hidden when the next cursor reaches onCursorLoaded.
		if (viewModel != null) {
			setLoading(true);
			viewModel.setNameFilter(searchField.getText().toString());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
		ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.diag_choose_contact, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (ringtoneUri != null) {
			// These keys are read back in onViewCreated.
			outState.putString("mRingtoneUri", ringtoneUri.toString());
		}
		if (searchField != null) {
			outState.putString("mFilter", searchField.getText().toString());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		MyBaseActivity activity = (MyBaseActivity) getActivity();

		this.context = getContext();

		// If the dialog is not attached, setup stops here, so no adapter or contact loading is
		// created.
		if (activity == null || this.context == null) {
			return;
		}

		searchField = view.findViewById(R.id.search_filter);

		if(savedInstanceState != null) {
			String savedUri = savedInstanceState.getString("mRingtoneUri", null);
			if (savedUri != null) {
				ringtoneUri = Uri.parse(savedUri);
			}
			// The text is set before the listener is added below, so restoring it does not fire
			// afterTextChanged.
			searchField.setText(savedInstanceState.getString("mFilter", ""));
		}

		ListView contacts = view.findViewById(R.id.list_contacts);
		contacts.setItemsCanFocus(true);

		try {
			// Finish initialization
			String[] fromColumns = {
				ContactsContract.Contacts.CUSTOM_RINGTONE,
				ContactsContract.Contacts.STARRED,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };
			int[] toViews = {R.id.row_ringtone, R.id.row_starred, R.id.row_display_name};

			// Starts with a null cursor that onCursorLoaded fills later; each fromColumns entry
			// binds to the toViews id at the same index.
			adapter = new SimpleCursorAdapter(this.context, R.layout.item_contact, null, fromColumns, toViews, 0);
			adapter.setViewBinder(
				(rowView, cursor, columnIndex) -> bindContactView(rowView, cursor, columnIndex));

			contacts.setAdapter(adapter);
			contacts.setOnItemClickListener( (parent, itemView, position, id) ->
				onContactClicked(parent, itemView, position, id)
			);
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}

		if (searchField != null) {
			searchField.addTextChangedListener(this);
		}

		// Runs after the adapter exists, because onCursorLoaded swaps cursors into it.
		loadContacts();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}


	public void setRingtoneUri(Uri uri) {
		ringtoneUri = uri;
	}

	/**
	 * Does nothing once the view is gone; GONE removes the spinner from the layout instead of only
	 * hiding it.
	 */
	private void setLoading(boolean on) {
		View view = getView();
		if (view != null) {
			if (on)
				view.findViewById(R.id.loading).setVisibility(View.VISIBLE);
			else
				view.findViewById(R.id.loading).setVisibility(View.GONE);
		}
	}
}
