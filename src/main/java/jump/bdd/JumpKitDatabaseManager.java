/*
 * Opens the app's single JumpKit SQLite database through a lazily created SQLiteOpenHelper and
 * defines its one event table. EventsService builds its inserts, deletes and queries from the
 * public column constants, so renaming one changes both the schema and those queries.
 */
package jump.bdd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import jump.utilities.Logger;

public class JumpKitDatabaseManager extends SQLiteOpenHelper {

    public static final String EVENT_TABLE_NAME = "INS_EVENT";
    public static final String EVENT_ID = "id";
    public static final String EVENT_CATEGORY = "category";
    public static final String EVENT_TYPE = "eventType";
    public static final String EVENT_CREATED_AT = "createdAt";
    public static final String EVENT_CONTEXT_INFORMATION = "contextInformation";
    public static final String EVENT_METADATA = "metadata";
    private static final String NAME = "JumpKit";
    private static final int VERSION = 1;
    private static JumpKitDatabaseManager instance;

    /**
     * onCreate runs this only when the database file does not exist yet, so edits here reach new
     * database files only. AUTOINCREMENT keeps ids of deleted rows from being reused, which keeps
     * local ids distinct.
     */
    private final String CREATE_EVENT_TABLE =
            "CREATE TABLE " + EVENT_TABLE_NAME + "(" +
                    EVENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    EVENT_CATEGORY + " INTEGER NOT NULL," +
                    EVENT_TYPE + " INTEGER NOT NULL," +
                    EVENT_CONTEXT_INFORMATION + " TEXT," +
                    EVENT_METADATA + " TEXT NOT NULL," +
                    EVENT_CREATED_AT + " INTEGER NOT NULL)";

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");

    JumpKitDatabaseManager(Context context) {
        super(context, NAME, null, VERSION);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * The first call fixes the context. SQLiteOpenHelper opens the file only when a database is
     * first requested, not here.
     */
    public static JumpKitDatabaseManager getInstance(Context context) {
        if (instance == null) {
            Logger.log(Logger.Section.INSIGHTS, "Creating database instance for the first time", Logger.LogType.DEBUG);
            instance = new JumpKitDatabaseManager(context);
        }
        return instance;
    }

    /**
     * Deletes the events and leaves the shared database open, as EventsService keeps its own
     * static handle from getWritableDatabase.
     */
    public synchronized void clearDatabases() {
        Logger.log(Logger.Section.INSIGHTS, "Clearing database", Logger.LogType.DEBUG);
        // SQLiteOpenHelper hands back its already open connection when there is one, the same one
        // EventsService holds.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(EVENT_TABLE_NAME, null, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.log(Logger.Section.INSIGHTS, "Creating database", Logger.LogType.DEBUG);
        db.execSQL(CREATE_EVENT_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.log(Logger.Section.INSIGHTS, "Upgrading database", Logger.LogType.DEBUG);
    }
}
