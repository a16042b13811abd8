/*
 * Shows a single-choice question with at most three options in one RadioGroup and reports the
 * chosen option's number, 1 to 3, to SurveyFragmentActivity under this question's position.
 * onCreate restores the question and option list from newInstance's arguments. onCreateView labels
 * the buttons, stores -1 until a pick is made, and attaches a listener that marks the question
 * answered, resets its page timer and stores the number from getOptionNumber.
 */
package com.pellelia.cfs.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pellelia.cfs.R;
import com.pellelia.cfs.Utility;
import com.pellelia.cfs.activities.SurveyFragmentActivity;

import java.util.ArrayList;

public class SingleSentenceFragment extends Fragment {
    private boolean isOptional;
    private String question;
    private boolean isRated = false;
    private boolean isChecked = false;
    ArrayList<String> options;
    RadioGroup rg1;
    RadioButton[] radioButtons;
    int position;

    /**
     * onCreateView calls options.size(), so the list passed here must not be null.
     */
    public static SingleSentenceFragment newInstance(String question, ArrayList<String> options, int position, boolean isOptional) {
        SingleSentenceFragment fragment = new SingleSentenceFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("options", options);
        args.putInt("position", position);
        args.putBoolean("isOptional", isOptional);
        args.putString("question", question);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.isOptional = getArguments().getBoolean("isOptional");
            this.options = getArguments().getStringArrayList("options");
            this.question = getArguments().getString("question");
            this.position = getArguments().getInt("position");
        }
    }

    public SingleSentenceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.base_question_layout, container, false);
        ViewGroup queContainer = (ViewGroup) baseView.findViewById(R.id.container);
        View v = inflater.inflate(R.layout.single_sentence_layout, queContainer, false);
        queContainer.addView(v);
        TextView textView = (TextView) baseView.findViewById(R.id.question);
        textView.setText(question);
        Utility.updateQuestionContainer(baseView, getActivity());

        final SurveyFragmentActivity activity = (SurveyFragmentActivity) getActivity();

        radioButtons = new RadioButton[3];

        radioButtons[0] = (RadioButton) v.findViewById(R.id.option1);
        radioButtons[1] = (RadioButton) v.findViewById(R.id.option2);
        radioButtons[2] = (RadioButton) v.findViewById(R.id.option3);

        // Only the first three options are shown; with two options, the third button keeps its
        // layout visibility.
        int numOptions = Math.min(options.size(), 3);

        for (int i = 0; i < numOptions; i++) {
            radioButtons[i].setVisibility(View.VISIBLE);
            radioButtons[i].setText(options.get(i));
        }

        rg1 = (RadioGroup) v.findViewById(R.id.radio);
        // Starts with no button checked, matching the -1 answer stored below.
        rg1.clearCheck();


        listener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A cleared group reports -1, which is ignored so it cannot replace a real answer.
                if (checkedId != -1) {
                    activity.setAnswered(position, true);
                    activity.resetPageTimer(position);
                    activity.setAnswer(position, getOptionNumber(checkedId));
                }
            }
        };
        rg1.setOnCheckedChangeListener(listener);

        // -1 stands for no pick yet; a pick stores 1, 2 or 3.
        activity.setAnswer(position, -1);
        return baseView;
    }

    RadioGroup.OnCheckedChangeListener listener;


    // retrieves option number of checked button
    private int getOptionNumber(int id) {
        // Any id other than the three option ids yields 0; option2 yields 2.
        int option = 0;
        switch (id) {
            case R.id.option1:
                option = 1;
                break;
            case R.id.option2:
                option = 2;
                break;
            case R.id.option3:
                option = 3;
                break;

        }
        return option;
    }

}
