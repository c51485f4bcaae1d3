/*
 * Records variant assignments and goal conversions in a local SQLite database and reconciles them
 * with server metadata. Each insertVariant or insertGoal call writes a row to the unique table
 * (VARIANT or GOAL) only when its key is new, and it writes a row to the matching repeat table on
 * every call. The getters return the pending unique rows, or the repeat rows grouped by variant or
 * by goal. cleanMetadata takes a MetadataResponse and marks unique rows processed, or deletes
 * repeat rows, whose deviceAt the response does not list. All data methods are synchronized, so
 * calls through the shared instance run one at a time.
 */
package jump.conversion.bdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jump.conversion.models.api.metadata.MetadataGoalData;
import jump.conversion.models.api.metadata.MetadataRepeatGoalData;
import jump.conversion.models.api.metadata.MetadataRepeatGoalValue;
import jump.conversion.models.api.metadata.MetadataRepeatVariantData;
import jump.conversion.models.api.metadata.MetadataRepeatVariantDataValue;
import jump.conversion.models.api.metadata.MetadataResponse;
import jump.conversion.models.api.metadata.MetadataResponseData;
import jump.conversion.models.api.metadata.MetadataVariantData;
import jump.conversion.models.core.CoreGoal;
import jump.conversion.models.core.CoreVariable;
import jump.utilities.Logger;

/**
 * A single instance per process, reached through getInstance, means every synchronized method
 * below locks the same object.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    /**
     * The database name
     */
    private static final String NAME = "CONVERSION";
    /**
     * The database version
     */
    private static final int VERSION = 1;
    /**
     * The singleton instance
     */
    private static DatabaseManager instance;
    /**
     * The SQL request to create the VARIANT table
     */
    private final String VARIANT_TABLE = "CREATE TABLE VARIANT(id TEXT UNIQUE NOT NULL PRIMARY KEY,variableId TEXT NOT NULL,deviceAt INTEGER NOT NULL, processed INTEGER NOT NULL DEFAULT 0)";
    /**
     * The SQL request to create the VARIANT_REPEAT table
     */
    private final String VARIANT_REPEAT_TABLE = "CREATE TABLE VARIANT_REPEAT(id TEXT,variableId TEXT NOT NULL,deviceAt INTEGER)";
    /**
     * The SQL request to create the GOAL table
     */
    private final String GOAL_TABLE = "CREATE TABLE GOAL(id TEXT NOT NULL,variantId TEXT NOT NULL,deviceAt INTEGER NOT NULL,result REAL,processed INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(id,variantId))";
    /**
     * The SQL request to create the GOAL_REPEAT table
     */
    private final String GOAL_VARIANT_REPEAT_TABLE = "CREATE TABLE GOAL_REPEAT(id TEXT NOT NULL,variantId TEXT NOT NULL,deviceAt INTEGER NOT NULL,result REAL)";
    /**
     * The simple date format
     */
    private SimpleDateFormat dateFormat;

    /**
     * Constructor
     *
     * @param context The context
     */
    DatabaseManager(Context context) {
        // SQLiteOpenHelper runs onCreate only when the CONVERSION database does not exist yet.
        // Edits to the CREATE strings reach existing installs only through a VERSION increase that
        // onUpgrade handles.
        super(context, NAME, null, VERSION);
        // SimpleDateFormat treats S as milliseconds, so the six-S field is the millisecond count
        // zero-padded to six digits; for example, 45 ms prints as 000045.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
        // UTC keeps the stored deviceAt strings independent of the device's time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Get the DatabaseManager instance
     *
     * @param context The context
     * @return The DatabaseManager instance
     */
    public static DatabaseManager getInstance(Context context) {
        // Only the first caller's context builds the helper; contexts passed on later calls are
        // ignored.
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // VARIANT is keyed by id alone and GOAL by the pair (id, variantId), while the two repeat
        // tables have no key and accept any number of rows for the same ids.
        sqLiteDatabase.execSQL(VARIANT_TABLE);
        sqLiteDatabase.execSQL(VARIANT_REPEAT_TABLE);
        sqLiteDatabase.execSQL(GOAL_TABLE);
        sqLiteDatabase.execSQL(GOAL_VARIANT_REPEAT_TABLE);
    }

    /**
     * No migration exists while VERSION stays 1; raising VERSION without code here leaves the
     * existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Clean the database based on the metadata response
     *
     * @param response The response from the server
     */
    public synchronized void cleanMetadata(MetadataResponse response) {

        // Get the database
        SQLiteDatabase bdd = this.getWritableDatabase();

        // The cursor and values are reused by the four independent sections below, one per table.
        Cursor c;
        ContentValues values;

        // Clean the unique variants list
        if (response.getVariantsUniques().size() == 0) {

            // We set the unique variants list processed

            values = new ContentValues();
            // ContentValues stores true as 1, and pending rows are those matched by the argument
            // "0".
            values.put("processed", true);
            // An empty unique-variant list in the response marks every pending VARIANT row
            // processed in one update.
            bdd.update("VARIANT", values, "processed=?", new String[]{"0"});
            Logger.log(Logger.Section.METADATA, "VARIANT -> Set all unique variants processed", Logger.LogType.DEBUG);
        } else {

            // Otherwise only pending rows are checked, and each keeps processed at 0 only if the
            // response lists its deviceAt. Example: pending rows with deviceAt A and B against a
            // response listing only A leave A pending and mark B processed.
            c = bdd.query("VARIANT", null, "processed=?", new String[]{"0"}, null, null, null);

            String deviceAt, id;
            boolean found;
            if (c.moveToFirst()) {
                do {
                    // deviceAt is read as the text that insertVariant formatted, and it is
                    // compared case-insensitively with the server value.
                    deviceAt = c.getString(c.getColumnIndex("deviceAt"));

                    found = false;

                    // A linear scan over the response for each row, so the cost grows with rows
                    // times response entries.
                    for (MetadataResponseData data : response.getVariantsUniques()) {
                        if (data.getDeviceAt().equalsIgnoreCase(deviceAt)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        values = new ContentValues();
                        values.put("processed", true);
                        id = c.getString(c.getColumnIndex("id"));
                        // VARIANT ids are unique, so this update changes only the current cursor
                        // row.
                        bdd.update("VARIANT", values, "id=?", new String[]{id});
                        Logger.log(Logger.Section.METADATA, "VARIANT -> Set variant " + id + " processed", Logger.LogType.DEBUG);
                    }
                } while (c.moveToNext());
            }

            c.close();
        }

        // Clean the unique goals list
        if (response.getGoalsUniques().size() == 0) {

            // We set the unique goals list processed

            values = new ContentValues();
            values.put("processed", true);
            bdd.update("GOAL", values, "processed=?", new String[]{"0"});
            Logger.log(Logger.Section.METADATA, "GOAL -> Set all unique goals processed", Logger.LogType.DEBUG);
        } else {

            // Same rule as for variants, applied to pending GOAL rows.
            c = bdd.query("GOAL", null, "processed=?", new String[]{"0"}, null, null, null);

            String deviceAt, id, variantId;
            boolean found;
            if (c.moveToFirst()) {
                do {
                    deviceAt = c.getString(c.getColumnIndex("deviceAt"));

                    found = false;

                    for (MetadataResponseData data : response.getGoalsUniques()) {
                        if (data.getDeviceAt().equalsIgnoreCase(deviceAt)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        values = new ContentValues();
                        values.put("processed", true);
                        id = c.getString(c.getColumnIndex("id"));
                        variantId = c.getString(c.getColumnIndex("variantId"));
                        // GOAL's key is the pair, so both id and variantId are needed to touch
                        // only this row.
                        bdd.update("GOAL", values, "id=? AND variantId=?", new String[]{id, variantId});
                        Logger.log(Logger.Section.METADATA, "GOAL -> Set goal " + id + " for variant" + variantId + " processed", Logger.LogType.DEBUG);
                    }
                } while (c.moveToNext());
            }

            c.close();
        }

        // Clean the repeated variants list
        if (response.getVariantsRepeats().size() == 0) {

            // Repeat rows are deleted rather than flagged, since the repeat tables have no
            // processed column.
            bdd.delete("VARIANT_REPEAT", null, null);
            Logger.log(Logger.Section.METADATA, "VARIANT_REPEAT -> Cleared all repeated variants", Logger.LogType.DEBUG);
        } else {

            c = bdd.query("VARIANT_REPEAT", null, null, null, null, null, null);

            String deviceAt;
            boolean found;
            if (c.moveToFirst()) {
                do {
                    deviceAt = c.getString(c.getColumnIndex("deviceAt"));

                    found = false;

                    for (MetadataResponseData data : response.getVariantsRepeats()) {
                        if (data.getDeviceAt().equalsIgnoreCase(deviceAt)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        // The delete matches by deviceAt, so it removes every repeat row that
                        // carries this timestamp, not only the cursor row.
                        bdd.delete("VARIANT_REPEAT", "deviceAt=?", new String[]{deviceAt});
                        Logger.log(Logger.Section.METADATA, "VARIANT_REPEAT -> Delete repeated variant with deviceAt: " + deviceAt, Logger.LogType.DEBUG);
                    }
                } while (c.moveToNext());
            }

            c.close();
        }

        // Clean the repeated goals list
        if (response.getGoalsRepeats().size() == 0) {

            bdd.delete("GOAL_REPEAT", null, null);
            Logger.log(Logger.Section.METADATA, "GOAL_REPEAT -> Cleared all repeated goals", Logger.LogType.DEBUG);
        } else {

            c = bdd.query("GOAL_REPEAT", null, null, null, null, null, null);

            String deviceAt;
            boolean found;
            if (c.moveToFirst()) {
                do {
                    deviceAt = c.getString(c.getColumnIndex("deviceAt"));

                    found = false;

                    for (MetadataResponseData data : response.getGoalsRepeats()) {
                        if (data.getDeviceAt().equalsIgnoreCase(deviceAt)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        // Like the variant case, this deletes all GOAL_REPEAT rows that share the
                        // unmatched deviceAt.
                        bdd.delete("GOAL_REPEAT", "deviceAt=?", new String[]{deviceAt});
                        Logger.log(Logger.Section.METADATA, "GOAL_REPEAT -> Delete repeated goal with deviceAt: " + deviceAt, Logger.LogType.DEBUG);
                    }
                } while (c.moveToNext());
            }

            c.close();
        }

        // Closed only after all four sections, because every section uses this same handle.
        bdd.close();
    }

    /**
     * Clear all the tables
     */
    public synchronized void clearDatabases() {

        // Clear tables

        SQLiteDatabase bdd = this.getWritableDatabase();

        // Only rows are removed; the four tables and their schema stay in place.
        bdd.delete("VARIANT", null, null);
        bdd.delete("VARIANT_REPEAT", null, null);
        bdd.delete("GOAL", null, null);
        bdd.delete("GOAL_REPEAT", null, null);

        bdd.close();
    }

    /**
     * Get the list of repeated variants
     *
     * @return The list of repeated variants
     */
    public synchronized List<MetadataRepeatVariantData> getRepeatVariants() {

        SQLiteDatabase bdd = this.getReadableDatabase();

        Cursor c = bdd.query("VARIANT_REPEAT", null, null, null, null, null, null);

        // All repeat rows are first read into a flat list, then grouped below.
        ArrayList<MetadataVariantData> tempData = new ArrayList<>();

        if (c.moveToFirst()) {
            do {
                MetadataVariantData data = new MetadataVariantData();
                data.setVariantId(c.getString(c.getColumnIndex("id")));
                data.setDeviceAt(c.getString(c.getColumnIndex("deviceAt")));
                data.setVariableId(c.getString(c.getColumnIndex("variableId")));

                tempData.add(data);
            } while (c.moveToNext());
        }

        c.close();

        List<MetadataRepeatVariantData> datas = new ArrayList<>();
        // The grouping loop merges only neighbouring entries, so it depends on this sort, through
        // MetadataVariantData's own ordering, placing rows of the same variant and variable next
        // to each other.
        Collections.sort(tempData);
        String currentVariantRepeat = "", currentVariableId = "";
        MetadataRepeatVariantData data = null;
        MetadataRepeatVariantDataValue dValue;

        for (MetadataVariantData d : tempData) {

            // A change of variant id (ignoring case) opens a new MetadataRepeatVariantData, and
            // its first value holds this row's variableId and deviceAt.
            if (!d.getVariantId().equalsIgnoreCase(currentVariantRepeat)) {

                currentVariantRepeat = d.getVariantId();
                currentVariableId = d.getVariableId();

                data = new MetadataRepeatVariantData(currentVariantRepeat);
                datas.add(data);

                dValue = new MetadataRepeatVariantDataValue();
                dValue.setVariableId(currentVariableId);
                dValue.addDeviceAt(d.getDeviceAt());

            } else if (d.getVariableId().equalsIgnoreCase(currentVariableId)) {

                // For the same variant and variable, deviceAt is added to the group object itself,
                // and continue skips addValue, so no new value entry is created. Example: sorted
                // rows (v1,x,t1), (v1,x,t2), (v1,y,t3) give one v1 group with values x[t1] and
                // y[t3], and t2 is added on the group.
                if (data != null) {
                    data.addDeviceAt(d.getDeviceAt());
                }
                continue;
            } else {

                // For the same variant with a different variable, a fresh value entry is started
                // for that variable.
                currentVariableId = d.getVariableId();
                dValue = new MetadataRepeatVariantDataValue();
                dValue.setVariableId(currentVariableId);
                dValue.addDeviceAt(d.getDeviceAt());
            }

            // Reached only by the new-group and new-variable branches.
            data.addValue(dValue);
        }

        bdd.close();

        return datas;
    }

    /**
     * Get the list of repeated goals
     *
     * @return The list of repeated goals
     */
    public synchronized List<MetadataRepeatGoalData> getRepeatedGoals() {

        SQLiteDatabase bdd = this.getReadableDatabase();

        Cursor c = bdd.query("GOAL_REPEAT", null, null, null, null, null, null);

        ArrayList<MetadataGoalData> tempData = new ArrayList<>();

        if (c.moveToFirst()) {
            do {
                MetadataGoalData data = new MetadataGoalData();
                data.setVariantId(c.getString(c.getColumnIndex("variantId")));
                data.setDeviceAt(c.getString(c.getColumnIndex("deviceAt")));
                data.setGoalId(c.getString(c.getColumnIndex("id")));
                data.setResult(c.getDouble(c.getColumnIndex("result")));

                tempData.add(data);
            } while (c.moveToNext());
        }

        c.close();

        List<MetadataRepeatGoalData> datas = new ArrayList<>();
        // As with variants, grouping relies on the sort placing rows with equal variant and goal
        // ids together.
        Collections.sort(tempData);
        String currentVariant = "", currentGoal = "";
        MetadataRepeatGoalData data = null;
        MetadataRepeatGoalValue dValue;

        for (MetadataGoalData d : tempData) {

            // A group is keyed by the pair (variantId, goalId), so a change in either starts a new
            // MetadataRepeatGoalData. Example: rows (v1,g1), (v1,g1), (v1,g2) give two groups, and
            // the first holds two values.
            if (!d.getVariantId().equalsIgnoreCase(currentVariant) || !d.getGoalId().equalsIgnoreCase(currentGoal)) {

                currentVariant = d.getVariantId();
                currentGoal = d.getGoalId();
                data = new MetadataRepeatGoalData(currentVariant, currentGoal);
                datas.add(data);

                dValue = new MetadataRepeatGoalValue(d.getResult(), d.getDeviceAt());
            } else {

                if (data == null) {
                    continue;
                }
                // Each further row of the same pair adds its own result and deviceAt as one more
                // value.
                dValue = new MetadataRepeatGoalValue(d.getResult(), d.getDeviceAt());
            }

            data.addValue(dValue);
        }

        return datas;
    }

    /**
     * Get the list of unique goals
     *
     * @return The list of unique goals
     */
    public synchronized List<MetadataGoalData> getUniqueGoals() {

        SQLiteDatabase bdd = this.getReadableDatabase();

        // Only rows whose processed is still 0 are returned, so goals marked by cleanMetadata drop
        // out.
        Cursor c = bdd.query("GOAL", null, "processed=?", new String[]{"0"}, null, null, null);

        ArrayList<MetadataGoalData> datas = new ArrayList<>();

        if (c.moveToFirst()) {
            do {
                MetadataGoalData data = new MetadataGoalData();
                data.setVariantId(c.getString(c.getColumnIndex("variantId")));
                data.setDeviceAt(c.getString(c.getColumnIndex("deviceAt")));
                data.setGoalId(c.getString(c.getColumnIndex("id")));
                data.setResult(c.getDouble(c.getColumnIndex("result")));

                datas.add(data);
            } while (c.moveToNext());
        }

        c.close();

        return datas;
    }

    /**
     * Get the list of unique variants
     *
     * @return The list of unique variants
     */
    public synchronized List<MetadataVariantData> getUniqueVariants() {

        SQLiteDatabase bdd = this.getReadableDatabase();

        // Rows with processed 0 only, mirroring getUniqueGoals for the VARIANT table.
        Cursor c = bdd.query("VARIANT", null, "processed=?", new String[]{"0"}, null, null, null);

        ArrayList<MetadataVariantData> datas = new ArrayList<>();

        if (c.moveToFirst()) {
            do {
                MetadataVariantData data = new MetadataVariantData();
                data.setVariantId(c.getString(c.getColumnIndex("id")));
                data.setDeviceAt(c.getString(c.getColumnIndex("deviceAt")));
                data.setVariableId(c.getString(c.getColumnIndex("variableId")));

                datas.add(data);
            } while (c.moveToNext());
        }

        c.close();

        bdd.close();

        return datas;
    }

    /**
     * Insert a goal
     *
     * @param goal The goal to insert
     */
    public synchronized void insertGoal(CoreGoal goal) {

        SQLiteDatabase bdd = this.getWritableDatabase();

        // We check if we need to insert into the unique table

        Cursor c = bdd.query("GOAL", new String[]{"id", "variantId"}, "id=? AND variantId=?", new String[]{goal.getGoal().getId(), goal.getVariant().getId()}, null, null, null);
        // The row count tells whether this (goal id, variant id) pair already exists in GOAL.
        int count = c.getCount();
        c.close();

        // Only the first conversion of a pair goes into GOAL; later calls for the pair reach only
        // GOAL_REPEAT, so the unique row keeps its first result and timestamp.
        if (count == 0) {

            ContentValues values = new ContentValues();
            values.put("id", goal.getGoal().getId());
            values.put("variantId", goal.getVariant().getId());
            // Stored as 0, which is the value getUniqueGoals and cleanMetadata look for.
            values.put("processed", false);
            values.put("result", goal.getValue());
            values.put("deviceAt", dateFormat.format(new Date().getTime()));
            bdd.insert("GOAL", null, values);

            Logger.log(Logger.Section.METADATA, "GOAL -> Insert goal " + goal.getGoal().getId(), Logger.LogType.DEBUG);
        }

        // We insert the goal in the repeated table

        ContentValues values = new ContentValues();
        values.put("id", goal.getGoal().getId());
        values.put("variantId", goal.getVariant().getId());
        values.put("result", goal.getValue());
        // The timestamp is taken again here, so the unique row and the repeat row written in one
        // call can differ slightly in deviceAt.
        values.put("deviceAt", dateFormat.format(new Date().getTime()));
        bdd.insert("GOAL_REPEAT", null, values);

        Logger.log(Logger.Section.METADATA, "GOAL_REPEAT -> Insert goal " + goal.getGoal().getId(), Logger.LogType.DEBUG);

        bdd.close();
    }

    /**
     * Insert a variant
     *
     * @param variable The variant to insert
     */
    public synchronized void insertVariant(CoreVariable variable) {

        SQLiteDatabase bdd = this.getWritableDatabase();

        // We check if we need to insert into the unique table

        Cursor c = bdd.query("VARIANT", new String[]{"id"}, "id=?", new String[]{variable.getVariant().getId()}, null, null, null);
        // The existence check uses only the variant id, so the same variant id with another
        // variableId is not inserted again into VARIANT.
        int count = c.getCount();
        c.close();

        if (count == 0) {

            // We insert the variant in the appropriate table
            ContentValues values = new ContentValues();
            values.put("id", variable.getVariant().getId());
            values.put("variableId", variable.getVariable().getId());
            values.put("deviceAt", dateFormat.format(new Date().getTime()));
            // Stored as 0, so getUniqueVariants returns the row until cleanMetadata marks it.
            values.put("processed", false);
            bdd.insert("VARIANT", null, values);

            Logger.log(Logger.Section.METADATA, "VARIANT -> Insert variant " + variable.getVariant().getId(), Logger.LogType.DEBUG);
        }

        // We insert the variant in the repeated table

        ContentValues values = new ContentValues();
        values.put("id", variable.getVariant().getId());
        values.put("variableId", variable.getVariable().getId());
        values.put("deviceAt", dateFormat.format(new Date().getTime()));
        // A repeat row is added on every call, whether or not the unique row was new.
        bdd.insert("VARIANT_REPEAT", null, values);

        Logger.log(Logger.Section.METADATA, "VARIANT_REPEAT -> Insert variant " + variable.getVariant().getId(), Logger.LogType.DEBUG);

        bdd.close();
    }
}
