/*
 * Supplies the first guide page as a fragment that only inflates its fixed layout.
 */
package com.lanvolia.heart.fragment.guide;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvolia.heart.activefit.R;

public class GuideOneFragment extends Fragment{
    /**
     * The entry argument is not read, and each call returns a new fragment with no arguments set.
     */
    public static GuideOneFragment newInstance(String entry) {
       return new GuideOneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_viewpage01,container,false);
    }

}
