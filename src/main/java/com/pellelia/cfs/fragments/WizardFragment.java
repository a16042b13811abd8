/*
 * Builds one page of a first-run wizard. The "index" argument picks both a drawable named wizard_N
 * and the layout to inflate. Pages with index below 5 use the normal page layout. Index 5 or above
 * uses the last-page layout and also records "firstTime" as false in the default shared
 * preferences.
 */
package com.pellelia.cfs.fragments;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pellelia.cfs.R;

public class WizardFragment extends Fragment{
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getArguments() is used without a null check, so the fragment must be given an arguments
        // bundle. A missing "index" key means the first page.
        int index = this.getArguments().getInt("index", 0);

        Resources res = getResources();
        // The index is zero-based and the drawable names are one-based: index 0 loads "wizard_1"
        // and index 5 loads "wizard_6".
        String drawableName = "wizard_"+(index+1);
        int resID = res.getIdentifier(drawableName , "drawable", getActivity().getPackageName());
        Drawable drawable = res.getDrawable(resID );
        ViewGroup rootView;
        if(index < 5) {
            rootView = (ViewGroup) inflater.inflate(
                    R.layout.wizard_fragment, container, false);
        }else{
            //update firstTime info in shared pref
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // commit writes at once, so the flag is stored as soon as the last page's view is
            // built, not when the user leaves it.
            prefs.edit().putBoolean("firstTime", false).commit();
            // last page
            rootView = (ViewGroup) inflater.inflate(
                    R.layout.wizard_last_fragment, container, false);
        }

        ((ImageView)rootView.findViewById(R.id.wizard_text)).setImageDrawable(drawable);
        return rootView;
    }
}
