/*
 * Shows a numeric-entry survey question inside the shared question frame and reports the typed
 * text to the hosting SurveyFragmentActivity under this question's position. newInstance packs the
 * settings into the arguments Bundle, onCreate reads them back, and onCreateView builds the view
 * and attaches a TextWatcher. Each edit clears the answered flag, rewrites the stored answer
 * through updateAnswer and restarts the survey timer, then marks the question answered once the
 * text reaches minLength.
 */
package com.pellelia.cfs.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellelia.cfs.R;
import com.pellelia.cfs.Utility;
import com.pellelia.cfs.activities.SurveyFragmentActivity;

public class NumberInputFragment extends Fragment {
    private boolean isOptional;
    private String question;
    int position;
    TextView editText;
    private int minLength;
    private int maxLength;
    String hint;
    SurveyFragmentActivity activity;
    String theme;

    /**
     * Each setting is stored under a string key that onCreate must read with the same name; a
     * fragment built without this factory keeps default field values.
     */
    public static NumberInputFragment newInstance(String question, int position, boolean isOptional, int minLength, int maxLength, String hint) {
        NumberInputFragment fragment = new NumberInputFragment();
        Bundle args = new Bundle();
        args.putBoolean("isOptional", isOptional);
        args.putInt("minLength", minLength);
        args.putInt("maxLength", maxLength);
        args.putString("hint", hint);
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
            this.minLength = getArguments().getInt("minLength");
            this.maxLength = getArguments().getInt("maxLength");
            this.hint = getArguments().getString("hint");
        }
    }

    public NumberInputFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.base_question_layout, container, false);
        ViewGroup queContainer = (ViewGroup) baseView.findViewById(R.id.container);
        View v = inflater.inflate(R.layout.number_layout, queContainer, false);
        queContainer.addView(v);
        TextView textView = (TextView) baseView.findViewById(R.id.question);
        textView.setText(question);
        Utility.updateQuestionContainer(baseView, getActivity());

        activity = (SurveyFragmentActivity) getActivity();

        editText = (TextView) v.findViewById(R.id.input);

        // LengthFilter stops input beyond maxLength characters, so only the minLength bound has to
        // be checked in code.
        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(maxLength)
        });

        TextWatcher listener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Clears the answered flag before every change; afterTextChanged sets it again
                // from the new length.
                activity.setAnswered(position, false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateAnswer();
                // Restarts the survey-wide timer, not the per-page timer that the other question
                // types in this package reset.
                activity.resetSurveyTimer();
            }

            @Override
            public void afterTextChanged(Editable s) {
                activity.setAnswered(position, s.toString().length() >= minLength);
            }
        };

        editText.addTextChangedListener(listener);
        editText.setHint(hint);

        // Seeds the activity with the current text; this relies on activity and editText having
        // been assigned above.
        updateAnswer();
        return baseView;
    }

    /**
     * Stores the text only when it has at least minLength characters, else an empty string; with
     * minLength 4, "123" stores "" and "1234" stores "1234".
     */
    private void updateAnswer() {
        String ans = editText.getText().toString();
        if (ans.length() >= minLength) {
            activity.setAnswer(position, ans);
        } else {
            activity.setAnswer(position, "");
        }
    }

}
