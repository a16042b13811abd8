/*
 * Shows one free-text survey question inside the shared question layout and reports the typed text
 * to the hosting SurveyFragmentActivity by its position. newInstance packs the question, position,
 * flags, length bounds and hint into the arguments, and onCreate reads them back into fields.
 * onCreateView builds the views and attaches a text watcher. On each edit the watcher first marks
 * the position unanswered, then stores the text (or "" when shorter than minLength) and resets the
 * survey timer, and finally marks the position answered once the length reaches minLength.
 * onCreateView casts getActivity() to SurveyFragmentActivity, so the fragment needs that host.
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

public class TextInputFragment extends Fragment {

    TextView editText;
    String hint;
    private SurveyFragmentActivity activity;
    int position;
    private boolean isOptional;
    private String question;
    private int minLength;
    private int maxLength;

    public TextInputFragment() {
    }

    /**
     * The bundle keys must match the ones onCreate reads. Values go through arguments rather than
     * fields so the fragment can be rebuilt from them.
     */
    public static TextInputFragment newInstance(String question, int position, boolean isOptional, int minLength, int maxLength, String hint) {
        TextInputFragment f = new TextInputFragment();

        Bundle args = new Bundle();
        args.putBoolean("isOptional", isOptional);
        args.putInt("position", position);
        args.putString("question", question);
        args.putInt("minLength", minLength);
        args.putInt("maxLength", maxLength);
        args.putString("hint", hint);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isOptional = getArguments().getBoolean("isOptional");
            question = getArguments().getString("question");
            position = getArguments().getInt("position");
            minLength = getArguments().getInt("minLength");
            maxLength = getArguments().getInt("maxLength");
            hint = getArguments().getString("hint");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.base_question_layout, container, false);
        final ViewGroup questionContainer = (ViewGroup) baseView.findViewById(R.id.container);

        View v = inflater.inflate(R.layout.text_layout, questionContainer, false);
        questionContainer.addView(v);

        //set question text in baseView
        TextView textView = (TextView) baseView.findViewById(R.id.question);
        textView.setText(question);

        activity = (SurveyFragmentActivity) getActivity();
        Utility.updateQuestionContainer(baseView, getActivity());


        editText = (TextView) v.findViewById((R.id.input));
        // Typing stops at maxLength characters. With a maxLength of 0 no text can be entered at
        // all.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // This runs before the change is applied, so the position is unanswered while the
                // edit is in progress. afterTextChanged then decides the final state.
                activity.setAnswered(position, false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateAnswer();
                activity.resetSurveyTimer();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With minLength 3, typing "ab" leaves the position unanswered, and typing one
                // more letter to make "abc" marks it answered.
                activity.setAnswered(position, s.toString().length() >= minLength);
            }
        };
        editText.addTextChangedListener(textWatcher);
        //do not set any answers unless user types some text
        activity.setAnswer(position,"");
        editText.setHint(hint);
        return baseView;
    }

    private void updateAnswer() {
        String ans = editText.getText().toString();

        // The text is stored untrimmed. With minLength 5, "hello" is stored, while "hell" replaces
        // any earlier answer with "".
        if (ans.length() >= minLength) {
            activity.setAnswer(position,ans);
        }
        else{
            activity.setAnswer(position,"");
        }
    }

}
