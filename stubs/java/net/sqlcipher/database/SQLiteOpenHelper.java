/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper. It opens the
 * database through android.database.sqlite.SQLiteOpenHelper; the password arguments are accepted
 * but not used for encryption (see SQLiteDatabase).
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final Helper helper;
    private SQLiteDatabase wrapped;

    private final class Helper extends android.database.sqlite.SQLiteOpenHelper {
        Helper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onOpen(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onOpen(wrap(db));
        }
    }

    /**
     * The cursor factory is dropped, and Android's helper is given null instead.
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.helper = new Helper(context, name, version);
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (wrapped == null || wrapped.db != db) {
            wrapped = new SQLiteDatabase(db);
        }
        return wrapped;
    }

    /**
     * The password is ignored and the file opens without a key, whereas SQLCipher derives the
     * encryption key from it.
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        try {
            return wrap(helper.getWritableDatabase());
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        try {
            return wrap(helper.getReadableDatabase());
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        }
    }

    public synchronized void close() {
        helper.close();
        wrapped = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }
}
