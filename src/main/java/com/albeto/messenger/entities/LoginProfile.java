package com.albeto.messenger.entities;

import android.content.ContentValues;
import android.content.Context;

import com.albeto.messenger.crypto.CryptoUtil;

/**
 * The stored login profile (table musers, row id 1). Columns: password1 = encryptedPassword,
 * aesKey = encryptionKey, blockStatus = blockedFlag, appStatus = tintStatusBar, status = status.
 */
public class LoginProfile {
    public Context context;
    public int id;
    public String username;
    /** Plain password; decrypted from encryptedPassword when loaded, never stored. */
    public String password;
    public String encryptedPassword;
    public String password2;
    public String encryptionKey;
    /** "1" when the device is locked out: no auto-login, every screen but login ends the app. */
    public String blockedFlag;
    /** "1" colours the status bar by connection state. */
    public String tintStatusBar;
    /** "1" once logged in (auto-login allowed), "0" logged out / offline. */
    public String status;
    public ContentValues contentValues;

    public LoginProfile(Context context, int id, String username, String password1, String password2, String aesKey,
                    String blockStatus, String appStatus, String status) {
        this.context = context;
        this.id = id;
        this.username = username;
        this.encryptedPassword = password1;
        this.password2 = password2;
        this.encryptionKey = aesKey;
        this.blockedFlag = blockStatus;
        this.tintStatusBar = appStatus;
        this.status = status;
        if (password1 != null && !password1.isEmpty() && aesKey != null && !aesKey.isEmpty()) {
            try {
                this.password = CryptoUtil.decrypt(password1, aesKey);
            } catch (Exception e) {
                this.password = "";
            }
        } else {
            this.password = "";
        }
        updateValues();
    }

    /** Rebuilds contentValues from the fields. */
    public void updateValues() {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("username", username);
        values.put("password1", encryptedPassword);
        values.put("password2", password2);
        values.put("aesKey", encryptionKey);
        values.put("blockStatus", blockedFlag);
        values.put("appStatus", tintStatusBar);
        values.put("status", status);
        this.contentValues = values;
    }
}
