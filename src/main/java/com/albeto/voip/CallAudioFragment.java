/*
 * Inflates the audio call layout and ties itself to the hosting CallActivity: on attach it stores
 * itself in the activity's audioFragment field, and each start calls back onAudioFragmentStarted.
 */
package com.albeto.voip;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albeto.messenger.R;

/**
 * Fragment giao diện cuộc gọi thoại.
 */
public final class CallAudioFragment extends Fragment {

    private CallActivity activity;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is any other Activity, so this fragment
        // can only be attached to CallActivity.
        this.activity = (CallActivity) activity;
        if (this.activity != null) {
            this.activity.audioFragment = this;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.audio, container, false);
    }

    @Override
    public final void onStart() {
        super.onStart();

        if (activity != null) {
            activity.onAudioFragmentStarted();
        }
    }
}
