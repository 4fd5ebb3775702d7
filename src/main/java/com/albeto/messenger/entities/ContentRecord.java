/*
 * Bundles what a content write needs: a context, a content URI, a primary key column name, a
 * record name and an initially empty value set, with version starting at 1.
 */
package com.albeto.messenger.entities;

import android.content.ContentValues;
import android.content.Context;

public final class ContentRecord {
    public Context context;
    public int version;
    public String uri;
    public String name;
    public String key;
    public ContentValues values;

    public ContentRecord(Context context, String name, String contentUri, String priKey) {
        values = new ContentValues();
        this.context = context;
        this.version = 1;
        this.name = name;
        this.uri = contentUri;
        this.key = priKey;
    }
}
