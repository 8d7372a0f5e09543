/*
 * Binds a list of saved session records to rows that show the name, the duration and a formatted
 * figure, each row with an export button and a delete button. Export stores the row's session id
 * in exportFileName and opens the system picker to create a CSV document, so the hosting activity
 * must match the result by EXPORT_REQUEST_CODE. Delete removes the record from the database and
 * from the list given to the constructor, which the adapter changes in place, then animates the
 * row out.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranotia.fentevio.R;

import java.util.List;

import app.fentevio.database.FentevioDatabase;
import model.HistoryRecord;

/**
 * One row a saved session, with its export and delete buttons.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
    /**
     * The hosting Activity compares the picker's result against this request code to tell it apart
     * from other results.
     */
    public static final int EXPORT_REQUEST_CODE = 8979;

    /**
     * The session id of the row being exported, "" until one is chosen.
     */
    public String exportFileName = "";

    private final Context context;
    private final List<HistoryRecord> sessions;

    /**
     * The context must be an Activity, because export casts it to start the picker. The list is
     * held by reference, so delete removes items from the caller's list too.
     */
    public HistoryAdapter(Context context, List<HistoryRecord> sessions) {
        this.context = context;
        this.sessions = sessions;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView duration;
        final TextView peak;
        final View exportButton;
        final View deleteButton;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.history_item_name);
            duration = view.findViewById(R.id.history_item_duration);
            peak = view.findViewById(R.id.history_item_peak);
            exportButton = view.findViewById(R.id.history_item_export_btn);
            deleteButton = view.findViewById(R.id.history_item_delete_btn);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_history, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HistoryRecord session = sessions.get(position);
        holder.name.setText(session.getSessionName());
        // getTime is in milliseconds, but formatElapsedTime takes seconds: 90500 ms becomes 90 s,
        // shown as "01:30".
        holder.duration.setText(DateUtils.formatElapsedTime(session.getTime() / 1000));
        holder.peak.setText(context.getString(R.string.history_peak, session.getAverage()));
        // The listeners capture the record, not the position, so they still point at the right
        // session after other rows are deleted.
        holder.exportButton.setOnClickListener(v -> export(session));
        holder.deleteButton.setOnClickListener(v -> delete(session));
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }

    private void export(HistoryRecord session) {
        // The picker's result intent carries only the new document's location, so the session id
        // is kept here until that result arrives.
        exportFileName = session.getSessionId();
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/csv");
        // This is only the suggested file name; the user may change it in the picker.
        intent.putExtra(Intent.EXTRA_TITLE, "fentevio_" + session.getSessionId() + ".csv");
        ((Activity) context).startActivityForResult(intent, EXPORT_REQUEST_CODE);
    }

    private void delete(HistoryRecord session) {
        new FentevioDatabase(context).deleteSession(session);
        // The position is looked up at click time because earlier deletes shift positions.
        // HistoryRecord defines no equals, so indexOf finds this exact instance.
        int position = sessions.indexOf(session);
        sessions.remove(position);
        // The list is changed first, so getItemCount already matches when the removal is
        // announced.
        notifyItemRemoved(position);
    }
}
