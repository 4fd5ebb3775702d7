/*
 * Stand-in for NoNonsense-FilePicker's FilePickerActivity (com.nononsenseapps:filepicker; not on
 * Maven Central). Only what BackupRestoreActivity uses: the extras
 * "nononsense.intent.MODE" (0 file, 1 folder), "nononsense.intent.START_PATH",
 * "nononsense.intent.ALLOW_CREATE_DIR" and "android.intent.extra.ALLOW_MULTIPLE" (single pick only),
 * and the result: RESULT_OK with data = the file:// Uri of the chosen file or folder.
 */
package com.nononsenseapps.filepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.albeto.messenger.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilePickerActivity extends Activity {

    public static final String EXTRA_MODE = "nononsense.intent.MODE";
    public static final String EXTRA_START_PATH = "nononsense.intent.START_PATH";
    public static final String EXTRA_ALLOW_CREATE_DIR = "nononsense.intent.ALLOW_CREATE_DIR";
    public static final int MODE_FILE = 0;
    public static final int MODE_DIR = 1;

    private int mode;
    private File current;
    private TextView pathView;
    private ArrayAdapter<String> adapter;
    private final List<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only modes 0 and 1 are handled. Any other mode the library defines, such as 2 for files
        // and folders, lists only folders here and shows no select button.
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_FILE);
        String start = getIntent().getStringExtra(EXTRA_START_PATH);
        current = new File(start != null ? start : Environment.getExternalStorageDirectory().getPath());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        root.addView(pathView);
        if (mode == MODE_DIR) {
            Button select = new Button(this);
            select.setText(R.string.picker_select);
            select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWith(current);
                }
            });
            root.addView(select);
        }
        if (getIntent().getBooleanExtra(EXTRA_ALLOW_CREATE_DIR, false)) {
            Button create = new Button(this);
            create.setText(R.string.picker_new_folder);
            create.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askFolderName();
                }
            });
            root.addView(create);
        }
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory()) {
                    show(file);
                } else {
                    finishWith(file);
                }
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        show(current);
    }

    /**
     * Lists the folder: ".." first (when there is a parent), then subfolders, then (file mode) files.
     */
    private void show(File dir) {
        current = dir;
        pathView.setText(dir.getPath());
        entries.clear();
        adapter.clear();
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            adapter.add("..");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory()) {
                    entries.add(f);
                    adapter.add(f.getName() + "/");
                }
            }
            if (mode == MODE_FILE) {
                for (File f : files) {
                    if (f.isFile()) {
                        entries.add(f);
                        adapter.add(f.getName());
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void askFolderName() {
        final EditText name = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.picker_new_folder)
                .setView(name)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File dir = new File(current, name.getText().toString().trim());
                        if (dir.mkdirs() || dir.isDirectory()) {
                            show(dir);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void finishWith(File file) {
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        finish();
    }
}
