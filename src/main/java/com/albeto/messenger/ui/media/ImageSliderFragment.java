package com.albeto.messenger.ui.media;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albeto.messenger.R;
import com.albeto.messenger.reader.image.process.ExtendedViewPager;
import com.albeto.messenger.services.QTMMessageService;

import java.util.ArrayList;

public class ImageSliderFragment extends Fragment {

    /**
     * Service, list and position are static, so every instance of this fragment shares them and
     * the last newInstance call wins. The activity and pager belong to this instance, so a
     * destroyed activity is not kept.
     */
    Activity activity;
    private static int position = 0;

    private static ArrayList<FileMedia> mediaList;
    private ExtendedViewPager viewPager;

    static QTMMessageService messageService;


    /**
     * Only the list and start position travel in the arguments Bundle. The activity is kept in
     * this instance and the service in a static field instead.
     */
    public static ImageSliderFragment newInstance(Activity activity, QTMMessageService messageService, ArrayList<FileMedia> mediaList,
                                                  int position) {

        ImageSliderFragment.messageService = messageService;
        ImageSliderFragment fragment = new ImageSliderFragment();
        fragment.activity = activity;
        Bundle args = new Bundle();
        args.putParcelableArrayList("param1", mediaList);
        args.putInt("param2", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The pager is looked up in the hosting activity's layout, not this fragment's view, so
        // that layout must contain R.id.viewPager.
        viewPager = (ExtendedViewPager) getActivity().findViewById(R.id.viewPager);

        if (getArguments() != null) {
            // a recreated activity brings this fragment back: the adapter works on the live one
            activity = getActivity();
            mediaList = getArguments().getParcelableArrayList("param1");
            position = getArguments().getInt("param2");
            MediaSliderAdapter adapter = new MediaSliderAdapter(activity, messageService, mediaList);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(position);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.layout_images_slider, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
