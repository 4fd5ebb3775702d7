/*
 * Screen that shows a conversation's image and file messages either as a swipeable pager or as a
 * grid, each as a fragment placed in the root layout. onCreate reads the mode and the counterpart
 * address from the launching intent. When the message service is ready, onServiceReady calls
 * showFragment, which builds the media list with loadMedia unless a fragment with the same tag
 * already exists. The static jid and currentMedia fields carry the conversation and the item to
 * open first, and a broadcast receiver can reopen the pager at a named file. Temporary files are
 * cleared on every resume and on destroy.
 */
package com.albeto.messenger.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.albeto.QtmHelper;
import com.albeto.messenger.R;
import com.albeto.messenger.entities.Attachment;
import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.persistence.DatabaseBackend;
import com.albeto.messenger.xmpp.jid.AccountAddressException;
import com.albeto.messenger.xmpp.jid.Jid;
import com.albeto.messenger.ui.media.FileMedia;
import com.albeto.messenger.ui.media.ImageSliderFragment;
import com.albeto.messenger.ui.media.MediaGridFragment;

import java.io.File;
import java.util.ArrayList;

import net.sqlcipher.Cursor;

public class FileMediaActivity extends BaseActivity {

    /**
     * Grid toggle in the options menu. It is null until onCreateOptionsMenu runs, which is why
     * showFragment checks it before changing its visibility.
     */
    MenuItem gridViewItem;
    private Bundle extras = null;
    /**
     * True for the grid and false for the pager; it is set from the intent, from restored
     * fragments and by showFragment.
     */
    boolean gridMode;

    /**
     * Static, so every instance of this activity shares one conversation address; set in onCreate.
     */
    private static Jid jid;
    /**
     * Media item the pager should open on. showFragment matches it by file name, and the broadcast
     * receiver replaces it.
     */
    private static FileMedia currentMedia = null;


    /**
     * Builds the image and file messages of the conversation with this address on the first
     * account, newest first, and pairs each with the file name its attachment resolves to.
     */
    private ArrayList<FileMedia> loadMedia(Jid jid) {
        // first get conversation and uuid
        Conversation conversation = messageService.getConversation(messageService.accounts.get(0), jid, false);
        String uuid = conversation.uuid;
        DatabaseBackend backend = messageService.database;


        ArrayList<FileMedia> localMedia = new ArrayList<>();

        // then query the conversation's messages of type 1 or 2, newest first
        String[] args = {uuid, Integer.toString(Message.TYPE_IMAGE), Integer.toString(Message.TYPE_FILE)};
        // No ordering is requested in the query, so the newest-first order rests on walking the
        // cursor backwards from its last row.
        net.sqlcipher.database.SQLiteDatabase dbb = backend.getReadableDatabase(DatabaseBackend.getDatabaseKey());

        Cursor cursor = dbb.query("messages", null, "conversationUuid=? AND (type=? or type=?)", args, null, null, null);
        // The count check is needed because the do-while reads a row before it tests any move;
        // with no rows it would read from an invalid position.
        if(cursor.getCount() > 0) {
            cursor.moveToLast();
            do {
                Message m = Message.fromCursor(cursor);
                // The stored path, which may be null or relative, is passed to FileMedia
                // unchanged; fname below only serves to derive the display name.
                String storedPath = m.getFilePath();

                String fname = m.getFilePath();
                // Without a stored path, the message uuid is used as the file name.
                if(fname == null) {
                    fname = m.uuid;
                }

                File file;
                // Absolute paths are used directly. Relative names are joined by string
                // concatenation to the images directory for image mime types, and to the files
                // directory for anything else, including a null mime type.
                if(fname.startsWith("/")) {
                    file = new Attachment(fname);
                }
                else  {
                    String mime = m.getMimeType();
                    if(mime != null && mime.startsWith("image")){
                        file = new Attachment(QtmHelper.getInstance(backend.context).getImagesDir() + fname);
                    }
                    else {
                        file = new Attachment(QtmHelper.getInstance(backend.context).getFilesDir() + fname);
                    }
                }

                // Only the last path segment is kept, and showFragment and the receiver match
                // media by this name.
                String name = file.getName();

                localMedia.add(new FileMedia(m.getCounterpart().toString(), m.getMimeType(), name, storedPath, m));
            } while(cursor.moveToPrevious());
        }

        cursor.close();
        return localMedia;
    }

    /**
     * Shows the pager for 1 or the grid for 2, the only values passed here. It reuses a fragment
     * already registered under the class's simple name, and otherwise loads media and creates a
     * new one.
     */
    final void showFragment(int frag) {
        Fragment fragment = null;
        String fragTag = null;
        int title = 0;
        FragmentManager fm = getFragmentManager();

        switch (frag) {
            case 1:
                gridMode = false;
                if (gridViewItem != null)
                    gridViewItem.setVisible(true);
                fragTag = ImageSliderFragment.class.getSimpleName();
                fragment = fm.findFragmentByTag(fragTag);
                if (fragment == null) {
                    messageService.refreshState();
                    ArrayList<FileMedia> localMedia = loadMedia(jid);
                    // The start position stays -1 when currentMedia is null or no name matches.
                    // For example, with names [b, a] and currentMedia named a, startPosition
                    // becomes 1.
                    int startPosition = -1;
                    for (int i = 0; i < localMedia.size(); i ++) {
                        if (currentMedia != null && localMedia.get(i).name.equals(currentMedia.name)) {
                            startPosition = i;
                            break;
                        }
                    }
                    fragment = ImageSliderFragment.newInstance(this, messageService, localMedia, startPosition);
                }
                title = R.string.ac_name_image_pager;
                break;
            case 2:
                gridMode = true;
                if (gridViewItem != null)
                    gridViewItem.setVisible(false);
                fragTag = MediaGridFragment.class.getSimpleName();
                fragment = fm.findFragmentByTag(fragTag);
                if (fragment == null) {
                    messageService.refreshState();
                    ArrayList<FileMedia> localMedia = loadMedia(jid);
                    fragment = MediaGridFragment.newInstance(this, messageService, localMedia);
                }
                title = R.string.ac_name_image_grid;
                break;
        }
        setTitle(title);

        // Adding the fragment with its tag is what lets the findFragmentByTag lookups here and in
        // onCreate find it again.
        fm.beginTransaction().replace(R.id.root_layout, fragment, fragTag).commit();

    }

    @Override
    public void onServiceReady() {
        if(gridMode) {
            if (messageService != null) {
                showFragment(2);
                messageService.refreshState();
            }
        } else {
            if (messageService != null) {
                showFragment(1);
                messageService.refreshState();
            }
        }
    }

    @Override
    public void onRefreshState() {
        // Rebuilding the options menu lets onCreateOptionsMenu hide or keep the grid item
        // according to gridMode.
        invalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        extras = getIntent().getExtras();
        if (extras != null) {
            // The gridview extra picks the mode. The pager needs uuid and filepath extras to find
            // the message it opens on, while the grid needs only a jid extra.
            gridMode = getIntent().getBooleanExtra("gridview", false);

                if(!gridMode) {
                    String uuid = getIntent().getStringExtra("uuid");
                    String filePath = getIntent().getStringExtra("filepath");
                    // new File throws on a null path, so pager mode requires the filepath extra.
                    File file = new File(filePath);
                    Message message = DatabaseBackend.getInstance(this).getMessage(uuid);
                    currentMedia = new FileMedia(message.getCounterpart().toString(), message.getMimeType(), file.getName(), file.getAbsolutePath(), message);
                    jid = message.getCounterpart();
                }
                else {
                    String jid1 = getIntent().getStringExtra("jid");
                    try {
                        // A fixed /mobile resource is appended to the bare address before parsing;
                        // if parsing fails, the activity shows a toast and finishes.
                        jid = Jid.parse(jid1+"/mobile");
                    } catch (AccountAddressException e) {
                        e.printStackTrace();
                        showToast("Something went wrong, please try again.");
                        finish();
                    }
                }
        }
        // coming back from a saved state: the screen shows the fragment that was restored
        if (savedInstanceState != null) gridMode = getFragmentManager().findFragmentByTag(MediaGridFragment.class.getSimpleName()) != null;
        // The receiver is registered here and unregistered in onDestroy, so the two calls are
        // paired over the activity's lifetime.
        registerReceiver(imageReceiver, new IntentFilter("com.albeto.messenger.ui.activity_image.show_image"));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.image_activity, menu);
        // Kept so showFragment can toggle the item later; it is hidden at once while the grid is
        // showing.
        gridViewItem = menu.findItem(R.id.action_grid_view);
        if (gridMode)
            gridViewItem.setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(imageReceiver);
        QtmHelper.clearTempFile();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // The menu only opens the grid; the pager is shown again through the broadcast
            // receiver.
            case R.id.action_grid_view:
                showFragment(2);
                break;
        }
        return true;
    }


    /**
     * On the show-image action, reloads the media list. When an item's name equals the fileName
     * extra, it makes that item currentMedia and calls showFragment(1), which uses currentMedia as
     * the start position only when it builds a new pager. With no match, nothing changes.
     */
    private BroadcastReceiver imageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fileName = intent.getStringExtra("fileName");
            ArrayList<FileMedia> localMedia = loadMedia(jid);

            for(int i = 0; i < localMedia.size(); i++) {
                FileMedia media = localMedia.get(i);
                if(media.name.equals(fileName)) {
                    currentMedia = localMedia.get(i);
                    showFragment(1);
                    break;
                }
            }
        }
    };
    @Override
    public void onResume() {
        super.onResume();
        QtmHelper.clearTempFile();
    }

}
