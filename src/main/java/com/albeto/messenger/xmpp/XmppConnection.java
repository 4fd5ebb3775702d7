/*
 * Builds and owns the Smack TCP connection for one account. The constructor only configures the
 * connection and its reconnection behaviour; connecting and logging in happen elsewhere. isOnline
 * reports whether the connection is usable, disconnect ends it, and rooms and features hang on to
 * per-connection state.
 */
package com.albeto.messenger.xmpp;

import com.albeto.messenger.entities.Account;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.MultiUserChat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The XMPP connection of one account (Smack over TCP): host = the account's host name or its
 * domain, port = the account's port, STARTTLS when the server offers it (certificates are checked
 * against the JVM's trust store), automatic reconnection after a drop.
 */
public class XmppConnection {
    public static final String RESOURCE = "mobile";
    public static final int RECONNECT_DELAY_SECONDS = 5;

    /** What the server offers. */
    public class Features {
        /**
         * Asks service discovery whether the account's own address supports PubSub publishing; any
         * failure, offline included, counts as unsupported.
         */
        public boolean supportsAvatars() {
            try {
                return ServiceDiscoveryManager.getInstanceFor(connection)
                        .accountSupportsFeatures("http://jabber.org/protocol/pubsub#publish");
            } catch (Exception e) {
                return false;
            }
        }
    }

    public final Account account;
    public final XMPPTCPConnection connection;
    /**
     * An inner class, so each Features instance queries this XmppConnection's connection.
     */
    public final Features features = new Features();
    /** Joined or joining group chats by bare room address. */
    public final Map<String, MultiUserChat> rooms = new ConcurrentHashMap<>();

    /**
     * Throws when building the configuration fails, e.g. for a domain Smack cannot parse; no
     * network traffic happens here.
     */
    public XmppConnection(Account account) throws Exception {
        this.account = account;
        String host = account.getHostname();
        if (host == null || host.isEmpty()) {
            host = account.getJid().domain;
        }
        // SecurityMode.ifpossible uses TLS only when the server offers it; the login uses the
        // address's local part as the user name and the fixed resource "mobile".
        XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(account.getJid().domain)
                .setHost(host)
                .setPort(account.getPort())
                .setUsernameAndPassword(account.getJid().localPart, account.getPassword())
                .setResource(RESOURCE)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
                .setSendPresence(true)
                .setConnectTimeout(15000)
                .build();
        connection = new XMPPTCPConnection(config);
        // Stream management lets a resumed session keep unacknowledged stanzas.
        connection.setUseStreamManagement(true);
        ReconnectionManager reconnection = ReconnectionManager.getInstanceFor(connection);
        // Fixed delay: each reconnect attempt waits 5 seconds, without growing backoff.
        reconnection.setFixedDelay(RECONNECT_DELAY_SECONDS);
        reconnection.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
        reconnection.enableAutomaticReconnection();
    }

    /**
     * Connected alone is not enough; stanzas that need a logged-in session require authentication
     * too.
     */
    public boolean isOnline() {
        return connection.isConnected() && connection.isAuthenticated();
    }

    public void disconnect() {
        // Reconnection is switched off first, so the manager does not bring this connection back
        // after a deliberate disconnect.
        ReconnectionManager.getInstanceFor(connection).disableAutomaticReconnection();
        connection.disconnect();
    }
}
