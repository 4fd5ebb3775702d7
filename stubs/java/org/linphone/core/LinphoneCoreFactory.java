/* Stand-in for the legacy Linphone Java API (org.linphone.core), which no registry serves: a plain
 * SIP-engine model with no network and no audio. Only the members the app calls. */
package org.linphone.core;

public class LinphoneCoreFactory {
    private static LinphoneCoreFactory instance;

    public static synchronized LinphoneCoreFactory instance() {
        if (instance == null) {
            instance = new LinphoneCoreFactory();
        }
        return instance;
    }

    /** A core whose accounts are kept in the file userConfig; factoryConfig, userdata and context are not used. */
    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfig, String factoryConfig,
                                           Object userdata, Object context) throws LinphoneCoreException {
        return new LinphoneCore(listener, new LpConfig(userConfig));
    }

    public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
        LinphoneAddress parsed = LinphoneAddress.parse(address);
        if (parsed == null) {
            throw new LinphoneCoreException("Cannot create LinphoneAddress from [" + address + "]");
        }
        return parsed;
    }

    public LpConfig createLpConfig(String file) {
        return new LpConfig(file);
    }

    public LinphoneAuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new LinphoneAuthInfo(username, userid, passwd, ha1, realm, domain);
    }
}
