/*
 * Holds one shared quality mode and writes it into call parameters: mode 2 turns video off and
 * caps audio bandwidth at 40, and any other mode enables video and sets audio bandwidth to 0.
 */
package com.albeto.voip;

import org.linphone.core.LinphoneCallParams;

/**
 * Áp dụng cấu hình chất lượng cho tham số cuộc gọi.
 */
public final class CallQualityConfig {
    private static CallQualityConfig instance;
    /**
     * Starts at 0, which takes the video branch in applyParams.
     */
    private int mode = 0;

    private CallQualityConfig() {
    }

    public static final synchronized CallQualityConfig getInstance() {
        if (instance == null) {
            instance = new CallQualityConfig();
        }
        return instance;
    }

    public final void applyParams(LinphoneCallParams params) {
        if (params != null) {
            boolean isAudioOnly = mode == 2;
            if (isAudioOnly) {
                params.setVideoEnabled(false);
                params.setAudioBandwidth(40);
            } else {
                params.setVideoEnabled(true);
                params.setAudioBandwidth(0);
            }
        }
    }
}
