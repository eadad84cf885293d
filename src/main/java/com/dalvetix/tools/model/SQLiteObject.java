package com.dalvetix.tools.model;

import android.content.ContentValues;

/**
 * A model that SQLiteManager can insert, update and delete.
 */
public interface SQLiteObject {
    String getTable();

    ContentValues getContentValues();

    String getWhereClause();

    String[] getWhereArgs();
}
