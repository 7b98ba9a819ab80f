/*
 * Shows the actions available for an audio file and reports the one chosen to an OptionListener as
 * an integer code. The caller sets the title, the category and the hide flags before showing it.
 * These are saved in onSaveInstanceState and restored in onViewCreated, which then hides buttons
 * by flag and by category. Each click closes the dialog first and then forwards the code. The
 * listener is not saved, so after recreation clicks only close the dialog unless setOptionListener
 * is called again.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.pellania.audiotrimmer.R;

public class OptionsDialog extends AppCompatDialogFragment implements View.OnClickListener {

    /**
     * Private and set through hideEditButton, so it also works after the view exists.
     */
    private boolean hideEditOption = false;
    /**
     * An empty category counts as neither "notification" nor "ringtone", so both ringtone buttons
     * end up hidden.
     */
    public String title = "", category = "";
    public boolean hideRenameOption = false, hideDeleteOption = false;

    private OptionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.diag_options, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("category", category);
        outState.putBoolean("hideEditOption", hideEditOption);
        outState.putBoolean("hideRenameOption", hideRenameOption);
        outState.putBoolean("hideDeleteOption", hideDeleteOption);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        if( savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            category = savedInstanceState.getString("category");
            hideEditOption = savedInstanceState.getBoolean("hideEditOption");
            hideRenameOption = savedInstanceState.getBoolean("hideRenameOption");
            hideDeleteOption = savedInstanceState.getBoolean("hideDeleteOption");
        }

        TextView titleTv = view.findViewById(R.id.title);
        titleTv.setText(title);

        // Get other views and set listeners
        view.findViewById(R.id.btn_play).setOnClickListener(this);
        view.findViewById(R.id.btn_edit).setOnClickListener(this);
        view.findViewById(R.id.btn_share).setOnClickListener(this);
        view.findViewById(R.id.btn_properties).setOnClickListener(this);
        view.findViewById(R.id.btn_default_ringtone).setOnClickListener(this);
        view.findViewById(R.id.btn_assign_contact).setOnClickListener(this);
        view.findViewById(R.id.btn_delete).setOnClickListener(this);

        // Hide some buttons if required by the caller
        if (hideRenameOption)
            view.findViewById(R.id.btn_edit).setVisibility(View.GONE);
        if (hideDeleteOption)
            view.findViewById(R.id.btn_delete).setVisibility(View.GONE);

        // Hide some buttons based on the category of the audio file
        if(category.equals("notification")) {
            view.findViewById(R.id.btn_assign_contact).setVisibility(View.GONE);
        } else if (!category.equals("ringtone")) {
            view.findViewById(R.id.btn_default_ringtone).setVisibility(View.GONE);
            view.findViewById(R.id.btn_assign_contact).setVisibility(View.GONE);
        }

        // Hide edit option if required by the caller
        if(hideEditOption) {
            hideEditButton();
        }
    }

    @Override
    public void onClick(View v) {
        // Closes the dialog before the listener check, so a click always closes it.
        dismiss();

        if(listener == null)
            return;

        int id = v.getId();
        // Codes run 0 to 6 in the order play, edit, share, properties, default ringtone, assign
        // contact, delete; the listener must use the same numbering.
        if(id == R.id.btn_play){
            listener.onOptionSelected(0);
        }
        else if(id == R.id.btn_edit){
            listener.onOptionSelected(1);
        }
        else if(id == R.id.btn_share){
            listener.onOptionSelected(2);
        }
        else if(id == R.id.btn_properties){
            listener.onOptionSelected(3);
        }
        else if(id == R.id.btn_default_ringtone){
            listener.onOptionSelected(4);
        }
        else if(id == R.id.btn_assign_contact){
            listener.onOptionSelected(5);
        }
        else if(id == R.id.btn_delete){
            listener.onOptionSelected(6);
        }
    }

    /**
     * Works before or after the view is created: the flag covers the first case and onViewCreated
     * reads it, and the direct hide covers the second.
     */
    public void hideEditButton() {
        hideEditOption = true;

        View view = getView();
        if(view != null) {
            view.findViewById(R.id.btn_edit).setVisibility(View.GONE);
        }
    }

    public void setOptionListener(OptionListener listener) {
        this.listener = listener;
    }

    public interface OptionListener {
        void onOptionSelected(int option);
    }
}
