/*
 * Describes a bundle of questions linked to a questionary, built from explicit values, a database
 * cursor row, or a JSON object in one of two key layouts. Equality and hashing use only id, so
 * sets and maps treat two bundles with the same id as one even when other fields differ.
 * filesExist checks that both the database structure and the series zip file for this id are
 * present on the device.
 */
package com.ixrivan.qevlar.Model.User;

import android.content.Context;
import android.database.Cursor;

import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.SQLiteDB.DBHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Bundle {

    private int id;
    private int objectId;
    private String name;
    private int nbQuestions;
    private int size;
    private String description;
    private int questionaryId;
    private int versionDate;
    private boolean expired;

    public Bundle() {
    }

    public Bundle(int id, int objectId, String name, int nbQuestions, int size, String description, int questionaryId, int versionDate, boolean expired) {
        this.id = id;
        this.objectId = objectId;
        this.name = name;
        this.nbQuestions = nbQuestions;
        this.size = size;
        this.description = description;
        this.questionaryId = questionaryId;
        this.versionDate = versionDate;
        this.expired = expired;
    }

    public Bundle(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("id"));
        objectId = cursor.getInt(cursor.getColumnIndex("object_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        nbQuestions = cursor.getInt(cursor.getColumnIndex("nb_questions"));
        size = cursor.getInt(cursor.getColumnIndex("size"));
        description = cursor.getString(cursor.getColumnIndex("description"));
        questionaryId = cursor.getInt(cursor.getColumnIndex("questionary_id"));
        versionDate = cursor.getInt(cursor.getColumnIndex("version_date"));
        // Expiry is not read from the row; a bundle loaded here always starts not expired until
        // setExpired is called.
        expired = false;
    }

    public Bundle(JSONObject json, boolean useIdKeys) {
        try {
            // With useIdKeys true, keys "id" and "objectId" feed id and objectId; otherwise
            // "nodeId" feeds id and "id" feeds objectId, so the same JSON key lands in different
            // fields.
            if (useIdKeys) {
                id = json.getInt("id"); //id or nodeId
                objectId = json.getInt("objectId"); //id or objectId
            } else {
                id = json.getInt("nodeId"); //id or nodeId
                objectId = json.getInt("id"); //id or objectId
            }
            name = json.getString("name");
            // size arrives as a string; when absent or null it stays 0, and a non-numeric string
            // throws NumberFormatException, which the catch below does not take.
            if (!json.isNull("size")) {
                size = Integer.parseInt(json.getString("size"));
            }
            nbQuestions = json.getInt("nbQuestions");
            questionaryId = json.getInt("questionaryId");
            if (!json.isNull("versionDate")) {
                versionDate = json.getInt("versionDate");
            }
        } catch (JSONException e) {
            ApplicationInstance.reportCrashlyticsEvent(e);
        }
    }

    /**
     * Boxed as Integer; equals unboxes it for the == comparison with the int id.
     */
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getObjectId() {
        return objectId;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNbQuestions() {
        return nbQuestions;
    }

    public void setNbQuestions(int nbQuestions) {
        this.nbQuestions = nbQuestions;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getQuestionaryId() {
        return questionaryId;
    }

    public void setQuestionaryId(int questionaryId) {
        this.questionaryId = questionaryId;
    }

    public int getVersionDate() {
        return versionDate;
    }

    public void setVersionDate(int versionDate) {
        this.versionDate = versionDate;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Bundle) {
            return this.id == ((Bundle) obj).getId();
        } else
            return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Matches equals, which also depends only on id.
        return id;
    }

    /**
     * True only when the database holds a structure for this id and the app files directory holds
     * a file whose name starts with the id followed by "_" and ends with "_series.zip". Both checks always run.
     */
    public boolean filesExist(Context context){
        boolean structureExists = DBHelper.checkDatabaseStructureIdExist(id);

        boolean seriesExists = false;
        // Lists the app files directory; the loop runs over every file without stopping at the
        // first match.
        File files[] = new File(context.getFilesDir() + "/").listFiles();
        // Example: id 42 matches "42_a_series.zip" but not "420_a_series.zip", since the prefix
        // includes the underscore.
        for(File file : files)
            if(file.getName().startsWith(id + "_") && file.getName().endsWith("_series.zip"))
                seriesExists = true;
        
        return (structureExists && seriesExists);
    }
}
