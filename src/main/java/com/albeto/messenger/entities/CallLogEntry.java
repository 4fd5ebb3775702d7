/*
 * Maps one call-log record between an in-memory object and a row of an SQLCipher table. The static
 * column names are shared by fromCursor, which reads a row into the private full constructor, and
 * by getContentValues, which writes the same eight columns back out. Renaming one column constant
 * therefore changes both reading and writing. The public constructor builds an entry at the moment
 * a call begins.
 */
package com.albeto.messenger.entities;

import android.content.ContentValues;
import android.text.TextUtils;

import net.sqlcipher.Cursor;

public final class CallLogEntry {
    public static String tableName = "CallLog";

    public static String callIdColumn = "call_id";
    public static String contactNameColumn = "contact_name";
    public static String contactIdColumn = "contact_id";
    public static String directionColumn = "direction";
    public static String receivedTimeColumn = "received_time";
    public static String startTimeColumn = "start_time";
    public static String endTimeColumn = "end_time";
    public static String durationColumn = "duration";
    public static String statusColumn = "status";
    public static String isViewedColumn = "is_viewed";

    /**
     * Direction and status codes are stored as plain integers in their columns, so changing a
     * value here changes how rows already saved are read.
     */
    public static int DIRECTION_INCOMING = 0;
    public static int DIRECTION_OUTGOING = 1;

    public static int STATUS_MISSED = 0;
    public static int STATUS_ANSWERED = 1;
    public static int STATUS_REJECTED = 2;

    public static int STATUS_ENDED = 3;

    public String callId;
    public String contactId;
    public String contactName;
    public int direction;
    public long startTime;
    public long endTime;
    public long duration;
    public int status;

    //constructor used for create entry upon call.
    public CallLogEntry(String callId, String contactId, String contactName, int direction, long startTime, int status) {
        if (TextUtils.isEmpty(contactName)) {
            new Exception("Contact Name null not allow");
        }
        this.callId = callId;
        this.contactName = contactName;
        this.contactId = contactId;
        this.direction = direction;
        this.startTime = startTime;
        // End time starts equal to the start time and duration starts at zero, so a new entry
        // reads as zero-length; for a call begun at 1000, endTime is 1000 and duration is 0 until
        // they are set later.
        this.endTime = startTime;
        this.status = status;
        this.duration = 0;
    }

    /**
     * Takes the contact name before the contact id, the reverse of the public constructor;
     * fromCursor passes its arguments in this order.
     */
    private CallLogEntry(String callId, String contactName, String contactId, int direction, long startTime, long endTime, int duration, int status) {
        this.callId = callId;
        this.contactName = contactName;
        this.contactId = contactId;
        this.direction = direction;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.status = status;
    }

    /**
     * Reads the cursor's current row by looking up each column by name, so the cursor must already
     * be positioned on a row and its query must include all eight columns.
     */
    public static CallLogEntry fromCursor(Cursor cursor) {
        return new CallLogEntry(cursor.getString(cursor.getColumnIndex(callIdColumn)),
                cursor.getString(cursor.getColumnIndex(contactNameColumn)),
                cursor.getString(cursor.getColumnIndex(contactIdColumn)),
                cursor.getInt(cursor.getColumnIndex(directionColumn)),
                cursor.getLong(cursor.getColumnIndex(startTimeColumn)),
                cursor.getLong(cursor.getColumnIndex(endTimeColumn)),
                cursor.getInt(cursor.getColumnIndex(durationColumn)),
                cursor.getInt(cursor.getColumnIndex(statusColumn)));
    }

    /**
     * Builds a new set of the eight stored values on each call, keyed by the same column constants
     * that fromCursor reads.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(callIdColumn, this.callId);
        contentValues.put(contactNameColumn, this.contactName);
        contentValues.put(contactIdColumn, this.contactId);
        contentValues.put(directionColumn, this.direction);
        contentValues.put(startTimeColumn, this.startTime);
        contentValues.put(endTimeColumn, this.endTime);
        contentValues.put(durationColumn, this.duration);
        contentValues.put(statusColumn, this.status);

        return contentValues;
    }
}
