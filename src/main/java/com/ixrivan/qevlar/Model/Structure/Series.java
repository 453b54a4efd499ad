/*
 * Describes a series with a text id, name, clinical case id, image count, zip path, notes and
 * filename. As in QuestionSeries, ApplicationInstance.isDxpMode decides whether the id is read as
 * text or as an integer turned into text. The Cursor and JSON constructors each fill only some of
 * the fields, so the rest stay null or 0 until their setters are called.
 */
package com.ixrivan.qevlar.Model.Structure;

import android.database.Cursor;

import com.ixrivan.qevlar.ApplicationInstance;

import org.json.JSONException;
import org.json.JSONObject;

public class Series {

    private String id;
    private String name;
    private int clinicalCaseId;
    private int imagesCount;
    private String zipPath;
    private String notes;
    private String filename;

    public Series(String id, String name, int clinicalCaseId, int imagesCount, String zipPath, String notes, String filename) {
        this.id = id;
        this.name = name;
        this.clinicalCaseId = clinicalCaseId;
        this.imagesCount = imagesCount;
        this.zipPath = zipPath;
        this.notes = notes;
        this.filename = filename;
    }
    
    /**
     * Fills id, name, filename and imagesCount from the cursor's current row; clinicalCaseId stays
     * 0 and zipPath and notes stay null.
     */
    public Series(Cursor cursor) {
        if (ApplicationInstance.isDxpMode()) {
            this.id = cursor.getString(cursor.getColumnIndex("id"));
        }
        else {
            // An int id such as 15 is stored as "15", so getId returns text in both modes.
            this.id = String.valueOf(cursor.getInt(cursor.getColumnIndex("id")));
        }
        this.name = cursor.getString(cursor.getColumnIndex("name"));
        this.filename = cursor.getString(cursor.getColumnIndex("filename"));
        this.imagesCount = cursor.getInt(cursor.getColumnIndex("images_count"));
    }
    
    /**
     * Fills id, notes, imagesCount and filename, leaving name and zipPath null and clinicalCaseId
     * 0; a JSONException is reported, not thrown, and fields from the failing key onward keep
     * their defaults, so a missing "imagesCount" leaves it 0 and filename null.
     */
    public Series(JSONObject jsonObject) {
        try {
            if (ApplicationInstance.isDxpMode()) {
                this.id = jsonObject.getString("id");
            }
            else {
                this.id = String.valueOf(jsonObject.getInt("id"));
            }
            this.notes = jsonObject.getString("notes");
            this.imagesCount = jsonObject.getInt("imagesCount");
            this.filename = jsonObject.getString("filename");
        }
        catch (JSONException e) {
            ApplicationInstance.reportCrashlyticsEvent(e);
        }
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getClinicalCaseId() {
        return clinicalCaseId;
    }

    public void setClinicalCaseId(int clinicalCaseId) {
        this.clinicalCaseId = clinicalCaseId;
    }

    public int getImagesCount() {
        return imagesCount;
    }

    public void setImagesCount(int imagesCount) {
        this.imagesCount = imagesCount;
    }

    public String getZipPath() {
        return zipPath;
    }

    public void setZipPath(String zipPath) {
        this.zipPath = zipPath;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
