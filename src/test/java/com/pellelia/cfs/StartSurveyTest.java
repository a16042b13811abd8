package com.pellelia.cfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.pellelia.cfs.activities.StartSurvey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartSurveyTest {

    @Test
    public void newDeviceStartsWithTheWizard() {
        StartSurvey activity = Robolectric.buildActivity(StartSurvey.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wizard).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.debug).getVisibility());
        assertEquals("Load survey", ((TextView) activity.findViewById(R.id.start)).getText().toString());
        System.out.println(android.os.Environment.getExternalStorageDirectory());
    }
}
