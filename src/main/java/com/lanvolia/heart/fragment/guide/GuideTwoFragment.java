/*
 * Supplies the second guide page as a fragment that only inflates its fixed layout.
 */
package com.lanvolia.heart.fragment.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvolia.heart.activefit.R;

public class GuideTwoFragment extends Fragment{

    /**
     * Ignores entry and returns a new, argument-free instance typed as the base Fragment.
     */
    public static Fragment newInstance(String entry) {
        return  new GuideTwoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_viewpage02,container,false);
        return view;
    }
}
