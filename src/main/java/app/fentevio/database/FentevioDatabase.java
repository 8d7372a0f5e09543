package app.fentevio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dranotia.fentevio.R;

import export.ExportCallback;
import model.HistoryRecord;
import model.SensorSample;
import csv.CsvWriter;
import util.TextUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FentevioDatabase extends SQLiteOpenHelper {
    private final String createSensorTableSql = "CREATE TABLE fentevio_sensor_data (" +
            "_id INTEGER PRIMARY KEY," +
            "session_id TEXT," +
            "session_name TEXT," +
            "data TEXT" +
            ")";
    private final String createDataTableSql = "CREATE TABLE fentevio_data (" +
            "_id INTEGER PRIMARY KEY," +
            "session_id TEXT," +
            "session_name TEXT," +
            "time INTEGER," +
            "average TEXT," +
            "max INTEGER" +
            ")";
    private final String dropSensorTableSql = "DROP TABLE IF EXISTS fentevio_sensor_data";
    private final String dropDataTableSql = "DROP TABLE IF EXISTS fentevio_data";

    public FentevioDatabase(Context context) {
        super(context, "fentevio.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(createSensorTableSql);
        sqLiteDatabase.execSQL(createDataTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int previousVersion, int newVersion) {
        sqLiteDatabase.execSQL(dropSensorTableSql);
        sqLiteDatabase.execSQL(dropDataTableSql);
        this.onCreate(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.onUpgrade(db, oldVersion, newVersion);
    }

    public void deleteSession(HistoryRecord session) {
        SQLiteDatabase database = this.getReadableDatabase();

        try {
            database.delete("fentevio_sensor_data", "session_id LIKE ?", new String[]{
                    session.getSessionId()
            });
            database.delete("fentevio_data", "session_id LIKE ?", new String[]{
                    session.getSessionId()
            });
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            database.close();
        }
    }

    public synchronized long insertSensorSample(SensorSample sensorSample) {
        SQLiteDatabase db = this.getWritableDatabase();

        try{
            ContentValues values = new ContentValues();
            values.put("session_name", sensorSample.getSessionName());
            values.put("session_id", sensorSample.getSessionId());
            values.put("data", sensorSample.getData());

            return db.insert("fentevio_sensor_data", null, values);
        } catch (Throwable e) {
            return -1;
        } finally {
            db.close();
        }
    }

    public synchronized long saveSession(HistoryRecord record) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("session_name", record.getSessionName());
            values.put("session_id", record.getSessionId());
            values.put("time", record.getTime());
            values.put("average", record.getAverage());
            values.put("max", record.getMax());

            int row = db.update("fentevio_data",  values,"session_id LIKE ?", (new String[] {
                    record.getSessionId()
            }));
            if(row == 0) {
                values.put("session_name", record.getSessionName());
                values.put("session_id", record.getSessionId());
                values.put("time", record.getTime());
                values.put("average", record.getAverage());
                values.put("max", record.getMax());

                return db.insert("fentevio_data", null, values);
            }
            return row;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Fentevio", "Error while saving data" + e.toString());
        } catch (Throwable e) {
            // any other failure is reported as -1 without logging
        } finally {
            db.close();
        }
        return -1;
    }

    public synchronized List<HistoryRecord> getSessions() {
        SQLiteDatabase db = this.getWritableDatabase();


        Cursor result = db.query(
                "fentevio_data",
                new String[]{"_id", "session_id", "session_name", "time", "average", "max"},
                null,
                null,
                null,
                null,
                "_id DESC"
        );
        List<HistoryRecord> sessions = new ArrayList<>();
        try{
            while (result.moveToNext()){
                long id = result.getLong(result.getColumnIndexOrThrow("_id"));
                String sessionId = result.getString(result.getColumnIndexOrThrow("session_id"));
                String sessionName = result.getString(result.getColumnIndex("session_name"));
                long time = result.getLong(result.getColumnIndexOrThrow("time"));
                float average = result.getFloat(result.getColumnIndexOrThrow("average"));
                float max = result.getFloat(result.getColumnIndexOrThrow("max"));

                sessions.add(new HistoryRecord(sessionId, sessionName, time, average, max));
            }
        } catch (Throwable e) {
            // the records read so far are returned
        } finally {
            db.close();
            result.close();
        }
        return sessions;
    }

    public synchronized void exportSessionCsv(Context context, OutputStream os, String sessionId, ExportCallback callback) {
        SQLiteDatabase db = this.getReadableDatabase();

        int count = -1;
        Cursor countCursor = db.rawQuery("SELECT COUNT(*) FROM fentevio_sensor_data WHERE session_id LIKE ?", new String[]{sessionId});
        if(countCursor != null && countCursor.moveToFirst()){
            count = countCursor.getInt(0);
            countCursor.close();
        }

        String[] projection = {
                "_id",
                "session_id",
                "session_name",
                "data",
        };

        String[] selection = {
                sessionId
        };

        db.setMaxSqlCacheSize(100);


        Cursor cursor = db.query(
                "fentevio_sensor_data",
                projection,
                "session_id LIKE ?",
                selection,
                null,
                null,
                null
        );

        OutputStreamWriter writer =  new OutputStreamWriter(os, StandardCharsets.UTF_8);

        CsvWriter csvWriter = new CsvWriter(new BufferedWriter(writer), ';', '\u0000');

        String[] head = {
                context.getString(R.string.x_axis),
                context.getString(R.string.y_axis),
                context.getString(R.string.z_axis),
                context.getString(R.string.date),
                context.getString(R.string.duration)
        };

        try {
            writer.write('\ufeff');
            csvWriter.writeRow(head);
            int i = 0;
            while (cursor.moveToNext()) {
                String data = cursor.getString(cursor.getColumnIndexOrThrow("data"));

                if(data.length() == 0) continue;

                String[] dataArr = data.split(";");

                long firstTime = 0;

                if(dataArr.length > 0) {
                    String firstDate = dataArr[0].split(",")[3];
                    if(firstDate.contains("."))
                    firstDate = firstDate.substring(0, firstDate.indexOf("."));

                    try{
                        firstTime = Long.parseLong(firstDate);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                for (String dt : dataArr) {
                    if(!dt.isEmpty()) {
                        String[] vData = dt.split(",");
                        String x = vData[0];
                        String y = vData[1];
                        String z = vData[2];
                        String time = vData[3];

                        if(time.contains("."))
                            time = time.substring(0, time.indexOf("."));

                        if(time.contains("-"))
                            time = time.substring(0, time.indexOf("-"));

                        long timeLong = 0;
                        try{
                            timeLong = Long.parseLong(time);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }


                        Date date = new Date(timeLong);

                        long millis = timeLong - firstTime;
                        long seconds = (millis / 1000) % 60;
                        long minute = (millis / (1000 * 60)) % 60;
                        long hour = (millis / (3600 * 1000)) % 24;

                        String timeDiff = String.format("%02d:%02d:%02d.%s", hour, minute, seconds,
                                TextUtils.leftPad(String.valueOf(millis % 1000), 3, "0")
                        );


                        String[] line = {
                                x,
                                y,
                                z,
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date),
                                millis == 0 ? "00:00:00.000" : timeDiff
                        };

                        csvWriter.writeRow(line);
                    }
                }
                i++;
                callback.onProgress(i, count);
            }
            writer.close();
            callback.onSuccess(os);
        } catch (IOException e) {
            e.printStackTrace();
            callback.onFailed(os, e.getMessage());
        } finally {
            cursor.close();
            db.close();
        }
    }
}
