/*
 * Shows a fixed help dialog: a text view holding a clickable HTML link labelled with a localized
 * string, and an accept button that closes the dialog.
 */
package app.dialog;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.pellania.audiotrimmer.R;

public class HelpDialog extends AppCompatDialogFragment {

    private void onAcceptClicked(View view) {
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.diag_help, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // Define the link to youtube and make the textview clickable
        TextView exampleOfUse = view.findViewById(R.id.example_of_use);
        exampleOfUse.setClickable(true);
        // Without LinkMovementMethod, taps on the anchor would not open the link.
        exampleOfUse.setMovementMethod(LinkMovementMethod.getInstance());
        String url = "<a href='https://www.youtube.com/watch?v=BbMelm5jZzc'>" +
                getResources().getString(R.string.how_to_use_it) + "</a>";
        // API 24 and above use the fromHtml overload with flags, and older versions fall back to
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            exampleOfUse.setText(Html.fromHtml(url, Html.FROM_HTML_MODE_LEGACY));
        }
        else{
            exampleOfUse.setText(Html.fromHtml(url));
        }

        // Get other views and set listeners
        view.findViewById(R.id.accept).setOnClickListener(
                v -> onAcceptClicked(v));
    }
}
