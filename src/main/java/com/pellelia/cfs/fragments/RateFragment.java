/*
 * Shows a seek-bar rating question in the shared question frame and reports the bar's progress to
 * SurveyFragmentActivity under this question's position. onCreate restores the arguments from
 * newInstance. onCreateView resets the bar to 0, stores 0 as the initial answer and attaches a
 * listener that copies every progress change into the label and the stored answer. The question
 * counts as answered only after a drag ends above zero.
 */
package com.pellelia.cfs.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pellelia.cfs.R;
import com.pellelia.cfs.Utility;
import com.pellelia.cfs.activities.SurveyFragmentActivity;

public class RateFragment extends Fragment {
    private boolean isOptional;
    private String question;
    private SeekBar seekBar;
    private TextView rateText;
    private int rating;
    private int position;

    public static RateFragment newInstance(String question, int position, boolean isOptional) {
        RateFragment fragment = new RateFragment();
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

    public RateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.base_question_layout, container, false);
        ViewGroup queContainer = (ViewGroup) baseView.findViewById(R.id.container);
        View v = inflater.inflate(R.layout.rate_layout, queContainer, false);
        queContainer.addView(v);
        TextView textView = (TextView) baseView.findViewById(R.id.question);
        textView.setText(question);
        Utility.updateQuestionContainer(baseView, getActivity());

        final SurveyFragmentActivity activity = (SurveyFragmentActivity) getActivity();

        seekBar = (SeekBar) v.findViewById(R.id.rateSeekBar);
        rateText = (TextView) v.findViewById(R.id.textView_rate);
        // Progress is reset before the listener is attached, so this call stores no answer.
        seekBar.setProgress(0);
        rating = 0;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Runs for user drags and programmatic changes alike, so the stored answer follows
                // the bar; the label shows the raw number, so progress 7 shows "7".
                rating = progress;
                rateText.setText(""+rating);
                activity.setAnswer(position, rating);
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
                // A drag in progress clears the answered flag until onStopTrackingTouch decides it
                // again.
                activity.setAnswered(position, false);
                activity.resetPageTimer(position);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // A final progress of 0 leaves the question unanswered even though 0 is stored as
                // the answer.
                activity.setAnswered(position, progress > 0);
                activity.resetPageTimer(position);
            }
        });
        activity.setAnswer(position, 0);
        return baseView;
    }
}
