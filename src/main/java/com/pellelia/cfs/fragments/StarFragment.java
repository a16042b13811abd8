/*
 * Shows a star-rating question in the shared question frame and reports the rating, doubled to an
 * integer, to SurveyFragmentActivity under this question's position. newInstance and onCreate
 * carry the question, position and half-star switch through the arguments. onCreateView sets the
 * bar's step, stores 0 as the initial answer and attaches a listener that updates the answered
 * flag, the page timer and the answer on each rating change.
 */
package com.pellelia.cfs.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pellelia.cfs.R;
import com.pellelia.cfs.Utility;
import com.pellelia.cfs.activities.SurveyFragmentActivity;

public class StarFragment extends Fragment {

    private boolean isOptional;
    private String question;
    private RatingBar ratingBar;
    /**
     * When true, onCreateView sets a step of 1 so only whole stars can be picked; otherwise the
     * bar keeps its layout step size.
     */
    private boolean disableHalfStars = false;
    private int position;


    public static StarFragment newInstance(String question, boolean disableHalfStars, int position, boolean isOptional) {
        StarFragment fragment = new StarFragment();
        Bundle args = new Bundle();
        args.putBoolean("isOptional", isOptional);
        args.putInt("position", position);
        args.putBoolean("disableHalfStars", disableHalfStars);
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
            this.disableHalfStars = getArguments().getBoolean("disableHalfStars");
        }
    }

    public StarFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.base_question_layout, container, false);
        ViewGroup queContainer = (ViewGroup) baseView.findViewById(R.id.container);
        View v = inflater.inflate(R.layout.star_layout, queContainer, false);
        queContainer.addView(v);
        TextView textView = (TextView) baseView.findViewById(R.id.question);
        textView.setText(question);
        Utility.updateQuestionContainer(baseView, getActivity());

        ratingBar = (RatingBar) v.findViewById(R.id.starRatingBar);
        final SurveyFragmentActivity activity = (SurveyFragmentActivity) getActivity();
        if (disableHalfStars) {
            ratingBar.setStepSize(1);
        }

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // A rating of 0 stores 0 and leaves the question unanswered.
                activity.setAnswered(position, rating > 0);
                activity.resetPageTimer(position);
                // Doubling keeps half stars as integers, so 3.5 stars stores 7 and 4 stars stores
                // 8; the cast drops any fraction left by finer steps.
                int ans = (int) (2 * rating);
                activity.setAnswer(position, ans);
            }
        });
        // 0 is both the starting answer and the value of an empty bar.
        activity.setAnswer(position, 0);
        return baseView;
    }
}
