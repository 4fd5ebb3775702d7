/*
 * Static helpers for the VoIP code. They classify the active network, list the core's calls and
 * the account's callable contacts, and cut the user and domain parts out of SIP address strings
 * with plain index searches; escapes and quoted text are not parsed.
 */
package com.albeto.voip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.albeto.messenger.entities.Account;
import com.albeto.messenger.entities.Contact;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SIP address and network helpers. */
public final class AddressUtils {
    private AddressUtils() {
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // A network that exists but is not connected counts as none, so callers get null in both
        // cases.
        return info != null && info.isConnected() ? info : null;
    }

    /** True on Wi-Fi, ethernet or a mobile link of 3G or better. */
    public static boolean isHighBandwidthConnection(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null) {
            return false;
        }
        // Any connected non-cellular type, such as Wi-Fi or ethernet, passes without a speed
        // check.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return true;
            // GPRS, EDGE, CDMA, 1xRTT and unknown mobile types end up here.
            default:
                return false;
        }
    }

    public static boolean isOnWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static List<LinphoneCall> getCalls(LinphoneCore core) {
        // A null core gives an empty list. Otherwise the result is a fixed-size view of the core's
        // array, so callers cannot add to it or remove from it.
        return core == null ? new ArrayList<LinphoneCall>() : Arrays.asList(core.getCalls());
    }

    /** "\"Bob\" <sip:bob@host:5061;transport=tls>" and "sip:bob@host" give "bob". */
    public static String getUsername(String sipUri) {
        String s = sipUri;
        // Only the first '<' counts, and everything before it, such as a quoted display name, is
        // cut.
        int lt = s.indexOf('<');
        if (lt >= 0) {
            s = s.substring(lt + 1);
        }
        if (s.startsWith("sips:")) {
            s = s.substring(5);
        } else if (s.startsWith("sip:")) {
            s = s.substring(4);
        }
        // With no '@', whatever follows the scheme is returned, so "sip:bob" gives "bob" and a
        // bare "bob" stays as it is.
        int at = s.indexOf('@');
        return at >= 0 ? s.substring(0, at) : s;
    }

    /** The name part of an address or user name: the text before '@' with no sip: scheme. */
    public static String getDisplayName(String address) {
        return getUsername(address);
    }

    /** The domain of an address ("sip:bob@host:5061" gives "host"); a bare name is returned as it is. */
    public static String getDomain(String address) {
        String s = address;
        int at = s.indexOf('@');
        // Without '@', the input comes back whole with its scheme, so "sip:host" stays "sip:host".
        if (at < 0) {
            return s;
        }
        s = s.substring(at + 1);
        int end = s.length();
        // The domain ends at the earliest ':', ';' or '>' after the '@'. For example,
        // "<sip:bob@host;transport=tls>" leaves "host;transport=tls>", which is cut at ';' to give
        // "host".
        for (char c : new char[]{':', ';', '>'}) {
            int i = s.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return s.substring(0, end);
    }

    /** The contacts the account can call: in its roster and not hidden. */
    public static List<Contact> getCallees(Account account) {
        List<Contact> callees = new ArrayList<Contact>();
        // A null account gives an empty list, never null.
        if (account != null) {
            for (Contact contact : account.roster.getContacts()) {
                if (contact.isInRoster() && !contact.isHidden()) {
                    callees.add(contact);
                }
            }
        }
        return callees;
    }
}
