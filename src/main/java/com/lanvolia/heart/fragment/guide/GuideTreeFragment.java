/*
 * Intro page whose one action, the start button, opens LoginAct and finishes the hosting activity.
 */
package com.lanvolia.heart.fragment.guide;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvolia.heart.activefit.R;
import com.lanvolia.heart.activity.common.LoginAct;

/**
 * Last intro page. GuideAct hides the page dots here; its start button opens the log-in and closes
 * the intro.
 */
public class GuideTreeFragment extends Fragment {

    /**
     * The entry argument is ignored, so every call returns a fresh page with no arguments.
     */
    public static GuideTreeFragment newInstance(String entry) {
        return new GuideTreeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_viewpage03, container, false);
        view.findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is null once the fragment is detached. A click then does nothing.
                if (getActivity() != null) {
                    startActivity(new Intent(getActivity(), LoginAct.class));
                    getActivity().finish();
                }
            }
        });
        return view;
    }
}
