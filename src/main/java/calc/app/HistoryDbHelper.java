/*
 * Opens the SQLite database behind the calculation history. It creates the history table on first
 * use, adds the comment column when upgrading from version 1, and provides a helper that reads a
 * string column from a cursor by name.
 */
package calc.app;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public final class HistoryDbHelper extends SQLiteOpenHelper {
    public HistoryDbHelper(Activity activity) {
        // Schema version 2 is the version that onUpgrade migrates to from version 1.
        super(activity, /*name=*/"cubecalc.db", /*factory=*/null, /*version=*/2);
    }

    /**
     * cursor must be a Cursor despite its Object type; getColumnIndex returns -1 for an unknown
     * column name.
     */
    public static String getString(Object cursor, String column) {
        Cursor c = (Cursor) cursor;
        return c.getString(c.getColumnIndex(column));
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history(_id INTEGER PRIMARY KEY,"
                + "expression TEXT NOT NULL," + "result TEXT NOT NULL,"
                + "created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                + "updated DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,"
                + "locked BOOL NOT NULL DEFAULT FALSE,"
                + "comment TEXT DEFAULT NULL)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion >= newVersion) {
            return;
        }

        // Only an upgrade from version 1 does any work; an SQLiteException, such as the one raised
        // when the column already exists, is ignored so that opening still succeeds.
        if (oldVersion == 1) {
            try {
                db.execSQL("ALTER TABLE history ADD comment TEXT DEFAULT NULL;");
            } catch (SQLiteException sQLiteException) {
                // empty catch block
            }
        }
    }
}
