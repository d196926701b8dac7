/*
 * Profile record persisted through LocalDataStore. save packs every public field into
 * ContentValues under fixed column names and hands them to saveProfile. load refills the fields
 * from the first row of a cursor, using the same names. Booleans travel as 1 or 0.
 */
package com.telbeto.veritak.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.telbeto.veritak.core.LKApp;
import com.telbeto.veritak.core.LocalDataStore;

public class Contact2 {
    public String firstName = "";
    public String lastName = "";
    public String fullName = "";
    public String mobileNum = "";
    public String countryCode = "";
    public String email = "";
    public String latitude = "";
    public String longitude = "";
    public String formData = "";
    public int formVersion = 0;
    public long formId = 0;
    public long appRoleId = 0;
    public boolean needUpdate = false;
    public boolean showUpdatedForm = true;

    /**
     * Creates a new LocalDataStore on each call. The keys here must match the names read in load,
     * or a value won't survive a save and reload.
     */
    public void save() {
        ContentValues initialValues = new ContentValues();
        initialValues.put("FullName", fullName);
        initialValues.put("FirstName", firstName);
        initialValues.put("LastName", lastName);
        initialValues.put("CountryCode", countryCode);
        initialValues.put("MobileNum", mobileNum);
        initialValues.put("Email", email);
        initialValues.put("Latitude", latitude);
        initialValues.put("Longitude", longitude);
        initialValues.put("FormData", formData);
        initialValues.put("FormVersion", formVersion);
        initialValues.put("FormID", formId);
        initialValues.put("AppRoleID", appRoleId);
        // Stored as integers; load turns only 1 back into true.
        initialValues.put("NeedUpdate", needUpdate ? 1 : 0);
        initialValues.put("ShowUpdatedForm", showUpdatedForm ? 1 : 0);

        LocalDataStore localDataStore = new LocalDataStore(LKApp.instance);
        localDataStore.saveProfile(initialValues);
    }

    /**
     * Reads just the first row; on an empty cursor every field keeps its current value. The cursor
     * is left open and repositioned, so the caller must close it.
     */
    public void load(Cursor cursor) {
        if (cursor.moveToFirst()) {
            // The cursor must hold every column named below, since getColumnIndex gives -1 for a
            // missing one.
            fullName = cursor.getString(cursor.getColumnIndex("FullName"));
            firstName = cursor.getString(cursor.getColumnIndex("FirstName"));
            lastName = cursor.getString(cursor.getColumnIndex("LastName"));
            countryCode = cursor.getString(cursor.getColumnIndex("CountryCode"));
            mobileNum = cursor.getString(cursor.getColumnIndex("MobileNum"));
            email = cursor.getString(cursor.getColumnIndex("Email"));
            latitude = cursor.getString(cursor.getColumnIndex("Latitude"));
            longitude = cursor.getString(cursor.getColumnIndex("Longitude"));
            formData = cursor.getString(cursor.getColumnIndex("FormData"));
            formVersion = cursor.getInt(cursor.getColumnIndex("FormVersion"));
            formId = cursor.getLong(cursor.getColumnIndex("FormID"));
            appRoleId = cursor.getLong(cursor.getColumnIndex("AppRoleID"));
            // Any stored value other than 1, such as 0 or 2, reads as false.
            needUpdate = cursor.getInt(cursor.getColumnIndex("NeedUpdate")) == 1 ? true : false;
            showUpdatedForm = cursor.getInt(cursor.getColumnIndex("ShowUpdatedForm")) == 1 ? true : false;
        }
    }
}
