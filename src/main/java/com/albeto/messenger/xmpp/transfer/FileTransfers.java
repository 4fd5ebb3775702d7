/*
 * Sends and receives files for chat messages through Smack's file transfer manager. send works out
 * the contact's full JID, writes the file size into the message body, then blocks and polls until
 * the transfer ends; if it fails, a RetryTask is queued. An incoming request is stored in offers
 * under the new message's uuid and shown through an Offer attachment. download, reached from
 * Offer.isReady or a retry, claims the request and accepts it on the service executor. While bytes
 * move, a Running attachment reports progress, and every outcome goes out through the service's
 * state and refresh calls.
 */
package com.albeto.messenger.xmpp.transfer;

import android.util.Log;

import com.albeto.messenger.entities.Account;
import com.albeto.messenger.entities.Conversation;
import com.albeto.messenger.entities.Message;
import com.albeto.messenger.entities.MessageAttachment;
import com.albeto.messenger.entities.MessageStatus;
import com.albeto.messenger.services.QTMMessageService;
import com.albeto.messenger.xmpp.XmppConnection;
import com.albeto.messenger.xmpp.jid.AccountAddressException;
import com.albeto.messenger.xmpp.jid.Jid;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.bytestreams.socks5.Socks5Proxy;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Files go to the contact's online resource (XEP-0096 stream initiation) over SOCKS5 bytestreams
 * through the server's proxy (prosody proxy65, port "j_port" 7777), with in-band bytestreams as
 * the fallback. A received file is offered (515) and fetched when the user asks for it.
 */
public class FileTransfers {
    private static final String TAG = "FileTransfers";

    /** A running transfer, shown on the message while it lasts. */
    private static final class Running implements MessageAttachment {
        final FileTransfer transfer;

        Running(FileTransfer transfer) {
            this.transfer = transfer;
        }

        @Override
        public int getCode() {
            return STATUS_DOWNLOADING;
        }

        @Override
        public int getCount() {
            // Smack reports progress as a fraction from 0 to 1, so scaling and truncating gives a
            // whole percent: 0.427 shows as 42.
            return (int) (transfer.getProgress() * 100);
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void cancel() {
            // After a cancel, await sees the transfer done with a status other than complete, so
            // the send or download takes the failure path.
            transfer.cancel();
        }
    }

    /** An offered file: isReady() starts its download (false when the account is offline). */
    private final class Offer implements MessageAttachment {
        final Account account;
        final Message message;

        Offer(Account account, Message message) {
            this.account = account;
            this.message = message;
        }

        @Override
        public int getCode() {
            return STATUS_OFFER;
        }

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public boolean isReady() {
            // With no connection or while offline, the request stays in offers, so the offer can
            // be tried again later.
            XmppConnection xc = service.getXmppConnection(account);
            if (xc == null || !xc.isOnline()) {
                return false;
            }
            download(message, true);
            return true;
        }

        @Override
        public void cancel() {
            // Removing the request first means a download started later for this message finds
            // nothing and reports failure instead of accepting.
            FileTransferRequest request = offers.remove(message.uuid);
            message.setAttachment(new MessageStatus(STATUS_FAILED));
            if (request != null) {
                try {
                    // A failed reject is only logged, because the message is already marked
                    // failed.
                    request.reject();
                } catch (Exception e) {
                    Log.d(TAG, "reject: " + e);
                }
            }
            service.refreshState();
        }
    }

    private final QTMMessageService service;
    /**
     * Pending offers, keyed by the uuid of the local message that shows them. The map is
     * concurrent because the transfer listener adds entries while the UI path and the executor
     * remove them.
     */
    private final Map<String, FileTransferRequest> offers = new ConcurrentHashMap<>();

    public FileTransfers(QTMMessageService service) {
        this.service = service;
        // This Smack setting applies to the whole process: the device opens no SOCKS5 listener of
        // its own, so it never offers a direct socket as a stream host.
        Socks5Proxy.setLocalSocks5ProxyEnabled(false);
    }

    public void setUp(final Account account, XmppConnection xc) {
        // Each call adds one more listener to that connection. The captured account decides which
        // account an incoming offer is filed under.
        FileTransferManager.getInstanceFor(xc.connection).addFileTransferListener(new FileTransferListener() {
            @Override
            public void fileTransferRequest(FileTransferRequest request) {
                onOffer(account, request);
            }
        });
    }

    /** A file message of ours that has not gone out yet. */
    public boolean isOutgoing(Message message) {
        // Only status and path are checked, so a file message in any status other than received
        // qualifies.
        return message.getStatus() != Message.STATUS_RECEIVED && message.getFilePath() != null;
    }

    /** Sends the message's file to the contact's online resource; the message is sent when the peer has it all. */
    public void send(Account account, XmppConnection xc, Message message) throws Exception {
        File file = new File(message.getFilePath());
        Conversation conversation = message.getConversation();
        EntityFullJid peer = null;
        // The peer must be a full JID, because createOutgoingFileTransfer takes one. The first
        // choice is a conversation bound to a resource.
        if (conversation.targetJid != null && !conversation.targetJid.resource.isEmpty()) {
            peer = JidCreate.entityFullFrom(conversation.targetJid.toString());
        } else {
            // The second choice is the roster presence for the bare JID. asEntityFullJidIfPossible
            // yields null for a sender with no resource.
            Presence presence = Roster.getInstanceFor(xc.connection).getPresence(JidCreate.bareFrom(conversation.getJid().toBareJid().toString()));
            if (presence.isAvailable() && presence.getFrom() != null) {
                peer = presence.getFrom().asEntityFullJidIfPossible();
            } else {
                // The last choice is the counterpart of a received message that has a resource.
                // The loop does not stop early, so the last such message in the list wins.
                for (Message received : conversation.getMessages()) {
                    if (received.getStatus() == Message.STATUS_RECEIVED && received.getCounterpart() != null
                            && !received.getCounterpart().resource.isEmpty()) {
                        peer = JidCreate.entityFullFrom(received.getCounterpart().toString());
                    }
                }
            }
        }
        // No resource to reach and a missing file both take the send-failure path, which queues a
        // retry.
        if (peer == null || !file.exists()) {
            failed(message, false);
            return;
        }
        // The body holds the size as decimal text, so a 2048-byte file gives "2048". onOffer
        // builds its body from the offered size the same way.
        message.setBody(Long.toString(file.length()));
        OutgoingFileTransfer transfer = FileTransferManager.getInstanceFor(xc.connection).createOutgoingFileTransfer(peer);
        message.setAttachment(new Running(transfer));
        service.updateState(message, Message.STATUS_OFFERED);
        // The uuid travels as the transfer description, and onOffer on the receiving side stores
        // it as the remote id, which links both copies.
        transfer.sendFile(file, message.uuid);
        // This blocks the calling thread until the transfer ends, so send must not run on the main
        // thread.
        if (await(transfer)) {
            message.setAttachment(null);
            service.updateState(message, Message.STATUS_SEND_RECEIVED);
        } else {
            failed(message, false);
        }
    }

    private void onOffer(Account account, FileTransferRequest request) {
        Jid from;
        try {
            // A requestor that Jid.parse rejects is dropped with no message and no reply.
            from = Jid.parse(request.getRequestor().toString());
        } catch (AccountAddressException e) {
            return;
        }
        Conversation conversation = service.getOrCreateConversation(account, from, false);
        Message message = new Message(conversation, Long.toString(request.getFileSize()));
        // The sender's MIME type wins, and a guess from the file name is the fallback. Only image/
        // types become image messages.
        String mime = request.getMimeType() != null ? request.getMimeType() : QTMMessageService.mimeTypeOf(request.getFileName());
        message.setType(mime.startsWith("image/") ? Message.TYPE_IMAGE : Message.TYPE_FILE);
        message.setStatus(Message.STATUS_RECEIVED);
        message.setCounterpart(from);
        message.setRemoteMsgId(request.getDescription());
        message.markUnread();
        File dir = new File(service.getFilesDir(), "Files");
        dir.mkdirs();
        // getName keeps only the last path element of the offered name, and the millisecond prefix
        // keeps repeated names apart. For example, "../pics/a.jpg" becomes "<millis>_a.jpg" in
        // Files.
        message.setFilePath(new File(dir, System.currentTimeMillis() + "_" + new File(request.getFileName()).getName()).getAbsolutePath());
        message.setAttachment(new Offer(account, message));
        // The request is stored before the message is published, so the Offer can find it as soon
        // as the user sees the message.
        offers.put(message.uuid, request);
        conversation.add(message);
        service.databaseBackend.insertMessage(message);
        service.refreshState();
    }

    /** Fetches an offered file (in the background). */
    public void download(final Message message, boolean userInitiated) {
        // Removing the request claims the offer: a second call for the same message finds null and
        // is marked failed instead of accepting twice.
        final FileTransferRequest request = offers.remove(message.uuid);
        if (request == null) {
            message.setAttachment(new MessageStatus(MessageAttachment.STATUS_FAILED));
            service.refreshState();
            return;
        }
        service.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // accept and the polling run on the executor because await blocks until the
                    // transfer ends.
                    IncomingFileTransfer transfer = request.accept();
                    message.setAttachment(new Running(transfer));
                    service.refreshState();
                    transfer.receiveFile(new File(message.getFilePath()));
                    if (await(transfer)) {
                        message.setAttachment(null);
                        service.databaseBackend.updateMessage(message);
                        service.refreshState();
                        return;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "download: " + e);
                }
                // Reached on an exception or on any end status other than complete. Failed
                // downloads are marked but not queued for retry.
                failed(message, true);
            }
        });
    }

    private static boolean await(FileTransfer transfer) throws InterruptedException {
        // Polls every 200 ms. An interrupt surfaces as InterruptedException to the caller.
        while (!transfer.isDone()) {
            Thread.sleep(200);
        }
        // Cancelled, refused or failed transfers are done but not complete, so they report false.
        return transfer.getStatus() == FileTransfer.Status.complete;
    }

    private void failed(Message message, boolean download) {
        // A download keeps a FAILED status on the message, while a send drops its attachment
        // because the retry starts a new transfer.
        message.setAttachment(download ? new MessageStatus(MessageAttachment.STATUS_FAILED) : null);
        if (!download) {
            // The task is built with download=false, so its retry sends the message again.
            service.retryQueue.tasks.add(new RetryTask(service, message, false));
            service.updateState(message, Message.STATUS_SEND_FAILED);
        } else {
            service.refreshState();
        }
    }
}
