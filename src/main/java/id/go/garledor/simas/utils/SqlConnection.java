/*
 * Keeps cached strings in rows that are only ever added or deleted, never updated. A write appends
 * a row, a single read returns the newest row for a key, and a prefix read returns all matching
 * rows oldest first. Date-bound reads and the stale-row delete compare saved_on with today's
 * zero-padded yyyy-MM-dd text, which sorts the same way as the dates it holds.
 */
package id.go.garledor.simas.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The local cache behind Storage: one table of (key, content, saved_on). Rows stored through the
 * CurrentDate methods carry the day they were saved on (yyyy-MM-dd); the others carry none.
 */
public class SqlConnection extends SQLiteOpenHelper {

    private static final String TABLE = "cache";
    /**
     * Compares the first length(?) characters of the key with the prefix, so the prefix is bound
     * twice. Unlike LIKE, % or _ in a prefix match only themselves. Example: prefix "inv" matches
     * "inv:12", but not "in", whose substring is "in".
     */
    private static final String STARTS_WITH = "substr(cache_key, 1, length(?)) = ?";
    private static final String PREFIX = " WHERE " + STARTS_WITH;
    private static final String TODAY = " AND saved_on = ?";

    public SqlConnection(Context context) {
        super(context, "simas.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, cache_key TEXT NOT NULL, content TEXT, saved_on TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static String today() {
        // A fresh formatter on each call, with Locale.US so the digits stay ASCII whatever the
        // device locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private void insert(String data, String key, String savedOn) {
        ContentValues values = new ContentValues();
        values.put("cache_key", key);
        values.put("content", data);
        values.put("saved_on", savedOn);
        getWritableDatabase().insert(TABLE, null, values);
    }

    private List<String> contents(String where, String... args) {
        List<String> list = new ArrayList<>();
        // ORDER BY id gives insertion order, since the autoincrement id grows with each insert;
        // try-with-resources closes the cursor.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT content FROM " + TABLE + where + " ORDER BY id", args)) {
            while (c.moveToNext()) list.add(c.getString(0));
        }
        return list;
    }

    private static String last(List<String> list) {
        // Returns null when nothing matched; otherwise the last element, which is the latest
        // insert.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    public void setContent(String data, String key) {
        insert(data, key, null);
    }

    public void setContentCurrentDate(String data, String key) {
        insert(data, key, today());
    }

    public String getContent(String key) {
        return last(contents(" WHERE cache_key = ?", key));
    }

    public String getContentCurrentDate(String key) {
        return last(contents(" WHERE cache_key = ?" + TODAY, key, today()));
    }

    public List<String> getContentStartWith(String key) {
        return contents(PREFIX, key, key);
    }

    public List<String> getContentStartWithCurrentDate(String key) {
        return contents(PREFIX + TODAY, key, key, today());
    }

    public int getSizeStartWith(String key) {
        return getContentStartWith(key).size();
    }

    public int getSizeStartWithCurrentDate(String key) {
        return getContentStartWithCurrentDate(key).size();
    }

    public void removeContentAll(String key) {
        getWritableDatabase().delete(TABLE, "cache_key = ?", new String[]{key});
    }

    public void removeContentAllStartWith(String key) {
        getWritableDatabase().delete(TABLE, STARTS_WITH, new String[]{key, key});
    }

    public void removeContentBeforeCurrentAllStartWith(String key) {
        // Deletes rows under the prefix that were saved before today. A null saved_on makes the
        // comparison null rather than true, so rows written by setContent stay.
        getWritableDatabase().delete(TABLE, STARTS_WITH + " AND saved_on < ?", new String[]{key, key, today()});
    }
}
