/*
 * Keeps one shared helper over the "city_data.db" database (schema version 1), built by initialize
 * and read through getInstance, which returns null until then. Building it runs a consistency
 * probe at once: if counting rows of app_city_appinfo fails, the schema and starter rows are
 * rebuilt from the asset scripts, which is the same setup onCreate runs on a first install.
 * Callers then read with query and the getDb* column helpers, and write with update, which applies
 * a batch atomically.
 */
package com.cylanix.agibrowserdroid.Helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Singleton helper around the app's SQLite database
 */
public class SqliteHelper extends SQLiteOpenHelper {
    private static SqliteHelper instance;

    public static SqliteHelper getInstance() {
        return instance;
    }

    /**
     * Kept for asset access in setupDatabase.
     */
    private Context context;

    /**
     * Grabs a string from a file and feeds it
     */
    private String getStringFromFile(String filePath) {
        // Stays null if the file cannot be opened or read, so callers must handle a null result.
        String ret = null;

        File fl = new File(filePath);
        try {
            FileInputStream fin = new FileInputStream(fl);
            ret = convertStreamToString(fin);
            //Make sure you close all streams.
            fin.close();
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Function to convert an input stream into string
     */
    private String convertStreamToString(java.io.InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so each line gets "\n" back; any non-empty
                // result ends with a newline.
                sb.append(line).append("\n");
            }
            reader.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Any failure of the probe query, such as a missing table, closes the helper and rebuilds the
     * schema on a fresh writable handle; either way the helper is closed again at the end.
     */
    private void checkDbConsistency() {
        SQLiteDatabase db = getReadableDatabase();

        try {
            // The cursor is closed unread: only whether the query runs matters.
            Cursor cur = db.rawQuery("SELECT COUNT(*) FROM app_city_appinfo", null);
            cur.close();
        }
        catch (Exception ex)
        {
            Log.e(this.getClass().getName(), ex.getMessage());
            close();
            setupDatabase(getWritableDatabase());
        }
         finally {
            close();
        }
    }

    /**
     * Sets up the database using the SQL files.
     */
    private void setupDatabase(SQLiteDatabase database) {
        String content = "", structure = "";
        BufferedReader r ;
        Log.d("CITY DEBUG", "SETUP START");
        try {
            AssetManager am = context.getAssets();
            InputStream iS = am.open("structure.sql");

            r = new BufferedReader(new InputStreamReader(iS));

            // Lines are joined with no separator, so a statement spanning lines needs whitespace
            // or punctuation before each break.
            while (r.ready()) {
                String line = r.readLine();
                structure += line;
            }
            r.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        if (database == null) {
            database = this.getWritableDatabase();
        }

        // For "CREATE TABLE a(x);CREATE TABLE b(y);" this gives three pieces; the blank last one
        // is skipped by the check below.
        String [] creates = structure.split(";");
        for (String create : creates) {
            if (create != null && !create.trim().equals("") && !create.trim().equals("null")) {
                try {
                    // A failing statement is logged and skipped, and the rest still run.
                    database.execSQL(create);
                }
                catch (SQLiteException ex)
                {
                    Log.e("CITY DEBUG", ex.getMessage());
                    Log.e("CITY DEBUG", create);
                }
            }
        }

        Log.d("CITY DEBUG", "STRUCTURE CREATED");

        try {
            AssetManager assetManager = context.getAssets();
            // The script is chosen by device language, for example startup_en.sql; if it is
            // missing, setup returns with tables created but empty.
            InputStream iS = assetManager.open("startup_" + Locale.getDefault().getLanguage() + ".sql");
            r = new BufferedReader(new InputStreamReader(iS));

            while (r.ready()) {
                String line = r.readLine();
                content += line;
            }
            r.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }

        // Wrap it all up in a transaction
        database.beginTransaction();
        // Splitting removes the keyword, so it is put back below: "INSERT INTO t VALUES(1);INSERT
        // INTO t VALUES(2);" gives "", " t VALUES(1);" and " t VALUES(2);", and the blank first
        // piece is skipped.
        String[] inserts = content.split("INSERT INTO");
        for (String insert : inserts) {
            if (!insert.trim().equals("")) {
                String insertStatement = "INSERT INTO " + insert;
                try {
                    // Failed inserts are logged and dropped, and the transaction is still
                    // committed with the rest.
                    database.execSQL(insertStatement);
                } catch (SQLiteException sle) {
                    Log.e("CITYDEBUG", insertStatement);
                }
            }
        }

        // Commit
        database.setTransactionSuccessful();
        database.endTransaction();
        Log.d("CITYDEBUG", "SETUP DONE");
    }

    /**
     * Initializes instance if uninitialized
     */
    public static void initialize(Context context) {
        // Only the first context is used; later calls do nothing.
        if (instance == null) {
            instance = new SqliteHelper(context);
        }
    }

    /**
     * Setup database of first install
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("CITY_DEBUG", "ON CREATE");
        // The framework passes the database it is opening, so setup writes through it instead of
        // opening another handle.
        setupDatabase(db);
    }

    /**
     * Called on database upgrades; only logs
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Log.d("CITY_DEBUG", "ON UPGRADE");
    }

    /**
     * Private constructor
     */
    private SqliteHelper(Context context) {
        super(context, "city_data.db", null, 1);
        this.context = context;
        // Runs during construction; on a fresh install opening the database calls onCreate first,
        // so the probe then succeeds.
        this.checkDbConsistency();
    }

    /**
     * Queries database with given queryString
     */
    public Cursor query(String queryString) {
        SQLiteDatabase db = getReadableDatabase();
        // The cursor is returned open; the caller must close it.
        return db.rawQuery(queryString, null);
    }

    /**
     * All or nothing: blank queries are skipped, and the first failing query ends the transaction
     * without marking it successful, so earlier statements roll back and false is returned.
     */
    public boolean update(String[] queries) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        for (String query : queries) {
            if (!query.trim().equals("")) {
                try {
                    db.execSQL(query);
                } catch (SQLiteException sle) {
                    Log.e("CITYDEBUG", sle.getMessage());
                    Log.e("CITYDEBUG", query);
                    db.endTransaction();
                    return false;
                }
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }

    /**
     * Helper method for returning string from cursor
     */
    public String getDbString(Cursor cursor, String columnName) {
        // A column absent from the cursor gives -1 here and null as the result rather than an
        // exception; the cursor must already be on a row.
        int index = cursor.getColumnIndex(columnName);
        return index == -1 ? null : cursor.getString(index);
    }

    public Integer getDbInt(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        return index == -1 ? null : cursor.getInt(index);
    }

    public Float getDbFloat(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        return index == -1 ? null : cursor.getFloat(index);
    }
}
