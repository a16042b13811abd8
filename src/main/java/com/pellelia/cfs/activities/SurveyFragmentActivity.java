/*
 * Declares the callbacks a survey host activity offers its question fragments: answers and
 * answered state, page and inactivity timer resets, and a button toggle.
 */
package com.pellelia.cfs.activities;

import android.support.v4.app.FragmentActivity;

public abstract class SurveyFragmentActivity extends FragmentActivity {

    public abstract void setAnswered(int position, boolean status);

    public abstract void setAnswer(int position, Object answer);

    public abstract void resetPageTimer(int position);

    public abstract void resetSurveyTimer();
    
    public abstract void setButton(boolean status);
}
