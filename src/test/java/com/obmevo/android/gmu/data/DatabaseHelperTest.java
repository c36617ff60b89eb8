/*
 * Checks that DatabaseHelper upgrades a version-1 favorite table: a throwaway helper writes the
 * file at version 1 with one untyped row, then DatabaseHelper reopens it, reads that row back and
 * stores a rail station with routes.
 */
package com.obmevo.android.gmu.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obmevo.android.gmu.model.Favorite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void versionOneIsUpgradedWithBusTypeAndRoutes() {
        Context context = RuntimeEnvironment.getApplication();
        // The table has a type column but no route list column.
        SQLiteOpenHelper versionOne = new SQLiteOpenHelper(context, "metro", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE favorite(id INTEGER PRIMARY KEY, name TEXT, custom_sname TEXT,"
                        + " provider_id TEXT UNIQUE, latitude NUMERIC, longitude NUMERIC, sort_order NUMERIC,"
                        + " taps NUMERIC, type TEXT, created_at DATETIME)");
                // Type is left null, so the BUS read below comes from the upgrade.
                db.execSQL("INSERT INTO favorite (name, provider_id, taps) VALUES ('Johnson Center', '1002', 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening once runs onCreate and stamps version 1 before DatabaseHelper sees the file.
        versionOne.getWritableDatabase().close();

        DatabaseHelper db = new DatabaseHelper(context);
        Favorite old = db.getFavoriteByStopId("1002");
        assertEquals("BUS", old.getType());
        assertNull(old.getRouteList());

        Favorite station = new Favorite();
        station.setProviderId("80211");
        station.setType("RAIL");
        station.setRouteList("801,806");
        db.createFavorite(station);
        assertEquals("801,806", db.getFavoriteByStopId("80211").getRouteList());
        // Two rows show the old favorite survived the upgrade beside the new one.
        assertEquals(2, db.getAllFavorites().size());
    }
}
