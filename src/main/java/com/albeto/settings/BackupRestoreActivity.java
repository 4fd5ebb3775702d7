/*
 * Lets the user back up the chat and call-log databases into one file made with a key from a typed
 * password, and restore them from such a file. Each button sets pickMode and opens a file picker.
 * onActivityResult turns the pick into file names and opens a password dialog, whose positive
 * button starts a BackupTask or a RestoreTask on a background thread. Backup takes the account
 * offline, runs each database through DatabaseBackup.cryptFile into the chosen folder, zips the
 * two results, runs the zip through cryptFile again, deletes the intermediates and brings the
 * account back online. Restore reverses those steps into the app's databases and files
 * directories, then resets the message service.
 */
package com.albeto.settings;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.albeto.Constants;
import com.albeto.QtmHelper;
import com.albeto.messenger.util.DatabaseBackup;
import com.albeto.messenger.entities.Account;
import com.albeto.messenger.entities.LoginProfile;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.ui.BaseActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class BackupRestoreActivity extends BaseActivity implements QTMMessageService.ServiceListener {

    /**
     * Computed once when the class loads; used only to build the folder path shown when a chosen
     * restore file does not exist.
     */
    private static final String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Static so that the account read by BackupTask on the worker thread is still available to its
     * onPostExecute on the UI thread, which brings that same account back online. Null until a
     * backup has run.
     */
    private static LoginProfile currentAccount = null;
    ArrayAdapter<String> backupListAdapter;
    private Button backupButton;
    private Button restoreButton;
    private EditText passwordField;
    /**
     * Target folder for backups. Starts as QTM/Database under external storage and is replaced by
     * the folder picked in onActivityResult; the dialog creates it, with parents, before the task
     * writes into it.
     */
    File backupDir;
    /**
     * Kept so that a finished task can dismiss it on success; on failure it stays open for another
     * try.
     */
    private android.support.v7.app.AlertDialog passwordDialog;
    /**
     * 0 until a button is pressed, 1 for backup, 2 for restore. The click listeners set it before
     * the picker opens, and both onActivityResult and the dialog's button read it again, so it
     * must not change in between.
     */
    int pickMode = 0;
    /**
     * Opens the picker for one existing file (mode 0, no new folders) at the external storage
     * root; request code 0 is what onActivityResult checks for.
     */
    private final View.OnClickListener restoreClickListener = new View.OnClickListener() {
        public final void onClick(View view)
        {
            BackupRestoreActivity.this.pickMode = 2;
            showToast("Select Database backup file to restore.");
            Intent localIntent = new Intent(BackupRestoreActivity.this, com.nononsenseapps.filepicker.FilePickerActivity.class);
            localIntent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
            localIntent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", false);
            localIntent.putExtra("nononsense.intent.MODE", 0);
            localIntent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
            BackupRestoreActivity.this.startActivityForResult(localIntent, 0);
        }
    };
    /**
     * Same picker in folder mode (1) with folder creation allowed, because a backup is written
     * into a directory the user chooses.
     */
    private final View.OnClickListener backupClickListener = new View.OnClickListener()
    {
         public final void onClick(View view)
        {
            BackupRestoreActivity.this.pickMode = 1;
            showToast("Select Directory in which you want to save database backup file.");
            Intent localIntent = new Intent(BackupRestoreActivity.this, com.nononsenseapps.filepicker.FilePickerActivity.class);
            localIntent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
            localIntent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
            localIntent.putExtra("nononsense.intent.MODE", 1);
            localIntent.putExtra("nononsense.intent.START_PATH", Environment.getExternalStorageDirectory().getPath());
            BackupRestoreActivity.this.startActivityForResult(localIntent, 0);
        }
    };

    /**
     * Runs before onCreate, so backupDir holds the default folder until a pick replaces it.
     */
    public BackupRestoreActivity()
    {
        backupDir = new File(Environment.getExternalStorageDirectory(), "QTM/Database");
        restoreFile = null;
        passwordDialog = null;
    }
    /**
     * Builds the password prompt for the current pickMode. Backup passes the two intermediate
     * names, the archive name and the final file name; restore passes empty names and the chosen
     * file's absolute path as backupFile.
     */
    @SuppressLint("InflateParams")
    private void showPasswordDialog(final String chatFileName, final String callLogFileName, final String zipName, final String backupFile)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(com.albeto.messenger.R.string.str_password);
        View localView = getLayoutInflater().inflate(com.albeto.messenger.R.layout.sql_backup_password_dialog,null);
        passwordField = ((EditText)localView.findViewById(com.albeto.messenger.R.id.etPassword));
        builder.setView(localView);
        builder.setNegativeButton(com.albeto.messenger.R.string.cancel, null);
        // Only the positive label differs between modes; pickMode 0 sets no positive label.
        switch (pickMode)
        {
            case 1:
                builder.setPositiveButton(com.albeto.messenger.R.string.backup, null);
                break;
            case 2:
                builder.setPositiveButton(com.albeto.messenger.R.string.restore, null);
                break;
            default:
                break;
        }
        passwordDialog = builder.create();
        // show() must come before getButton, since the dialog's buttons only exist once it has
        // been shown.
        passwordDialog.show();
        // Setting the listener on the button itself replaces the default action that would close
        // the dialog, so a short password leaves it open with an error on the field.
        passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View view)
            {
                // length() counts typed characters: "abcd" (4) is rejected, "abcde" (5) is
                // accepted.
                if (passwordField.length() <= 4) {
                    passwordField.setError("Password must be of min 5 characters");
                } else {
                    switch (pickMode)
                    {
                        default:
                            return;
                        case 1:
                            // The key is username, underscore, password, e.g. user "u1" with
                            // password "abcde" gives "u1_abcde"; restore builds the same key, so
                            // it needs the same username and password.
                            String backupKey = accountConfig.username + "_" +
                                    passwordField.getText().toString();
                            // getDatabasePath only builds the path; its parent is the app's
                            // databases directory, which BackupTask reads from and from which it
                            // derives the sibling files directory.
                            File chatDatabase = getDatabasePath("qtm_history");
                            File localFile4 = backupDir;
                            if (!localFile4.exists()) {
                                localFile4.mkdirs();
                            }
                            if (Constants.ViewMode.MODE_SINGLE
                                    == Constants.ViewMode.MODE_SINGLE)
                            {
                                // Arguments land as: backupName "qtm_history", dbFileName
                                // "qtm-log-history.db", directory = the databases directory,
                                // chatFileName "T_CHAT", callLogFileName "T_VOIP", zipName "T.zip",
                                // newFileName "T", path = backup directory, and the key.
                                new BackupTask
                                        (Constants.ViewMode.MODE_SINGLE, "qtm_history", "qtm-log-history.db",
                                                chatDatabase.getParent(), chatFileName,
                                                callLogFileName, zipName, backupFile, localFile4.getPath(), backupKey,
                                                BackupRestoreActivity.this).execute(new String[0]);
                                // The task runs on its own; the password dialog stays open until
                                // onPostExecute dismisses it after a success.
                                return;
                            }
                            if (Constants.ViewMode.MODE_SINGLE
                                    == Constants.ViewMode.MODE_TRIPLE) {
                                new BackupTask
                                        (Constants.ViewMode.MODE_TRIPLE, "qtm_history", "qtm-log-history.db",
                                                chatDatabase.getParent(), chatFileName,
                                                callLogFileName, zipName, backupFile, localFile4.getPath(), backupKey,
                                                BackupRestoreActivity.this).execute(new String[0]);
                                return;
                            }
                            break;
                        case 2:
                            String restoreKey = accountConfig.username + "_" +
                                    passwordField.getText().toString();
                            // Only the parent of this path is used, as the folder the restored
                            // databases are written into.
                            File localFile1 = getDatabasePath("qtm_history");
                            File localFile2 = new File(backupFile);
                            File localFile5 = localFile2.getParentFile();
                            // The rebuilt path names the same file as backupFile; the check fails
                            // when the picked file no longer exists.
                            if (new File(localFile5.getAbsolutePath() + File.separator + localFile2
                                    .getName()).exists())
                            {
                                // Restore uses MODE_DOUBLE and passes the chosen file's name and
                                // folder, the databases directory and the key.
                                new RestoreTask
                                        (Constants.ViewMode.MODE_DOUBLE, localFile2.getName(),
                                                localFile5.getAbsolutePath(), localFile1.getParent(),
                                                restoreKey, BackupRestoreActivity.this).execute(new String[0]);
                            }
                            else
                            {
                                // A duration of 1 equals Toast.LENGTH_LONG, as in the other toasts
                                // here.
                                Toast.makeText(BackupRestoreActivity.this, "No databse file found in the directory \n\"" +
                                        storageRoot + File.separator + "QTM/Database" + File.separator + "\"", 1).show();
                            }
                            break;
                    }
                }
            }
        });
    }
    /**
     * Last file picked for restore; set in onActivityResult and passed on as an absolute path.
     */
    File restoreFile;

    /**
     * Zips exactly the first two paths into the file paramString. Each entry is named after the
     * text following the last "/", so "/x/T_CHAT" becomes "T_CHAT". It throws only if the output
     * cannot be opened. After that, any failure ends the copy and false is returned.
     */
    public static boolean zipFiles(String paramArrayOfString[], String paramString)
            throws IOException
    {
        ZipOutputStream localZipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(paramString)));
        try
        {
            byte[] arrayOfByte = new byte[1024];
            // Only indices 0 and 1 are read: extra elements are ignored, and a shorter array
            // throws ArrayIndexOutOfBoundsException, which the outer catch turns into false.
            for (int i = 0; i < 2; i++)
            {
                // A missing input throws here, outside the inner try, so the outer catch returns
                // false while the finally still closes the output.
                BufferedInputStream localBufferedInputStream = new BufferedInputStream(new FileInputStream(paramArrayOfString[i]), 1024);
                try
                {
                    // putNextEntry also closes the previous entry, so no explicit closeEntry is
                    // needed between the two files.
                    localZipOutputStream.putNextEntry(new ZipEntry(paramArrayOfString[i].substring(1 + paramArrayOfString[i].lastIndexOf("/"))));
                    for (;;)
                    {
                        // read returns up to 1024 bytes or -1 at end of file; only the j bytes
                        // actually read are written.
                        int j = localBufferedInputStream.read(arrayOfByte, 0, 1024);
                        if (j == -1) {
                            break;
                        }
                        localZipOutputStream.write(arrayOfByte, 0, j);
                    }
                }
                catch (Exception localException1)
                {
                    return false;
                }
                finally
                {
                    // Runs on success and on failure, so each input is closed before the next one
                    // opens or the method returns.
                    localBufferedInputStream.close();
                }
            }
        }
        catch (Exception localException2)
        {
            return false;
        }
        finally
        {
            // Closing finishes the archive; a partly written archive is closed as well when false
            // is returned.
            localZipOutputStream.close();
        }
        return true;
    }

    /**
     * Extracts every entry of archive paramString1 into paramString2. Returns false if the archive
     * cannot be opened, read or closed, an entry cannot be written, or the setup before that throws.
     */
    public static boolean unzipFiles(String paramString1, String paramString2)
    {
        try
        {
            // Creates the target, with parents, when it is missing.
            if (!new File(paramString2).isDirectory()) {
                new File(paramString2).mkdirs();
            }
            ZipInputStream localZipInputStream = new ZipInputStream(new FileInputStream(paramString1));
            try
            {
                ZipEntry localZipEntry;
                while ((localZipEntry = localZipInputStream.getNextEntry()) != null)
                {
                    // Entry names are appended directly, so callers pass the target with a
                    // trailing separator: "/db/" + "T_CHAT" gives "/db/T_CHAT".
                    String str = paramString2 + localZipEntry.getName();
                    // Skip entries that would end up outside the target directory
                    if (!new File(str).getCanonicalPath().startsWith(new File(paramString2).getCanonicalPath() + File.separator)) {
                        // For example an entry "../x" under "/db/" resolves to "/x", which lacks
                        // the "/db/" prefix, so it is not written; adding the separator also
                        // rejects a sibling such as "/dbx".
                        continue;
                    }
                    // Directory entries only create folders. FileOutputStream does not create
                    // missing parents, so a file inside a folder can be written only if that
                    // folder exists by then.
                    if (localZipEntry.isDirectory())
                    {
                        if (!new File(str).isDirectory()) {
                            new File(str).mkdirs();
                        }
                    }
                    else
                    {
                        // false means an existing file of the same name is truncated and
                        // overwritten.
                        FileOutputStream localFileOutputStream = new FileOutputStream(str, false);
                        try
                        {
                            // A failure while copying an entry stops extraction of all later
                            // entries, and the method returns false.
                            for (int i = localZipInputStream.read(); i != -1; i = localZipInputStream.read())
                            {
                                localFileOutputStream.write(i);
                            }
                            // read() gives -1 at the end of the current entry only, so the loop
                            // above copies exactly one entry.
                            localZipInputStream.closeEntry();
                        }
                        catch (Exception localException1)
                        {
                            return false;
                        }
                        finally
                        {
                            localFileOutputStream.close();
                        }
                    }
                }
                // Reached once getNextEntry returns null after the last entry; if the closing
                // finally then throws, the outer catch turns this into false.
                return true;
            }
            catch (Exception localException2)
            {
                return false;
            }
            finally
            {
                localZipInputStream.close();
            }
        }
        catch (Exception localException3) {}
        return false;
    }


    /**
     * Switches the account between online and offline: it stores status "1" or "0", persists it
     * with updateValues and updateAccount, looks up the matching Account and connects or
     * disconnects it. BackupTask calls it with true from the worker thread before any file is
     * copied and with false from onPostExecute afterwards.
     */
    public final void setOffline(LoginProfile user, boolean offline)
    {
        if (!offline)
        {
            user.status = "1";
            user.updateValues();
            messageService.updateAccount(user);
            QtmHelper.getTimestampString();
            QtmHelper.getInstance(messageService);
            Account account = QtmHelper.findContact(messageService, user);
            messageService.connectAccount(account, user);
            return;
        }
        user.status = "0";
        user.updateValues();
        messageService.updateAccount(user);
        QtmHelper.getInstance(messageService);
        Account account = QtmHelper.findContact(messageService, user);
        messageService.disconnectAccount(account, user);
    }

    public final void onServiceReady()
    {
    }

    public final void onRefreshState()
    {
    }

    /**
     * Redraws the screen when the service reports an account change; the other two service
     * callbacks do nothing here.
     */
    public final void onAccountUpdate()
    {
        refreshUi();
    }

    /**
     * Handles the picker result for request code 0 once the user confirmed. When the result does
     * not mark multiple selection, the single URI in getData is routed by pickMode.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
    {
        if ((paramInt1 == 0) && (paramInt2 == RESULT_OK)) {
            if (paramIntent.getBooleanExtra("android.intent.extra.ALLOW_MULTIPLE", false))
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                {
                    ArrayList localArrayList = paramIntent.getStringArrayListExtra("nononsense.intent.PATHS");
                    if (localArrayList != null)
                    {
                        Iterator localIterator = localArrayList.iterator();
                        while (localIterator.hasNext()) {
                            Uri.parse((String)localIterator.next());
                        }
                    }
                }
                else
                {
                    ClipData localClipData = paramIntent.getClipData();
                    if (localClipData != null) {
                        for (int i = 0; i < localClipData.getItemCount(); i++) {
                            localClipData.getItemAt(i).getUri();
                        }
                    }
                }
            }
            else
            {
                Uri localUri = paramIntent.getData();
                switch (pickMode)
                {
                    case 2:
                        // For restore the three name arguments are empty, because RestoreTask
                        // derives every name from the chosen file's name.
                        restoreFile = new File(localUri.getPath());
                        showPasswordDialog("", "", "", restoreFile.getAbsolutePath());
                        break;
                    case 1:
                        // Replaces the default folder, so the backup is written where the user
                        // picked.
                        backupDir = new File(localUri.getPath());
                        String timeStamp = QtmHelper.getTimestampString();
                        // With a timestamp T the intermediates are T_CHAT and T_VOIP, the archive
                        // is T.zip and the final file is T, all inside the picked folder.
                        showPasswordDialog(timeStamp + "_CHAT", timeStamp + "_VOIP", timeStamp + ".zip", timeStamp);
                        break;
                    default:
                        break;

                }
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE, android.view.WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(com.albeto.messenger.R.layout.activity_backup_restore);
        backupButton = ((Button) findViewById(com.albeto.messenger.R.id.backup_button));
        restoreButton = ((Button) findViewById(com.albeto.messenger.R.id.restore_button));
        backupButton.setOnClickListener(backupClickListener);
        restoreButton.setOnClickListener(restoreClickListener);
    }

    /**
     * Runs one backup on a worker thread. doInBackground returns null on success or an error text,
     * and onPostExecute shows that text on the UI thread.
     */
    public final class BackupTask extends AsyncTask
    {
        /**
         * Name of the chat database file inside directory ("qtm_history" from the dialog).
         */
        String backupName;
        String dbFileName;
        /**
         * The databases directory, source of the chat database.
         */
        String directory;
        /**
         * Sibling "files" folder of the databases directory, source of the call-log database.
         */
        String filesDirectory;
        String chatFileName;
        ProgressDialog progressDialog;
        String zipName;
        String newFileName;
        String callLogFileName;
        /**
         * Folder that receives the intermediates and the final backup file.
         */
        String path;
        String key;

        /**
         * Every input comes from the fields the constructor set, so the parameters are not read.
         */
        protected final Object doInBackground(Object[] parammArrayOfObject)
        {
            return backupDatabase();
        }

        protected final void onPostExecute(Object paramObject)
        {
            String errorMsg = (String) paramObject;
            // The outcome is shown only while the progress dialog is still showing.
            if (this.progressDialog.isShowing())
            {
                progressDialog.dismiss();
                if (this.backupMode == Constants.ViewMode.MODE_SINGLE)
                {
                    if (errorMsg == null)
                    {
                        Toast.makeText(BackupRestoreActivity.this,
                                "Successfully backup the database and the backup file is saved in the directory \n\"" +
                                        path +
                                        File.separator +
                                        "\" as \"" +
                                        newFileName+ "\"", 1).show();
                        if (backupListAdapter != null) {
                            backupListAdapter.notifyDataSetChanged();
                        }
                        // On failure this dismiss is skipped, so the password dialog stays open
                        // for another try.
                        if (passwordDialog != null) {
                            passwordDialog.dismiss();
                        }
                    }
                    else {
                        Toast.makeText(BackupRestoreActivity.this, "Error in backup" + errorMsg, 1).show();
                    }
                    // Runs after success and failure alike, reversing the setOffline(..., true)
                    // done in backupDatabase for the account kept in the static field.
                    BackupRestoreActivity.this.setOffline(currentAccount, false);
                }
                else if (errorMsg == null) {
                    Toast.makeText(BackupRestoreActivity.this, "Success", Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(BackupRestoreActivity.this, "Error: " + errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Runs on the UI thread before doInBackground; the dialog cannot be cancelled, so it stays
         * until onPostExecute dismisses it.
         */
        protected final void onPreExecute()
        {
            this.progressDialog.setMessage("Please wait...\nGoing Offline");
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        /**
         * Chooses MODE_SINGLE or MODE_TRIPLE for every cryptFile call and for the result messages.
         */
        int backupMode;

        /**
         * Derives filesDirectory as the "files" folder beside the parent of directory:
         * "/data/data/app/databases" gives "/data/data/app/files". With no separator in directory
         * the result is directory + "/files".
         */
        public BackupTask(int paramInt, String paramString1, String paramString2, String paramString3, String paramString4, String callLogFileName, String zipName, String paramString7, String paramString8, String paramString9, Context paramContext)
        {
            this.backupName = paramString1;
            this.dbFileName = paramString2;
            this.directory = paramString3;
            int i = this.directory.lastIndexOf(File.separator);
            if (i >= 0) {
                paramString3 = paramString3.substring(0, i);
            }
            this.filesDirectory = (paramString3 + File.separator + "files");
            this.chatFileName = paramString4;
            this.callLogFileName = callLogFileName;
            this.zipName = zipName;
            this.newFileName = paramString7;
            this.path = paramString8;
            this.key = paramString9;
            this.progressDialog = new ProgressDialog(paramContext);
            this.backupMode = paramInt;
        }

        /**
         * Each step runs only if the previous cryptFile returned null; the first error text, or
         * the text of an exception, becomes the result.
         */
        private String backupDatabase() {
            new DatabaseBackup();
            String backupDatabaseError = null;
            try{

                currentAccount = messageService.databaseBackend.getMultiUser();
                // The account goes offline here, on the worker thread, before any file is touched.
                BackupRestoreActivity.this.setOffline(currentAccount, true);
                File localFile1 = new File(this.directory + File.separator + this.backupName);
                // createNewFile makes an empty file when the chat database does not exist yet, so
                // the source exists when cryptFile runs.
                if (!localFile1.exists()) {
                    localFile1.createNewFile();
                }
                if (this.backupMode == Constants.ViewMode.MODE_SINGLE)
                {
                    // Its output must land at path/chatFileName, because the zip step reads the
                    // chat copy from there.
                    backupDatabaseError = DatabaseBackup.cryptFile(Constants.ViewMode.MODE_SINGLE, this.backupName, this.directory, this.chatFileName, this.path, this.key);
                }
                else
                {
                    backupDatabaseError = DatabaseBackup.cryptFile(Constants.ViewMode.MODE_TRIPLE, this.backupName, this.directory, this.chatFileName, this.path, this.key);
                }
                if (backupDatabaseError == null)
                {
                    // The call-log database lives in the files directory, not in the databases
                    // directory.
                    File localFile2 = new File(this.filesDirectory + File.separator + this.dbFileName);
                    if (!localFile2.exists()) {
                        localFile2.createNewFile();
                    }
                    if (this.backupMode == Constants.ViewMode.MODE_SINGLE)
                    {
                        // Writes the call-log copy that the zip step reads as
                        // path/callLogFileName.
                        backupDatabaseError = DatabaseBackup.cryptFile(Constants.ViewMode.MODE_SINGLE, this.dbFileName, this.filesDirectory, this.callLogFileName, this.path, this.key);
                    }
                    else
                    {
                        backupDatabaseError = DatabaseBackup.cryptFile(Constants.ViewMode.MODE_TRIPLE, this.backupName, this.filesDirectory, this.chatFileName, this.path, this.key);
                    }
                    if (backupDatabaseError == null)
                    {
                        // The zip inputs are named from the chatFileName and callLogFileName fields,
                        // which hold "T_CHAT" and "T_VOIP" for the call in showPasswordDialog.
                        String[] localObject = { this.path + File.separator + this.chatFileName, this.path + File.separator + this.callLogFileName };
                        // Archive path such as "<folder>/T.zip"; its entries T_CHAT and T_VOIP are
                        // the names RestoreTask expects after unzipping.
                        String localObject2 = this.path + File.separator + this.zipName;
                        if (!zipFiles(localObject, localObject2))
                        {
                            backupDatabaseError = "Unable to create the backup archive.";
                        }
                        else if (this.backupMode == Constants.ViewMode.MODE_SINGLE)
                        {
                            // The final file path/newFileName, e.g. "<folder>/T", is the one the
                            // user later picks for restore.
                            backupDatabaseError = DatabaseBackup.cryptFile(Constants.ViewMode.MODE_SINGLE, this.zipName, this.path, this.newFileName, this.path, this.key);
                        }
                        else
                        {
                            backupDatabaseError = DatabaseBackup.cryptFile(Constants.ViewMode.MODE_TRIPLE, this.zipName, this.path, this.newFileName, this.path, this.key);
                        }
                        // The archive and both intermediate copies are deleted whatever the last
                        // cryptFile returned, leaving at most the final file from this run.
                        new File(localObject2).delete();
                        new File(localObject[0]).delete();
                        new File(localObject[1]).delete();
                    }
                }
            } catch(Exception e){
                e.printStackTrace();
                // Any exception, including one from setOffline or createNewFile, is returned as
                // its text and shown in the error toast.
                backupDatabaseError= e.toString();
            }
            return backupDatabaseError;
        }


    }

    /**
     * Restores one backup on a worker thread and reports on the UI thread, turning the picked file
     * back into the chat and call-log databases.
     */
    public final class RestoreTask extends AsyncTask
    {
        /**
         * Name N of the picked file; N.zip, N_CHAT and N_VOIP are derived from it, so the file
         * must keep the name T it got at backup, since the entries inside are named T_CHAT and
         * T_VOIP.
         */
        String backupName;
        String parentPath;
        /**
         * The databases directory; it receives the archive, the unzipped entries and the chat
         * database.
         */
        String directory;
        String filesDirectory;
        /**
         * The username_password key; it must equal the key used when the backup was made.
         */
        String password;
        ProgressDialog progressDialog;

        protected final Object doInBackground(Object[] paramArrayOfObject)
        {
            return restoreDatabase();
        }

        protected final void onPostExecute(Object paramObject)
        {
            String errorMsg = (String) paramObject;
            // Nothing is reported if the progress dialog is no longer showing.
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
                if (this.backupMode == Constants.ViewMode.MODE_DOUBLE)
                {
                    if (errorMsg == null)
                    {
                        Toast.makeText(BackupRestoreActivity.this, "Successfully restored the database", 1).show();
                        if (passwordDialog != null) {
                            passwordDialog.dismiss();
                        }
                        // After the databases have been replaced, the message service is reset and
                        // QtmHelper.finishActivity is called with this activity.
                        messageService.reset();
                        QtmHelper.getInstance(BackupRestoreActivity.this);
                        QtmHelper.finishActivity(BackupRestoreActivity.this);
                    }
                    else {
                        // Every error text, whether from cryptFile, the archive or an exception,
                        // gets this one message.
                        Toast.makeText(BackupRestoreActivity.this,"Incorrect Password or Invalid Backup File.", 1).show();
                    }
                }
                else if (errorMsg == null) {
                    Toast.makeText(BackupRestoreActivity.this, "Success", 1).show();
                }
                else
                {
                    Toast.makeText(BackupRestoreActivity.this, "Error: " + errorMsg, 1).show();
                }
            }
        }

        protected final void onPreExecute()
        {
            // Not cancelable, because onPostExecute must still reset the service after the
            // database files have been replaced.
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        int backupMode;

        /**
         * Derives filesDirectory the same way as BackupTask: "/data/data/app/databases" gives
         * "/data/data/app/files".
         */
        public RestoreTask(int mode, String paramString2, String paramString3, String paramString4, String paramString5,
                           Context paramContext)
        {
            backupName = paramString2;
            this.parentPath = paramString3;
            this.directory = paramString4;
            int i = this.directory.lastIndexOf(File.separator);
            String str = paramString4;
            if (i >= 0) {
                str = paramString4.substring(0, i);
            }
            this.filesDirectory = (str + File.separator + "files");
            this.password = paramString5;
            this.progressDialog = new ProgressDialog(paramContext);
            backupMode = mode;
        }

        private String restoreDatabase()
        {
            new DatabaseBackup();
            String localObject = null;
            try
            {
                if (this.backupMode == Constants.ViewMode.MODE_DOUBLE)
                {
                    // Turns the picked file parentPath/N into directory/N.zip, the path unzipFiles
                    // opens next.
                    localObject = DatabaseBackup.cryptFile(Constants.ViewMode.MODE_DOUBLE, this.backupName, this.parentPath, this.backupName + ".zip", this.directory, this.password);
                }
                else {
                    localObject = DatabaseBackup.cryptFile(Constants.ViewMode.MODE_TRIPLE, this.backupName, this.parentPath, this.backupName + ".zip", this.directory, this.password);
                }
                if (localObject == null)
                {
                    // The trailing separator makes the entries land as directory/N_CHAT and
                    // directory/N_VOIP.
                    if (unzipFiles(this.directory + File.separator + this.backupName + ".zip", this.directory + File.separator))
                    {
                        if (this.backupMode == Constants.ViewMode.MODE_DOUBLE) {
                            // Overwrites the chat database "qtm_history" in the databases
                            // directory with the restored copy.
                            localObject = DatabaseBackup.cryptFile(Constants.ViewMode.MODE_DOUBLE, this.backupName + "_CHAT", this.directory, "qtm_history", this.directory, this.password);
                        }
                        else {
                            localObject = DatabaseBackup.cryptFile(Constants.ViewMode.MODE_TRIPLE, this.backupName + "_CHAT", this.directory, "qtm_history", this.directory, this.password);
                        }
                        if (localObject == null)
                        {
                            if (this.backupMode == Constants.ViewMode.MODE_DOUBLE) {
                                // Writes the call-log database into the files directory, where
                                // BackupTask read it from.
                                localObject = DatabaseBackup.cryptFile(Constants.ViewMode.MODE_DOUBLE, this.backupName + "_VOIP", this.directory, "qtm-log-history.db", this.filesDirectory, this.password);
                            }
                            else
                            {
                                localObject = DatabaseBackup.cryptFile(Constants.ViewMode.MODE_TRIPLE, this.backupName + "_VOIP", this.directory, "qtm-log-history.db", this.filesDirectory, this.password);
                            }
                            // The intermediates are deleted once the chat step succeeded, whatever
                            // the call-log step returned.
                            new File(this.directory + File.separator + this.backupName + "_CHAT").delete();
                            new File(this.directory + File.separator + this.backupName + "_VOIP").delete();
                            new File(this.directory + File.separator + this.backupName + ".zip").delete();
                        }
                    }
                    else
                    {
                        // unzipFiles reports false when the archive cannot be opened, read or
                        // closed, or an entry cannot be written.
                        localObject = "Unable to restore database.";
                    }
                }
            }
            catch (Exception localException) {
                // The exception's text becomes the result, which onPostExecute reports as a failed
                // restore.
                localObject = localException.toString();
            }
            return localObject;
        }

    }
}
