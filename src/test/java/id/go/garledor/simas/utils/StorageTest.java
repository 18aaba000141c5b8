/*
 * Checks the key rules of App.storage. setDataReplace keeps one row per key, and getData and
 * removeData use the exact key, while the size, list and removeDataStartWith calls match by
 * prefix. Rows stored with setDataCurrentDate are told apart from rows dated before today by the
 * saved_on column.
 */
package id.go.garledor.simas.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import id.go.garledor.simas.App;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Storage storage = App.storage;

    private static String json(int v) {
        return "{\"v\":" + v + "}";
    }

    @Test
    public void replaceKeepsOneRowAndExactKeyIsNotPrefix() {
        storage.setDataReplace(json(1), "inventaris");
        storage.setDataReplace(json(2), "inventaris");
        storage.setData(json(3), "inventaris_2");
        // Replace left only the second row under "inventaris", but the prefix count also includes
        // "inventaris_2", giving 2; index 1 is that row.
        assertEquals(2, storage.getData("inventaris").getInt("v"));
        assertEquals(2, storage.getDataSize("inventaris"));
        assertEquals(3, storage.getDataAll("inventaris").get(1).getInt("v"));

        storage.removeData("inventaris");
        assertNull(storage.getData("inventaris"));
        // Removing the exact key leaves "inventaris_2", which still counts under the prefix.
        assertEquals(1, storage.getDataSize("inventaris"));
        storage.removeDataStartWith("inventaris");
        assertEquals(0, storage.getDataSize("inventaris"));
    }

    @Test
    public void todayIsToldFromBeforeToday() {
        // Writes a row dated 2000-01-01 straight into the cache table, so that one row is older
        // than today; try-with-resources closes the connection.
        try (SqlConnection db = new SqlConnection(App.context)) {
            db.getWritableDatabase().execSQL("INSERT INTO cache (cache_key, content, saved_on) VALUES (?, ?, ?)",
                    new Object[]{"penghapusan_3", json(3), "2000-01-01"});
        }
        storage.setDataCurrentDate(json(1), "penghapusan_1");
        storage.setData(json(2), "penghapusan_2");

        assertEquals(3, storage.getDataSize("penghapusan"));
        // Of the three rows, only the one stored through setDataCurrentDate counts as today's, and
        // the setData row is not found by getDataCurrentDate either.
        assertEquals(1, storage.getDataSizeCurrentDate("penghapusan"));
        assertEquals(1, storage.getDataAll("penghapusan", true).get(0).getInt("v"));
        assertEquals(1, storage.getDataCurrentDate("penghapusan_1").getInt("v"));
        assertNull(storage.getDataCurrentDate("penghapusan_2"));

        storage.removeDataBeforeToday("penghapusan");
        // Only the row from 2000 is removed; the setData row survives, so it does not count as
        // before today.
        assertEquals(2, storage.getDataSize("penghapusan"));
        assertNull(storage.getData("penghapusan_3"));
    }

    @Test
    public void clearAllCacheEmptiesEveryStore() {
        storage.setCurrentUser(json(1));
        storage.setData(json(2), "dashboard");
        storage.setData(json(3), "inventaris_5");
        storage.setDataCurrentDate(json(4), "penghapusan");
        storage.clearAllCache();
        assertNull(storage.getCurrentUser());
        // One call clears the current user and every cached key, whatever its prefix.
        assertEquals(0, storage.getDataSize("dashboard") + storage.getDataSize("inventaris") + storage.getDataSize("penghapusan"));
    }
}
