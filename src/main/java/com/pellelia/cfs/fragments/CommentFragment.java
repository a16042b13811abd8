/*
 * Shows one free-text survey question and keeps the hosting SurveyFragmentActivity's answer and
 * answered flag for this question's position in step with what is typed. The factory packs the
 * question settings into the argument bundle, and onCreate reads them back. onCreateView builds
 * the view and attaches a text watcher that reports on every edit. updateAnswer reads the text
 * view and the activity, so it only works once onCreateView has set both.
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

import org.json.JSONObject;

public class CommentFragment extends Fragment {

    int position;
    SurveyFragmentActivity activity;
    private String question;
    private boolean isOptional;
    int minLength;
    String hint;
    int maxLength;
    TextView editText;
    JSONObject ans;

    /**
     * Keeps the settings in the argument bundle rather than in fields, so a fragment that the
     * system recreates through the empty constructor still gets them back in onCreate.
     */
    public static CommentFragment newInstance(String question, int position, boolean isOptional, int minLength, int maxLength, String hint) {
        CommentFragment fragment = new CommentFragment();
        Bundle args = new Bundle();
        args.putBoolean("isOptional", isOptional);
        args.putInt("position", position);
        args.putString("question", question);
        args.putInt("minLength", minLength);
        args.putInt("maxLength", maxLength);
        args.putString("hint", hint);
        fragment.setArguments(args);
        return fragment;
    }

    public CommentFragment() {
        // Required empty public constructor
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
        ans = new JSONObject();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.base_question_layout, container, false);
        ViewGroup questionContainer = (ViewGroup) baseView.findViewById(R.id.container);
        View v = inflater.inflate(R.layout.comment_layout, questionContainer, false);
        questionContainer.addView(v);
        activity = (SurveyFragmentActivity)getActivity();
        editText =(TextView)v.findViewById(R.id.comment);
        // Caps the field at maxLength characters; longer pasted text is cut to fit.
        editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        TextView textView = (TextView) baseView.findViewById(R.id.question);
        textView.setText(question);
        Utility.updateQuestionContainer(baseView,getActivity());

        // Android calls these three methods in this order for every edit, so the answered flag is
        // cleared before the change and set again afterwards from the new length; with minLength
        // 5, typing the fifth character clears the flag, stores the text and then sets the flag
        // true.
        TextWatcher textWatcher  =new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                activity.setAnswered(position, false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateAnswer();
                activity.resetSurveyTimer();
            }

            @Override
            public void afterTextChanged(Editable s) {
                activity.setAnswered(position, s.toString().length() >= minLength);

            }
        } ;
        editText.addTextChangedListener(textWatcher);
        editText.setHint(hint);
        // Publishes an answer once for whatever text the field already holds when the view is
        // built, before any edit happens.
        updateAnswer();
        return baseView;
    }

    /**
     * Text shorter than minLength is stored as an empty string, so the activity never holds a
     * comment below the minimum; with minLength 0 every text, even an empty one, is stored as
     * typed.
     */
    private void updateAnswer(){
        String ans = editText.getText().toString() ;
        if (ans.length() >= minLength){
            activity.setAnswer(position, ans);
        }else {
            activity.setAnswer(position, "");
        }
    }
}
