/*
 * Lets the user choose an avatar image for one account, preview it and publish it. onCreate wires
 * the buttons and looks up the device owner's contact profile photo as an optional default.
 * onServiceReady resolves the account from the "account" extra, learns whether its server supports
 * avatars and shows the starting image. A tap on the image opens a picker whose result reaches
 * loadAvatar, which enables publishing only with server support. Publish turns the chosen URI into
 * a saved image file for the service, and the outcome returns through PublishResultListener as
 * UI-thread runnables that read hintView, publishButton and setupMode.
 */
package com.albeto.messenger.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.albeto.Constants;
import com.albeto.messenger.R;
import com.albeto.messenger.encoding.ImageEncoder;
import com.albeto.messenger.persistence.MessageFileResolver;
import com.albeto.messenger.entities.Account;
import com.albeto.messenger.xmpp.jid.AccountAddressException;
import com.albeto.messenger.xmpp.jid.Jid;
import com.albeto.messenger.protocol.media.ImageFile;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.services.PublishAvatarMetadataTask;

import java.io.File;
import java.io.InputStream;

public class PublishProfilePictureActivity extends BaseActivity
{
    private ImageView avatarView;
    /**
     * Package-private, like publishButton, because PublishErrorRunnable writes failure results
     * into them.
     */
    TextView hintView;
    private TextView secondaryHintView;
    private TextView accountLabel;
    Button publishButton;
    private Button skipButton;
    /**
     * Stays false until onServiceReady finds a connection reporting avatar support; while false,
     * loadAvatar keeps publishing disabled.
     */
    private boolean serverSupportsAvatar = false;

    private Account account;
    /**
     * Read by the skip button and PublishSuccessRunnable; set from the "setup" extra in onStart.
     */
    boolean setupMode;

    /**
     * The owner's contact profile photo, or null when contacts can't be read or no photo is set.
     * selectedUri holds what Publish sends.
     */
    private Uri defaultUri;
    private Uri selectedUri;

    /**
     * Reverts the selection to the default photo; loadAvatar attaches this listener only when a
     * default exists and another image is shown.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View view) {
            selectedUri = defaultUri;
            PublishProfilePictureActivity.this.loadAvatar(defaultUri);

            return true;
        }
    };

    /**
     * Errors arrive as onPositionChanged with a string resource id, success as onItemSelected.
     */
    private SelectionListener<ImageFile> publishCallback = new PublishResultListener(this);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri contactPhotoUri = null;

        setContentView(R.layout.activity_publish_profile_picture);

        if(this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle("Profile Picture");
        }

        avatarView = (ImageView) findViewById(R.id.account_image);
        skipButton = (Button) findViewById(R.id.cancel_button);
        publishButton = (Button) findViewById(R.id.publish_button);

        accountLabel = (TextView) findViewById(R.id.account);
        hintView = (TextView) findViewById(R.id.hint_or_warning);
        secondaryHintView = (TextView) findViewById(R.id.secondary_hint);

        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // With nothing selected the tap is ignored.
                if (selectedUri != null) {
                    publishButton.setText(R.string.publishing);
                    // Disabled before the work starts so a second tap cannot start another
                    // publish. Only the error path re-enables it; success finishes the activity.
                    disablePublish();
                    QTMMessageService service = PublishProfilePictureActivity.this.messageService;
                    Account account = PublishProfilePictureActivity.this.account;
                    Uri uri = PublishProfilePictureActivity.this.selectedUri;

                    Bitmap.CompressFormat format = Constants.thumbnailFormat;
                    ImageFile iFile = MessageFileResolver.createImageFile(uri, format);

                    if (iFile != null) {
                        // Fixed at 192 by 192, the same target loadAvatar samples its preview
                        // toward.
                        iFile.width = 192;
                        iFile.height = 192;
                        // The MIME type follows Constants.thumbnailFormat; a format other than
                        // these three leaves mimeType unchanged.
                        if (format.equals(Bitmap.CompressFormat.WEBP)) {
                            iFile.mimeType = "image/webp";
                        } else if (format.equals(Bitmap.CompressFormat.JPEG)) {
                            iFile.mimeType = "image/jpeg";
                        } else if (format.equals(Bitmap.CompressFormat.PNG)) {
                            iFile.mimeType = "image/png";
                        }

                        // A failed save reports error_saving_avatar and never reaches the server.
                        // A saved file is encoded and published, and PublishAvatarMetadataTask is
                        // given the callback for the result.
                        if (!MessageFileResolver.save(iFile)) {
                            publishCallback.onPositionChanged(R.string.error_saving_avatar);
                        } else {
                            QTMMessageService.publishAvatar(account, ImageEncoder.encode(iFile),
                                    new PublishAvatarMetadataTask(service, iFile, publishCallback));
                        }
                    } else {
                        // A null file means the URI could not be converted.
                        publishCallback.onPositionChanged(R.string.error_publish_avatar_converting);
                    }
                }
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (PublishProfilePictureActivity.this.setupMode) {
                    Intent intent = new Intent(PublishProfilePictureActivity.this.getApplicationContext(), StartConversationActivity.class);
                    // Setup mode continues to conversations; "init" is added only when
                    // messageService is non-null and holds exactly one account.
                    if (messageService != null && messageService.accounts.size() == 1) {
                        intent.putExtra("init", true);
                    }

                    PublishProfilePictureActivity.this.startActivity(intent);
                }

                PublishProfilePictureActivity.this.finish();
            }
        });

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction("android.intent.action.GET_CONTENT");
                Intent attachFileIntent = Intent.createChooser(intent, PublishProfilePictureActivity.this.getString(R.string.attach_file));
                // onActivityResult checks for this request code, so results of other requests are
                // ignored there.
                startActivityForResult(attachFileIntent, 0xAC23);
            }
        });

        Context context = this.getApplicationContext();

        // Below Android M the permission is granted at install, so only newer versions need the
        // runtime check. Without the permission the default stays null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                context.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            String[] projection = { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};
            // Queries the device owner's profile; column 1 is PHOTO_URI from the projection.
            final Cursor cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, projection, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                final String defaultPhoneUri = cursor.getString(1);

                // Closed on both non-null paths. An empty result or a null photo string leaves
                // contactPhotoUri null.
                cursor.close();
                if (defaultPhoneUri != null) {
                    contactPhotoUri = Uri.parse(defaultPhoneUri);
                }
            } else if (cursor != null) {
                cursor.close();
            }
        }

        defaultUri = contactPhotoUri;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int responseCode, final Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Any other request code or a cancelled pick leaves the current selection untouched.
        if (responseCode == RESULT_OK && requestCode == 0xAC23) {
            selectedUri = intent.getData();
            loadAvatar(selectedUri);
        }
    }

    protected final void loadAvatar(Uri uri) {
        Bitmap bitmap = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image dimensions into options, without allocating
            // pixels. calculateSampleSize then picks a downsampling factor for a 192 target, and a
            // fresh stream is opened for the real decode because the first one was consumed.
            options.inJustDecodeBounds = true;
            InputStream boundsStream = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();

            options.inSampleSize = MessageFileResolver.calculateSampleSize(options, 192);
            options.inJustDecodeBounds = false;

            InputStream imageStream = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
        } catch (Exception e) {
            bitmap = null;
            e.printStackTrace();
        }

        if (bitmap == null) {
            disablePublish();
            hintView.setTextColor(getWarningTextColor());
            hintView.setText(R.string.error_publish_avatar_converting);
        } else {
            avatarView.setImageBitmap(bitmap);
            // A previewable image still cannot be published unless the server reported avatar
            // support.
            if (serverSupportsAvatar) {
                enablePublish();
                publishButton.setText(R.string.publish);
                hintView.setText(R.string.publish_avatar_explanation);
                hintView.setTextColor(getPrimaryTextColor());
            } else {
                disablePublish();
                hintView.setTextColor(getWarningTextColor());
                hintView.setText(R.string.error_publish_avatar_no_server_support);
            }

            // When the default photo is on screen, the revert hint and long-click are removed. For
            // any other image they are offered only if a default exists; with no default neither
            // is touched.
            if (defaultUri != null && uri.equals(defaultUri)) {
                secondaryHintView.setVisibility(View.INVISIBLE);
                avatarView.setOnLongClickListener(null);
            } else if (defaultUri != null) {
                secondaryHintView.setVisibility(View.VISIBLE);
                avatarView.setOnLongClickListener(longClickListener);
            }
        }
    }

    @Override
    public final void onRefreshState() {

    }

    @Override
    protected final void onServiceReady() {
        // The account label is set only when the extra parses to an address. An unparsable address
        // leaves the screen as onCreate left it.
        String accountId = Constants.emptyValue;

        if (getIntent() != null) {
            Jid addressUri = null;
            try {
                addressUri = Jid.parse(getIntent().getStringExtra("account"));
            } catch (AccountAddressException e) {
                addressUri = null;
            }

            if (addressUri != null) {
                account = messageService.findAccount(addressUri);
                // Without a connection, serverSupportsAvatar keeps its current value.
                if (account.connection != null) {
                    serverSupportsAvatar = account.connection.features.supportsAvatars();
                }

                // With no pick yet, an account without an avatar starts on the default photo.
                // Otherwise its current avatar is shown and loadAvatar is not called.
                if (this.selectedUri == null) {
                    if (account.getAvatar() == null && defaultUri != null) {
                        selectedUri = defaultUri;
                        loadAvatar(selectedUri);
                        secondaryHintView.setVisibility(View.INVISIBLE);
                    } else {
                        avatarView.setImageBitmap(messageService.avatarService.getAvatarBitmap(account, dpToPx(194)));
                        if (defaultUri != null) {
                            avatarView.setOnLongClickListener(longClickListener);
                        } else {
                            secondaryHintView.setVisibility(View.INVISIBLE);
                        }
                        if (!serverSupportsAvatar) {
                            hintView.setTextColor(getWarningTextColor());
                            hintView.setText(R.string.error_publish_avatar_no_server_support);
                        }
                    }
                } else {
                    // A pick that arrived before the service was ready is reloaded, so the button
                    // and hint reflect the server support now known.
                    loadAvatar(selectedUri);
                }

                accountId = account.getJid().toString();
                accountLabel.setText("Account Id: "+accountId);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getIntent() != null) {
            // A missing extra means normal mode; setup mode relabels the cancel button as skip.
            setupMode = getIntent().getBooleanExtra("setup", false);
        }

        if (setupMode) {
            skipButton.setText(R.string.skip);
        }
    }

    /**
     * Text color tracks the enabled state, so the button looks inactive while disabled.
     */
    protected final void enablePublish() {
        publishButton.setEnabled(true);
        publishButton.setTextColor(getPrimaryTextColor());
    }

    protected final void disablePublish() {
        publishButton.setEnabled(false);
        publishButton.setTextColor(getSecondaryTextColor());
    }
}
