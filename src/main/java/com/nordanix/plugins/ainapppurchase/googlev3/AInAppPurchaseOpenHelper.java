/*
 * Opens the local SQLite database that stores purchase tokens waiting to be consumed. The database
 * holds one table, unconsumed, whose tokens are unique, so the same token is stored at most once.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The purchase tokens that still have to be consumed at the store.
 */
public class AInAppPurchaseOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ainapppurchase.db";
    /**
     * Raising this makes SQLite call onUpgrade, which does nothing, so any schema change needs
     * code there.
     */
    private static final int DATABASE_VERSION = 1;

    public AInAppPurchaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Inserting a token that is already stored breaks the UNIQUE constraint, and the row is
        // not added twice.
        db.execSQL("CREATE TABLE unconsumed (_id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT NOT NULL UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
