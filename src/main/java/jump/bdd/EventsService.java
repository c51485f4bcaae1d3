/*
 * Persists tracked analytics events in the local SQLite event table and reads them back in
 * size-checked batches. One lazily created instance shares static Gson, database handle and
 * helper, all set up by get(Context), so every other method relies on get having run first. insert
 * writes one row per accepted event with a UTC timestamp and JSON metadata. findBatchToSend
 * rebuilds InsightsEvent objects that carry the row id as their local id, and the delete methods
 * remove rows by that id.
 */
package jump.bdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jump.insights.models.api.InsightsEvent;
import jump.insights.models.api.InsightsMetadata;
import jump.insights.models.api.JKEvent;
import jump.insights.models.track.categories.JKCategory;
import jump.insights.models.track.events.JKEventSpecification;
import jump.insights.utilities.Utilities;
import com.google.gson.Gson;
import jump.utilities.Logger;

public class EventsService {

    private static Gson gson;
    private static SQLiteDatabase database;
    private static EventsService instance;
    private static JumpKitDatabaseManager databaseManager;

    /**
     * 'S' counts milliseconds, so six letters zero-pad the millisecond value to six digits (45 ms
     * prints as "000045"); the constructor sets the UTC zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");

    private EventsService() {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Builds the singleton on the first call, taking the helper and its writable database from
     * that first context; later calls ignore their context and return the same instance.
     */
    public static EventsService get(Context context) {
        if (instance == null) {
            databaseManager = JumpKitDatabaseManager.getInstance(context);
            database = databaseManager.getWritableDatabase();
            instance = new EventsService();
            gson = new Gson();
        }
        return instance;
    }


    /**
     * Null events are dropped silently. Metadata is always serialized because its column is NOT
     * NULL, and the timestamp is taken at insert time, not from the event.
     */
    public void insert(JKEvent accepted, InsightsMetadata metadata) {
        if (accepted == null) {
            return;
        }

        ContentValues dataToInsert = new ContentValues();
        dataToInsert.put(JumpKitDatabaseManager.EVENT_CATEGORY, accepted.getCategory());
        dataToInsert.put(JumpKitDatabaseManager.EVENT_TYPE, accepted.getEvent());
        dataToInsert.put(JumpKitDatabaseManager.EVENT_CREATED_AT, dateFormat.format(new Date().getTime()));
        dataToInsert.put(JumpKitDatabaseManager.EVENT_METADATA, gson.toJson(metadata));

        // Leaving the column out stores SQL NULL, which findBatchToSend checks before parsing
        // context information.
        if (accepted.getContextInformation() != null) {
            dataToInsert.put(JumpKitDatabaseManager.EVENT_CONTEXT_INFORMATION, gson.toJson(accepted.getContextInformation()));
        }

        database.insert(JumpKitDatabaseManager.EVENT_TABLE_NAME, null, dataToInsert);
        Logger.log(Logger.Section.INSIGHTS, "Event is accepted: " + accepted.category + " event " + accepted.event + " values " + dataToInsert, Logger.LogType.PUBLIC);
    }

    /**
     * Issues one DELETE per event, matching each event's local id against the row id; an empty
     * list deletes nothing.
     */
    public void delete(List<InsightsEvent> events) {
        for (InsightsEvent event : events) {
            database.delete(
                    JumpKitDatabaseManager.EVENT_TABLE_NAME,
                    JumpKitDatabaseManager.EVENT_ID + "=?",
                    new String[]{String.valueOf(event.getLocalId())}
            );
        }
    }

    public void delete(InsightsEvent event) {
        database.delete(
                JumpKitDatabaseManager.EVENT_TABLE_NAME,
                JumpKitDatabaseManager.EVENT_ID + "=?",
                new String[]{String.valueOf(event.getLocalId())}
        );
    }

    /**
     * A null where clause makes SQLite delete every row of the event table.
     */
    public void deleteAll() {
        database.delete(
                JumpKitDatabaseManager.EVENT_TABLE_NAME,
                null,
                new String[]{}
        );
    }

    public List<InsightsEvent> findBatchToSend() {
        return findBatchToSend(null);
    }

    /**
     * Reads up to limit rows (null means Utilities.MAX_RECORDS_NUMBER) and turns each into an
     * InsightsEvent. When the size check rejects the batch, it re-queries with half as many rows:
     * 100 rejected rows lead to 50, then 25. A single rejected row gives limit 0, an empty query
     * and an empty list.
     */
    public List<InsightsEvent> findBatchToSend(Integer limit) {
        limit = limit != null ? limit : Utilities.MAX_RECORDS_NUMBER;

        Logger.log(Logger.Section.INSIGHTS, "insert inside. finde batch to send called", Logger.LogType.DEBUG);
        String[] cols = new String[]{
                JumpKitDatabaseManager.EVENT_ID,
                JumpKitDatabaseManager.EVENT_CATEGORY,
                JumpKitDatabaseManager.EVENT_TYPE,
                JumpKitDatabaseManager.EVENT_CONTEXT_INFORMATION,
                JumpKitDatabaseManager.EVENT_CREATED_AT,
                JumpKitDatabaseManager.EVENT_METADATA
        };

        final Cursor cursor = database.query(
                JumpKitDatabaseManager.EVENT_TABLE_NAME,
                cols,
                null,
                null,
                null,
                null,
                null,
                Integer.toString(limit)
        );

        List<InsightsEvent> batchToSend = new ArrayList<>();

        // An empty result leaves the cursor after the last row, so the cursor is closed and an
        // empty list returned before the do-while could read a missing row.
        cursor.moveToFirst();
        if (cursor.isAfterLast()) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
            return batchToSend;
        }

        do {
            JKEventSpecification event = JKEventSpecification.Utils.fromCode(cursor.getInt(cursor.getColumnIndex(JumpKitDatabaseManager.EVENT_TYPE)));
            InsightsEvent insightsEvent = new InsightsEvent();
            insightsEvent.setEvent(event.getCode());
            // Category is derived from the event specification; the stored category column is
            // selected but not read.
            insightsEvent.setCategory(JKCategory.fromEvent(event).getCode());
            insightsEvent.setLocalId(cursor.getInt(cursor.getColumnIndex(JumpKitDatabaseManager.EVENT_ID)));
            insightsEvent.setMetadataFromString(cursor.getString(cursor.getColumnIndex(JumpKitDatabaseManager.EVENT_METADATA)));
            String contextInfo = cursor.getString(cursor.getColumnIndex(JumpKitDatabaseManager.EVENT_CONTEXT_INFORMATION));
            if (contextInfo != null) {
                insightsEvent.setContextInformation(
                        JKEvent.parseContextInformation(
                                event.getCode(),
                                contextInfo
                        ),
                        insightsEvent.getCategory()
                );
            }

            batchToSend.add(insightsEvent);
            Logger.log(Logger.Section.INSIGHTS, "Event context info for " + insightsEvent.getEvent() + " " + insightsEvent.getContextInformation(), Logger.LogType.DEBUG);
        } while (cursor.moveToNext());

        Logger.log(Logger.Section.INSIGHTS, "Events to sends ~> " + gson.toJson(batchToSend), Logger.LogType.DEBUG);

        if (!cursor.isClosed()) {
            cursor.close();
        }

        if (Utilities.isValidInsightsSize(batchToSend)) {
            return batchToSend;
        }

        // Integer halving drives the limit toward zero, which bounds the recursion depth.
        return findBatchToSend(batchToSend.size() / 2);
    }

}
