/*
 * Shows a preference screen built from the debug_settings XML resource.
 * StartSurvey.goToDebugSettings opens it.
 */
package com.pellelia.cfs.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.pellelia.cfs.R;

public class DebugSettings extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.debug_settings);
    }
}
