/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (net.zetetic:android-database-sqlcipher
 * 4.x): the cursor type the encrypted database returns. Here it is android.database.Cursor.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
