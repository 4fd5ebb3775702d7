/*
 * Stand-in for com.artifex.mupdfdemo.MuPDFActivity, the PDF viewer activity of MuPDF's old Android
 * viewer (up to MuPDF 1.9), which is not published in any Maven repository reachable here. It takes
 * the same start (ACTION_VIEW, data = the file's path or a file:// uri, type application/pdf,
 * optional extra "fileName") and shows which document it was given; it renders no pages.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class MuPDFActivity extends Activity {
    /** The document this viewer was opened with, or null. */
    private File document;

    public File getDocument() {
        return document;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri != null) {
            // like MuPDF's viewer: a bare or file: uri names the file by its decoded path
            document = new File(Uri.decode(uri.getEncodedPath()));
        }
        String title = getIntent().getStringExtra("fileName");
        if (title == null && document != null) {
            title = document.getName();
        }
        if (title != null) {
            setTitle(title);
        }
        TextView text = new TextView(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        if (document == null) {
            text.setText("No document");
        } else if (!document.isFile()) {
            text.setText("Cannot open document\n" + document.getPath());
        } else {
            text.setText(document.getName() + "\n" + document.getPath() + "\n" + document.length() + " bytes");
        }
        setContentView(text);
    }
}
