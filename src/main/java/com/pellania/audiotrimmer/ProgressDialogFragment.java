/*
 * Shows a progress dialog whose texts, cancel action and maximum are set through setters before it
 * is shown. onViewCreated applies those values once. The bar starts indeterminate and switches to
 * determinate at the first setProgressPercent call. A null or empty top text or cancel text hides
 * that view, and the cancel button dismisses the dialog before calling the listener.
 */
package com.pellania.audiotrimmer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Locale;

public class ProgressDialogFragment extends AppCompatDialogFragment {
    public interface CancelListener {
        void onCancel();
    }

    private CancelListener cancelListener;
    private int maxProgress;
    private String topText;
    private String cancelText;
    private TextView percentTextView;
    private ProgressBar progressBar;

    /**
     * With these defaults, max is 100 and both texts are empty, so without setters the top text
     * and the cancel button are hidden.
     */
    public ProgressDialogFragment() {
        cancelListener = null;
        maxProgress = 100;
        topText = "";
        cancelText = "";
        percentTextView = null;
        progressBar = null;
    }

    /**
     * dismiss runs first, and the listener is notified only for the alert_cancel button.
     */
    private void onCancelClicked(View view) {
        dismiss();
        if (view.getId() == R.id.alert_cancel && cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diag_my_progress, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        percentTextView = view.findViewById(R.id.left_text);
        progressBar = view.findViewById(R.id.bar);
        // The bar stays indeterminate until real progress arrives. The max is applied now even
        // though it only matters once the bar turns determinate.
        progressBar.setIndeterminate(true);
        progressBar.setMax(maxProgress);
        final View.OnClickListener listener = this::onCancelClicked;
        if (topText == null || topText.isEmpty()) {
            view.findViewById(R.id.top_text).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.top_text)).setText(topText);
        }
        if (cancelText == null || cancelText.isEmpty()) {
            view.findViewById(R.id.alert_cancel).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.alert_cancel)).setText(cancelText);
            // The click listener is attached only when the button is visible, so a hidden cancel
            // button can never reach cancelListener.
            view.findViewById(R.id.alert_cancel).setOnClickListener(listener);
        }
    }

    /**
     * Read only in onViewCreated, so a later change does not update the button.
     */
    public void setCancelText(String text) {
        this.cancelText = text;
    }

    /**
     * Read at click time, so it can be set or replaced while the dialog is showing.
     */
    public void setCancelListener(CancelListener listener) {
        this.cancelListener = listener;
    }

    /**
     * Read only in onViewCreated, so a change after that leaves the bar's max as it was.
     */
    public void setMaxProgress(int max) {
        this.maxProgress = max;
    }

    /**
     * Only valid once the view exists, because percentTextView and progressBar are null before then.
     * The label shows the raw value plus "%", so it is a true percentage only with the default max
     * of 100.
     */
    public void setProgressPercent(int progress) {
        String text = String.format(Locale.US, "%d%%", progress);
        percentTextView.setText(text);
        if (progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
        }
        progressBar.setProgress(progress);
    }

    /**
     * Read only in onViewCreated, so a later change does not update the shown text.
     */
    public void setTopText(String text) {
        this.topText = text;
    }
}
