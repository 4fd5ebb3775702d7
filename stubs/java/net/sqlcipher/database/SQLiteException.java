/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException (present up to 4.4.x).
 */
package net.sqlcipher.database;

public class SQLiteException extends net.sqlcipher.SQLException {
    public SQLiteException(String message) {
        super(message);
    }

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
