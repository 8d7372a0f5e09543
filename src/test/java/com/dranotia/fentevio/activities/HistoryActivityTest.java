/*
 * Exercises HistoryActivity against a real FentevioDatabase: listing and deleting sessions,
 * updating one, and exporting a session's sensor samples as CSV through the create-document
 * picker. The export tests also cover write failures, cancelling, and a screen change during the
 * export. Setup stores samples for session_id_1 and two sessions, then waits until the list has
 * bound both rows. The export runs on a background thread, so the tests wait for the StatusDialog
 * fragment to go and then read the outcome from the latest dialog.
 */
package com.dranotia.fentevio.activities;

import static com.dranotia.fentevio.TestDevice.app;
import static com.dranotia.fentevio.TestDevice.pump;
import static com.dranotia.fentevio.TestDevice.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.fentevio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;

import adapters.HistoryAdapter;
import app.fentevio.database.FentevioDatabase;
import model.HistoryRecord;
import model.SensorSample;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class HistoryActivityTest {
    /**
     * A content URI with no file behind it; one test registers a failing stream for it, and the
     * last test passes it with no session chosen.
     */
    private static final Uri FILE = Uri.parse("content://documents/session.csv");
    private ActivityController<HistoryActivity> controller;
    private HistoryActivity activity;
    private RecyclerView list;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void saveTwoSessionsAndOpenTheHistory() {
        // UTC fixes the dates in the export, so 1700000000000 ms is written as 2023-11-14
        // 22:13:20.000.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        FentevioDatabase database = new FentevioDatabase(app());
        // Each sample string holds readings as x,y,z,timestamp separated by semicolons;
        // session_id_1 gets two readings 1250 ms apart, then one reading later in a second sample.
        database.insertSensorSample(new SensorSample(0L, "session_id_1", "First",
                "0.500000,0.100000,-0.200000,1700000000000;1.000000,0.200000,-0.300000,1700000001250"));
        database.insertSensorSample(new SensorSample(0L, "session_id_1", "First", "2.000000,0.300000,-0.400000,1700000031000"));
        database.saveSession(new HistoryRecord("session_id_1", "First", 1250, 1.0f, 0f));
        // Times are in ms, so 61000 is shown as 01:01, and the peak of 2.5 as "Peak 2.50 m/s²".
        database.saveSession(new HistoryRecord("session_id_2", "Second", 61000, 2.5f, 0f));

        controller = Robolectric.buildActivity(HistoryActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.history_recycler_view);
        // The list fills in asynchronously, so setup waits for the adapter and both row views.
        waitUntil("the history is loaded", () -> list.getAdapter() != null && list.getChildCount() == 2);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private String rowText(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Clicks a row's export button, checks that a CSV create-document picker was started, and
     * answers it as the picker would, with RESULT_OK and the target URI.
     */
    private void export(int row, Uri file) {
        list.getChildAt(row).findViewById(R.id.history_item_export_btn).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/csv", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
    }

    /**
     * The StatusDialog fragment stays while the export runs; once it is gone, the latest dialog
     * holds the outcome message.
     */
    private String dialogMessage() {
        waitUntil("the export ends", () -> activity.getSupportFragmentManager().findFragmentByTag("StatusDialog") == null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theSessionsAreListedNewestFirstAndDeleteRemovesOne() {
        // The session saved last is listed on top.
        assertEquals("Second", rowText(0, R.id.history_item_name));
        assertEquals("01:01", rowText(0, R.id.history_item_duration));
        assertEquals("Peak 2.50 m/s²", rowText(0, R.id.history_item_peak));
        assertEquals("First", rowText(1, R.id.history_item_name));

        // Deleting removes the row from the adapter and the session from the database, which
        // leaves session_id_1.
        list.getChildAt(0).findViewById(R.id.history_item_delete_btn).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, new FentevioDatabase(app()).getSessions().size());
        assertEquals("session_id_1", new FentevioDatabase(app()).getSessions().get(0).getSessionId());
    }

    @Test
    public void savingASessionAgainUpdatesItsRowAndReportsIt() {
        FentevioDatabase database = new FentevioDatabase(app());
        // Saving an existing session id returns 1 and updates that row in place, so there are
        // still two sessions, and the first one now lasts 2500 ms.
        assertEquals(1, database.saveSession(new HistoryRecord("session_id_1", "First", 2500, 1.5f, 0f)));
        assertEquals(2, database.getSessions().size());
        assertEquals(2500, database.getSessions().get(1).getTime());
    }

    @Test
    public void anExportWritesTheSessionsCsvAndReportsSuccess() throws Exception {
        File file = new File(folder.getRoot(), "session.csv");
        // Row 1 is "First", the session the samples belong to.
        export(1, Uri.fromFile(file));

        assertEquals(activity.getString(R.string.export_success), dialogMessage());
        // The CSV starts with a byte order mark, separates fields with semicolons and writes dates
        // to the millisecond. Durations count from the first reading of each stored sample, so the
        // third reading restarts at 00:00:00.000.
        assertEquals("\ufeffX [m/s²];Y [m/s²];Z [m/s²];Date;Duration\n"
                + "0.500000;0.100000;-0.200000;2023-11-14 22:13:20.000;00:00:00.000\n"
                + "1.000000;0.200000;-0.300000;2023-11-14 22:13:21.250;00:00:01.250\n"
                + "2.000000;0.300000;-0.400000;2023-11-14 22:13:51.000;00:00:00.000\n",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void anExportWhoseFileFailsReportsTheError() {
        // Every write to this stream throws "disk full", so the export fails while writing.
        shadowOf(app().getContentResolver()).registerOutputStream(FILE, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        export(1, FILE);

        assertEquals(activity.getString(R.string.export_error), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        pump(0);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Exception: disk full"));
    }

    @Test
    public void aFileThatCannotBeOpenedReportsTheError() {
        // The parent folder does not exist, so the file cannot be opened.
        export(1, Uri.fromFile(new File(folder.getRoot(), "missing/session.csv")));
        assertEquals(activity.getString(R.string.export_error), dialogMessage());
    }

    @Test
    public void cancellingWhileProgressIsPostedClosesTheDialog() throws Exception {
        export(1, Uri.fromFile(new File(folder.getRoot(), "session.csv")));
        // After the join, the export's progress and result are posted but not yet run, so
        // cancelling meets them still queued; the dialog must close all the same.
        activity.exportThread.join();
        activity.onCancel();
        pump(0);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("StatusDialog"));
    }

    @Test
    public void theStatusDialogIsRestoredAfterARecreationAndItsCancelClosesIt() {
        activity.showStatusDialog();
        // Recreating the activity restores the dialog fragment, and its cancel button still works
        // on the new activity.
        controller.recreate();
        activity = controller.get();
        DialogFragment restored = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("StatusDialog");
        ((AlertDialog) restored.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        pump(0);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("StatusDialog"));
    }

    @Test
    public void anExportGoesOnThroughARotationAndReportsOnTheSameScreen() {
        export(1, Uri.fromFile(new File(folder.getRoot(), "session.csv")));
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The rotation keeps the same activity instance, so the running export reports to it.
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        assertEquals(activity.getString(R.string.export_success), dialogMessage());
    }

    @Test
    public void aPickerResultWithNoSessionChosenExportsNothing() {
        // Calling onActivityResult directly, without clicking an export button first, starts no
        // export and shows no dialog.
        activity.onActivityResult(HistoryAdapter.EXPORT_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(FILE));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("StatusDialog"));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
