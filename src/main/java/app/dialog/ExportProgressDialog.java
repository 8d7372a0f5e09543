/*
 * Shows a modal export progress dialog with a bar and a percentage, and lets the caller cancel.
 * The caller creates it with a cancel listener, shows it, then reports progress through
 * updateProgress. That method relies on the views bound in onCreateDialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dranotia.fentevio.R;

public class ExportProgressDialog extends DialogFragment {
    private ProgressBar progressBar;
    private TextView statusText, stepText;
    /**
     * Null when the system recreated the dialog through the no-argument constructor; Cancel then
     * only closes the dialog.
     */
    private ExportCancelListener cancelListener;

    /**
     * The system recreates a shown dialog through this constructor, with no listener: the new
     * screen has no export of its own to cancel.
     */
    public ExportProgressDialog() {
    }

    public ExportProgressDialog(ExportCancelListener listener) {
        this.cancelListener = listener;
    }

    /**
     * A negative progress clears the percentage text and resets the bar.
     */
    public void updateProgress(int progress, int count) {
        // Stays 0 for negative progress, so the bar receives 0 in that case.
        int progressValue = 0;

        if (progress < 0) {
            statusText.setText(R.string.status_exporting);
            stepText.setText("");
        } else {
            // Integer percentage: progress 3 of count 12 gives 300 / 12 = 25, shown as "25%".
            // count must be nonzero, and progress * 100 overflows int above about 21 million.
            progressValue = progress * 100 / count;
            statusText.setText(R.string.status_exporting);
            stepText.setText(progressValue + "%");
        }

        // The animated setProgress overload exists only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(progressValue, true);
        } else {
            progressBar.setProgress(progressValue);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View mView = getActivity().getLayoutInflater().inflate(R.layout.dialog_progress_dialog, null);

        builder.setTitle(R.string.export_to_csv);
        builder.setMessage(R.string.import_from_server_may_take_few_minutes);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
            }
        });

        // These fields stay null until here, so updateProgress must only run after the dialog has
        // been created.
        progressBar = mView.findViewById(R.id.progress_bar);
        statusText = mView.findViewById(R.id.status);
        stepText = mView.findViewById(R.id.status_step);

        builder.setView(mView);

        return builder.create();
    }

    public interface ExportCancelListener {
        void onCancel();
    }
}
