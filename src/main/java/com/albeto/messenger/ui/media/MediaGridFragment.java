package com.albeto.messenger.ui.media;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.albeto.QtmHelper;
import com.albeto.messenger.R;
import com.albeto.messenger.services.QTMMessageService;

import java.util.ArrayList;

public class MediaGridFragment extends Fragment {


    /**
     * Service and list are static and shared by all instances. Each newInstance call overwrites
     * them. The activity belongs to this instance, so a destroyed activity is not kept.
     */
    Activity activity;

    private static ArrayList<FileMedia> mediaList;


    static QTMMessageService messageService;

    private GridView gridView;


    public static MediaGridFragment newInstance(Activity activity, QTMMessageService messageService, ArrayList<FileMedia> mediaList) {

        MediaGridFragment.messageService = messageService;
        MediaGridFragment fragment = new MediaGridFragment();
        fragment.activity = activity;
        Bundle args = new Bundle();
        args.putParcelableArrayList("param1", mediaList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The grid is found in the activity's layout rather than the inflated fragment view, so
        // the activity must host R.id.grid_menus.
        gridView = (GridView) getActivity().findViewById(R.id.grid_menus);
        if (getArguments() != null) {
            // a recreated activity brings this fragment back: the adapter works on the live one
            activity = getActivity();
            mediaList = getArguments().getParcelableArrayList("param1");
            gridView.setAdapter(new MediaAdapter(activity, messageService, mediaList));
        }
        // Temp files are cleared both when the grid is set up and on detach, so none linger from
        // an earlier viewing.
        QtmHelper.clearTempFile();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_grid_image, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        QtmHelper.clearTempFile();
    }
}
