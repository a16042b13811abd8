/*
 * Shows a yes/no question in the shared question frame and reports the choice to
 * SurveyFragmentActivity under this question's position. The arguments set by newInstance are read
 * in onCreate. onCreateView builds the view, starts the answer at -1 before any choice, and lets
 * the radio listener mark the question answered, reset its page timer and store 1 for yes or 0
 * otherwise.
 */
package com.pellelia.cfs.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pellelia.cfs.R;
import com.pellelia.cfs.Utility;
import com.pellelia.cfs.activities.SurveyFragmentActivity;

public class PolarFragment extends Fragment {
    private boolean isOptional;
    private String question;
    private boolean isChecked = false;
    RadioGroup radioGroup;
    int position;

    public static PolarFragment newInstance(String question, int position, boolean isOptional) {
        PolarFragment fragment = new PolarFragment();
        Bundle args = new Bundle();
        args.putBoolean("isOptional", isOptional);
        args.putInt("position", position);
        args.putString("question", question);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.isOptional = getArguments().getBoolean("isOptional");
            this.question = getArguments().getString("question");
            this.position = getArguments().getInt("position");
        }
    }

    public PolarFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.base_question_layout, container, false);
        ViewGroup queContainer = (ViewGroup) baseView.findViewById(R.id.container);
        View v = inflater.inflate(R.layout.polar_layout, queContainer, false);
        queContainer.addView(v);
        TextView textView = (TextView) baseView.findViewById(R.id.question);
        textView.setText(question);
        Utility.updateQuestionContainer(baseView, getActivity());

        // The cast assumes the host activity is a SurveyFragmentActivity; any other host throws
        // ClassCastException.
        final SurveyFragmentActivity activity = (SurveyFragmentActivity) getActivity();

        radioGroup = (RadioGroup) v.findViewById(R.id.polarRadio);

        // Each check change runs in a fixed order: set the answered flag, reset the page timer,
        // then store the answer value.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                isChecked = true;
                activity.setAnswered(position, true);
                activity.resetPageTimer(position);
                int ans = 0;
                // Only the yes button is matched; any other checked id keeps ans at 0.
                switch (checkedId) {
                    case R.id.radioYes:
                        ans = 1;
                        break;
                }
                activity.setAnswer(position, ans);
            }
        });
        // -1 marks the question as not yet chosen, kept apart from the 0 stored for a pick that is
        // not yes.
        activity.setAnswer(position, -1);
        return baseView;
    }
}
