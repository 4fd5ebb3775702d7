/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.SQLException.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException(String message) {
        super(message);
    }

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
