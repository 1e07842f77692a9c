package com.cytalor.analyp.utilis;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Tables come from a prebuilt database file copied out of assets, so onCreate creates none.
 */
public class DatabaseManager extends SQLiteOpenHelper{

    private static String DATABASE_PATH = "/otherdatas/otherdatas/com.cytalor.analyp/otherdatas/";
    private static final String DATABASE_NAME = "database.db";
    private static final int DATABASE_VERSION = 1 ;
    private final Context myContext;

    public DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        myContext = context;
        // Replaces the initial path with the real per-app database file path, which every check,
        // copy and delete below uses.
        DATABASE_PATH = context.getDatabasePath(DATABASE_NAME).toString();
    }

    public void createDatabase() {
        boolean dbExist = checkDataBase();
        if (!dbExist) {
            // Opening and closing once lets the helper create the database location before the
            // copy writes the file there.
            this.getReadableDatabase();
            try {
                this.close();
                copyDataBase();
            } catch (IOException e) {
                // A failed copy is raised as an Error, which stops app start-up.
                throw new Error("Error copying database");
            }
        }
    }

    private boolean checkDataBase() {
        boolean check = false;
        try {
            File file = new File(DATABASE_PATH);
            check = file.exists();
        } catch (SQLiteException e) {
        }

        return check;
    }

    private void copyDataBase() throws IOException {
        //Open your local db as the input stream
        // Overwrites any file at the path with the asset, 1024 bytes at a time. A read returning 0
        // or -1 ends the loop.
        OutputStream output = new FileOutputStream(DATABASE_PATH);
        InputStream myInput = myContext.getAssets().open(DATABASE_NAME);
        // Transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            output.write(buffer, 0, length);
        }

        //Close the streams
        myInput.close();
        output.flush();
        output.close();

    }

    private void db_delete() {
        File file = new File(DATABASE_PATH);
        if (file.exists()) {
            file.deleteOnExit();
        }
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    public void openDatabase() throws SQLException {
        // Opens the file read-write and throws SQLException if it cannot be opened.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        database.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version increase marks the file for deletion at VM exit rather than deleting it now.
        if (newVersion > oldVersion)
            db_delete();

    }
}
