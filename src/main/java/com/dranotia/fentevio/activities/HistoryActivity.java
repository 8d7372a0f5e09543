/*
 * Lists stored sessions and exports one as CSV to a document the user picks. Each onResume starts
 * a HistoryLoadTask, which reads sessions from FentevioDatabase off the UI thread and hands them
 * to a new HistoryAdapter. When the save-location picker returns OK, onActivityResult reads the
 * file name from the adapter and shows a non-cancelable progress dialog. It then runs the export
 * on exportThread. ExportCallback methods post progress, success or failure back to the UI thread,
 * where each result handler closes the dialog and shows an alert. onCancel interrupts the thread
 * and closes the dialog.
 */
package com.dranotia.fentevio.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.fentevio.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import adapters.HistoryAdapter;
import base.BaseActivity;
import app.fentevio.database.FentevioDatabase;
import app.dialog.ExportProgressDialog;
import export.ExportCallback;
import model.HistoryRecord;
import prefs.AppPrefs;

public class HistoryActivity extends BaseActivity implements ExportProgressDialog.ExportCancelListener {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private HistoryAdapter adapter;
    private ProgressBar progressBar;

    /**
     * Null whenever no export dialog is showing; set by showStatusDialog, cleared by
     * hideStatusDialog, and also read from the export thread in onProgress.
     */
    private ExportProgressDialog statusDialog;

    /**
     * Same banding as the help screen. Example: 2560 px at density 2.0 is 1280 dp, above 720, so
     * 90 dp, returned as 180 px.
     */
    private int computeAdHeight() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int dpHeight = Math.round(dm.heightPixels / dm.density);
        int height;
        if (dpHeight > 720) {
            height = 90;
        } else if (dpHeight < 400){
            height = 32;
        } else {
            height = 50;
        }
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, dm));
    }

    private void initViews() {
        // A failure anywhere in toolbar setup is printed and skipped, so the recycler view and
        // progress bar below are still looked up.
        try {
            toolbar = findViewById(R.id.history_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HistoryActivity.this.onBackPressed();
                }
            });
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            toolbar.setTitleTextColor(Color.WHITE);
            getSupportActionBar().setTitle(getString(R.string.history));

            // This overrides the colour set just above: 0 or unset keeps the primary colour, and
            // any other "color" value uses the main-text colour, as the help screen's dark theme
            // does.
            if(PreferenceManager.getDefaultSharedPreferences(this).getInt("color", 0) == 0){
                toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            } else {
                toolbar.setBackgroundColor(getResources().getColor(R.color.colorMainText));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        recyclerView = findViewById(R.id.history_recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        progressBar = findViewById(R.id.history_progress_bar);
    }

    /**
     * Plain helper for the success dialog's button lambda.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * A new adapter is built on every load, so each resume rebuilds the list; the adapter also
     * carries exportFileName, which onActivityResult reads.
     */
    private void showHistory(List<HistoryRecord> sessions) {
        adapter = new HistoryAdapter(this, sessions);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The alert shows only the generic export_error text; message appears only in the report built
     * by the negative button.
     */
    private void showExportError(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(HistoryActivity.this);
        builder.setMessage(getString(R.string.export_error));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // An empty listener is enough, because AlertDialog closes itself when a button
                    // is tapped.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setNegativeButton(R.string.export_report, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The report is plain text: the exception message, the app version name
                        // (or a fallback), the OS release and the device model, separated by
                        // dashed lines.
                        String reportBody = "";
                        reportBody+="Problem saving file";
                        reportBody+="\n--------------------------------------------------";
                        reportBody+="\nException: "+message;
                        String version;
                        try {
                            // Version lookup for this package; NameNotFoundException falls back to
                            // "(unknown version)" so the report is still sent.
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            version = pInfo.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            version = "(unknown version)";
                        }
                        reportBody+="\n--------------------------------------------------";
                        reportBody+="\nAPP: " + getString(R.string.app_name) + " v." + version;
                        reportBody+="\nVersion: "+android.os.Build.VERSION.RELEASE;
                        reportBody+="\nModel: "+android.os.Build.MODEL;

                        Intent i = new Intent(Intent.ACTION_SEND);
                        // The message/rfc822 type asks the chooser for apps that can send mail.
                        i.setType("message/rfc822");
                        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"help@support.example"});
                        i.putExtra(Intent.EXTRA_SUBJECT, "Fentevio: Export CSV file error");
                        i.putExtra(Intent.EXTRA_TEXT   , reportBody);
                        // If startActivity throws, for example when no app can handle the intent,
                        // a short toast is shown instead of crashing.
                        try {
                            startActivity(Intent.createChooser(i, "Send mail..."));
                        } catch (Exception ex) {
                            Toast.makeText(HistoryActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showExportSuccess(){
        AlertDialog.Builder builder = new AlertDialog.Builder(HistoryActivity.this);
        builder.setMessage(getString(R.string.export_success));
        builder.setPositiveButton(R.string.ok, (dialog, which) -> dismissDialog(dialog, which));
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected AdRequest buildAdRequest() {
        return super.buildAdRequest();
    }

    @Override
    protected AdRequest buildInterstitialRequest() {
        return super.buildInterstitialRequest();
    }

    /**
     * History is not loaded here; loading happens in onResume, which always follows onCreate.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initBase(savedInstanceState, 885, 0, 0);
        setContentView(R.layout.activity_history);
        initViews();

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this);
    }

    /**
     * onPreExecute shows the progress bar on the UI thread, doInBackground opens the database and
     * reads the sessions, and onPostExecute hides the bar and shows the result.
     */
    private class HistoryLoadTask extends AsyncTask<Void, Void, List<HistoryRecord>> {

        @Override
        protected List<HistoryRecord> doInBackground(Void... params) {
            try {
                FentevioDatabase db = new FentevioDatabase(getApplicationContext());
                return db.getSessions();
            } catch (Exception e) {
                // Any exception during the read results in null, which onPostExecute treats as
                // "leave the list as it is".
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<HistoryRecord> sessions) {
            super.onPostExecute(sessions);
            Log.d("Fentevio", "onPost");
            progressBar.setVisibility(View.GONE);
            // On null the existing adapter, if any, stays in place and the list is unchanged.
            if (sessions != null) {
                showHistory(sessions);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("Fentevio", "onPre");
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared on every pause, whatever the preference; onResume sets it again if needed.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The bar is hidden first; the new task's onPreExecute shows it again until loading ends.
        // Android calls onActivityResult before onResume, so the export file name is read from the
        // old adapter before this reload replaces it.
        hideLoading();
        loadHistory();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean keepScreenOn = pref.getBoolean("keep_screen_on", false);
        // The window flag is re-synced with the preference on every resume.
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * execute() uses AsyncTask's default serial executor, so loads started on quick successive
     * resumes run one after another.
     */
    public void loadHistory() {
        HistoryLoadTask loadTask = new HistoryLoadTask();
        loadTask.execute();
    }

    @Override
    public void hideLoading() {
        // progressBar is null until initViews has run.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The field is set to null after dismiss so showStatusDialog can create a fresh dialog;
     * calling this again does nothing.
     */
    public void hideStatusDialog() {
        if (statusDialog != null) {
            statusDialog.dismiss();
            statusDialog = null;
        }
    }

    /**
     * At most one dialog exists at a time. Because it cannot be cancelled, it closes only through
     * onCancel or a result handler, and showNow adds it to the fragment manager immediately.
     */
    public void showStatusDialog() {
        if (statusDialog == null) {
            statusDialog = new ExportProgressDialog(this);
            statusDialog.setCancelable(false);
            statusDialog.showNow(getSupportFragmentManager(), "StatusDialog");
        }
    }

    @Override
    protected void setupAdvert() {
        View advertLayout = findViewById(R.id.main_advert_layout);
        if (advertLayout != null && !AppPrefs.isAdsRemoved(this)) {
            ViewGroup.LayoutParams advertLayoutParams = advertLayout.getLayoutParams();
            advertLayoutParams.height = computeAdHeight();
        }
        super.setupAdvert();
    }

    @Override
    protected boolean hasAdvert() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result of the file save location picker
        if ((requestCode == HistoryAdapter.EXPORT_REQUEST_CODE) && (resultCode == RESULT_OK)) {
            if (data != null) {
                final String fileName = adapter.exportFileName;
                // An empty file name skips the export entirely, and no dialog is shown.
                if (fileName.length() > 0) {
                    showStatusDialog();


                    exportThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Opens the picked document's URI through the content resolver; an
                                // IOException here is reported through handleIoError, while the
                                // callbacks below take care of closing the stream.
                                OutputStream stream = getContentResolver().openOutputStream(data.getData());
                                FentevioDatabase db = new FentevioDatabase(HistoryActivity.this);
                                db.exportSessionCsv(HistoryActivity.this, stream, fileName, new ExportCallback() {
                                            @Override
                                            public void onProgress(final int progress, final int total) {
                                                // This check on the export thread skips posting once
                                                // a cancel has cleared the dialog; updateProgress
                                                // checks again on the UI thread.
                                                if (statusDialog != null) {
                                                    runOnUiThread(() -> updateProgress(progress, total));
                                                }
                                            }
                                            @Override
                                            public void onFailed(OutputStream stream, final String errorMessage) {
                                                try {
                                                    stream.flush();
                                                    stream.close();
                                                    runOnUiThread(() -> showFailureMessage(errorMessage));
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    runOnUiThread(() -> handleFailure(e, errorMessage));
                                                }
                                                Log.d("Applib BaseActivity ", "onFailed: " + errorMessage);
                                            }
                                            @Override
                                            public void onSuccess(OutputStream stream) {
                                                try {
                                                    stream.flush();
                                                    stream.close();
                                                    runOnUiThread(() -> handleSuccess());
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    runOnUiThread(() -> handleIoError(e));
                                                }
                                                Log.d("Applib BaseActivity ", "onSuccess:");
                                            }
                                        }
                                );
                            } catch (IOException e) {
                                e.printStackTrace();
                                runOnUiThread(() -> handleIoError(e));
                            }
                            super.run();
                        }
                    };
                    exportThread.start();
                }

            }
        }
    }

    /**
     * Set when an export starts and cleared by onCancel; it is package-private.
     */
    Thread exportThread;

    /**
     * Interrupt only sets the thread's interrupt flag, so the export stops only where the export
     * code reacts to it; the dialog is closed at once regardless.
     */
    @Override
    public void onCancel() {
        if (exportThread != null) {
            exportThread.interrupt();
            exportThread = null;
        }
        hideStatusDialog();
    }

    private void updateProgress(int progress, int total) {
        // A cancel may have closed the dialog after this update was posted.
        if (statusDialog != null) {
            statusDialog.updateProgress(progress, total);
        }
    }

    /**
     * Builds "IO message", a blank line, then "export error" as the message, for example "A\n\nB";
     * like every result handler it closes the dialog before showing the alert.
     */
    private void handleFailure(IOException e, String errorMessage) {
        hideStatusDialog();
        showExportError(e.getMessage() + "\n\n" + errorMessage);
    }

    private void showFailureMessage(String errorMessage) {
        hideStatusDialog();
        showExportError(errorMessage);
    }

    private void handleIoError(IOException e) {
        hideStatusDialog();
        showExportError(e.getMessage());
    }

    private void handleSuccess() {
        hideStatusDialog();
        showExportSuccess();
    }
}
