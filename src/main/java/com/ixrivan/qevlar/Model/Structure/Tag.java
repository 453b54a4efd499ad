/*
 * Reads a tag from a database row, through the parent_id column, or from JSON, through the
 * parentId key, into fields that only getters expose.
 */
package com.ixrivan.qevlar.Model.Structure;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A question tag. Root tags have parentId 0. Equality depends on id alone.
 */
public class Tag {

    private int id;
    private int parentId;
    private String name;

    public Tag(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.parentId = cursor.getInt(cursor.getColumnIndex("parent_id"));
        this.name = cursor.getString(cursor.getColumnIndex("name"));
    }

    public Tag(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getInt("id");
        this.parentId = jsonObject.getInt("parentId");
        this.name = jsonObject.getString("name");
    }

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Name and parent are ignored, so a tag read from the database and one read from JSON with
        // the same id are equal, and hashCode returns the id to match.
        return o instanceof Tag && ((Tag) o).id == this.id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
