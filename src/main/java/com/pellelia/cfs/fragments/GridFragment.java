/*
 * Shows a grid question in which each row is answered by choosing one of up to five columns.
 * onCreateView fills the fixed rows of grid_layout with the row labels and each row's radio
 * buttons with the column labels, and it collects the row groups in radioGroups.
 * areAllQuestionsAnswered and updateAnswer then read those groups. The answer is a JSON array with
 * one entry per shown row, in row order, holding the chosen column number from 1 to 5, or -1 for a
 * row with no choice.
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

import org.json.JSONArray;
import org.json.JSONException;

public class GridFragment extends Fragment {

    private ArrayList<String> rows;
    private ArrayList<String> columns;
    ArrayList<RadioGroup> radioGroups;

    int position;
    private boolean isOptional;
    private String question;
    RadioGroup.OnCheckedChangeListener[] radioListners ;

    SurveyFragmentActivity activity;

    public GridFragment() {
    }

    public static GridFragment newInstance(String question, ArrayList<String> rows, ArrayList<String> columns, int position, boolean isOptional) {
        GridFragment fragment = new GridFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("rows", rows);
        args.putStringArrayList("columns", columns);
        args.putInt("position", position);
        args.putBoolean("isOptional", isOptional);
        args.putString("question" , question);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isOptional = getArguments().getBoolean("isOptional");
            rows = getArguments().getStringArrayList("rows");
            columns = getArguments().getStringArrayList("columns");
            question = getArguments().getString("question");
            position = getArguments().getInt("position");
            radioGroups = new ArrayList<RadioGroup>();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        View baseView = inflater.inflate(R.layout.base_question_layout, container, false);
        ViewGroup questionContainer = (ViewGroup) baseView.findViewById(R.id.container);
        View v = inflater.inflate(R.layout.grid_layout, questionContainer, false);
        questionContainer.addView(v);
        activity = (SurveyFragmentActivity)getActivity();

        TextView textView = (TextView) baseView.findViewById(R.id.question);
        textView.setText(question);
        Utility.updateQuestionContainer(baseView,getActivity());

        ViewGroup table = (ViewGroup)v.findViewById(R.id.grid_table);
        // A new view brings new rows, so the groups of an earlier view are dropped.
        radioGroups.clear();
        // Shows only as many rows as both the layout and the labels allow; a table of 10 rows with
        // 4 labels fills the first 4 and leaves the rest as the layout made them.
        for (int i=0, rowsCount = table.getChildCount(), count = Math.min(rowsCount, rows.size()); i < count ; i++) {

            View row =table.getChildAt(i);
            row.setVisibility(View.VISIBLE);
            TextView rowHeading = (TextView)row.findViewById(R.id.row_heading);
            rowHeading.setText(rows.get(i));
            RadioGroup options = (RadioGroup)row.findViewById(R.id.options);
            // radioGroups was just cleared, so index i is always the next free slot and the list
            // order matches the row order.
            radioGroups.add(i,options);

            // The same limit applies to columns; with 5 buttons and 3 labels, buttons 4 and 5 are
            // left untouched.
            for (int j=0,  optionCount = options.getChildCount(), c = Math.min(optionCount, columns.size()); j < c; j++) {
                RadioButton option = (RadioButton)options.getChildAt(j);
                option.setText(columns.get(j));
                option.setVisibility(View.VISIBLE);
            }
            // Clears any check before the listener is attached, so this reset does not report an
            // answer change.
            options.clearCheck();
            options.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Any change in any row rechecks every row, so the page counts as answered
                        // only once each shown row has a choice.
                        activity.setAnswered(position , areAllQuestionsAnswered());
                        activity.resetPageTimer(position);
                        updateAnswer();
                }
            });

        }
        // Publishes the starting answer, one -1 per shown row, e.g. [-1,-1,-1] for three rows.
        updateAnswer();
        return baseView;
    }

    private boolean areAllQuestionsAnswered(){
        boolean allAnswered = true;
        for (int i = 0; i < radioGroups.size(); i++) {
            // RadioGroup reports -1 when no button is checked. An empty radioGroups list leaves
            // the result true.
            if(radioGroups.get(i).getCheckedRadioButtonId() == -1){
                allAnswered = false;
                break;
            }
        }
        return allAnswered;
    }

    private void updateAnswer(){
        JSONArray answers = new JSONArray();
        for (int i = 0; i < radioGroups.size(); i++) {
            try {
                // Each value is put at its row's index, so the array matches radioGroups entry for
                // entry.
                answers.put(i ,getOptionNumber(radioGroups.get(i).getCheckedRadioButtonId()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        activity.setAnswer(position, answers);
    }

    /**
     * Maps the five grid button ids to their 1-based column number; any other id, including the -1
     * of an unchecked group, gives -1.
     */
    private int getOptionNumber(int id){
        int optionNumber;
        switch (id){
            case R.id.grid_option1:
                optionNumber = 1;
                break;
            case R.id.grid_option2:
                optionNumber = 2;
                break;
            case R.id.grid_option3:
                optionNumber = 3;
                break;
            case R.id.grid_option4:
                optionNumber = 4;
                break;
            case R.id.grid_option5:
                optionNumber = 5;
                break;
            default:
                optionNumber = -1;
                break;
        }
        return optionNumber;
    }


}
