/* Stand-in for the legacy Linphone Java API (org.linphone.core), which no registry serves: a plain
 * SIP-engine model with no network and no audio. Only the members the app calls. */
package org.linphone.core;

public class LinphoneCallParams {
    private boolean videoEnabled;
    private boolean lowBandwidth;
    private int audioBandwidth;

    LinphoneCallParams copy() {
        LinphoneCallParams params = new LinphoneCallParams();
        params.videoEnabled = videoEnabled;
        params.lowBandwidth = lowBandwidth;
        params.audioBandwidth = audioBandwidth;
        return params;
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public void enableLowBandwidth(boolean enable) {
        lowBandwidth = enable;
    }

    public boolean isLowBandwidthEnabled() {
        return lowBandwidth;
    }

    /** Limit in kbit/s; 0 means no limit. */
    public void setAudioBandwidth(int value) {
        audioBandwidth = value;
    }

    public int getAudioBandwidth() {
        return audioBandwidth;
    }
}
