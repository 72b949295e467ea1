/*
 * Stand-in for the beta-program provider behind content://com.nvidia.ibeta/permissions, an app of
 * the device that is not part of this project: it answers the device's beta (OTA) level.
 */
package com.nvidia.ibeta;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class BetaProgramProvider extends ContentProvider {

    private static final String OTA_LEVEL = "ota_level";
    private int mOtaLevel = 0;

    public void setOtaLevel(int otaLevel) {
        mOtaLevel = otaLevel;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OTA_LEVEL});
        cursor.addRow(new Object[] {mOtaLevel});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
