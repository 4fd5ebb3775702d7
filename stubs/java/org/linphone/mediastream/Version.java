/* Stand-in for Linphone's mediastreamer Java class org.linphone.mediastream.Version, which no
 * registry serves. The stand-in engine has no camera or video stream. */
package org.linphone.mediastream;

public class Version {
    public static boolean isVideoCapable() {
        return false;
    }
}
