package com.albeto.messenger.services;

import android.util.Log;

import com.albeto.messenger.R;
import com.albeto.messenger.encoding.ImageEncoder;
import com.albeto.messenger.entities.Account;
import com.albeto.messenger.protocol.media.ImageFile;
import com.albeto.messenger.ui.SelectionListener;
import com.albeto.messenger.xmpp.XmppConnection;

/**
 * Second step of publishing an avatar: once its data is stored on the server, publish its
 * metadata, keep it on the account and report the file; any failure reports an error text.
 */
public class PublishAvatarMetadataTask implements Runnable {
    private final QTMMessageService service;
    private final ImageFile file;
    private final SelectionListener<ImageFile> listener;
    Account account;

    public PublishAvatarMetadataTask(QTMMessageService service, ImageFile file, SelectionListener<ImageFile> listener) {
        this.service = service;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            XmppConnection xc = service.getXmppConnection(account);
            xc.connection.createStanzaCollectorAndSend(ImageEncoder.encodeMetadata(file)).nextResultOrThrow();
            account.setAvatar(file.getFilename());
            service.databaseBackend.updateAccount(account);
            listener.onItemSelected(file);
        } catch (Exception e) {
            Log.w("QTMMessageService", "avatar metadata: " + e);
            failed();
        }
    }

    void failed() {
        listener.onPositionChanged(R.string.error_publish_avatar_no_server_support);
    }
}
