/*
 * Builds a form page from a JSON array of field descriptions. onCreate turns each description into
 * a Field through FieldFactory, and onCreateView adds their views in the same order and listens to
 * their changes. The page counts as answered when every required field is valid. The answer is an
 * array holding each field's value in order. The fields list is created in the constructor and
 * filled in onCreate, so the view shows only the fields that onCreate managed to build.
 */
package com.pellelia.cfs.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellelia.cfs.R;
import com.pellelia.cfs.Utility;
import com.pellelia.cfs.activities.SurveyFragmentActivity;
import com.pellelia.cfs.multiifieldquestion.Field;
import com.pellelia.cfs.multiifieldquestion.FieldFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiFieldFragment extends Fragment implements QuestionPageInterface {
    ArrayList<Field> fields;
    JSONArray fildObjects;
    String language;
    private int position;
    private String question;
    private SurveyFragmentActivity activity;
    ViewGroup container;

    public MultiFieldFragment() {
        fields = new ArrayList< Field >();
    }


    public static MultiFieldFragment newInstance(String question, int position, String language, JSONArray fields) {
        MultiFieldFragment fragment = new MultiFieldFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("question", question);
        args.putString("language", language);
        args.putString("question", question);
        // The field descriptions travel as a JSON string because a Bundle has no slot for a
        // JSONArray; onCreate parses the string back.
        args.putString("fields", fields.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            question = getArguments().getString("question");
            position = getArguments().getInt("position");
            language = getArguments().getString("language");
            try {
                fildObjects = new JSONArray(getArguments().getString("fields"));
                for (int i = 0; i < fildObjects.length(); i++) {
                    JSONObject fieldObj = fildObjects.getJSONObject(i);
                    Field field = FieldFactory.createFieldFromJson(getActivity(), fieldObj, language, getFragmentManager());
                    fields.add(field);
                }

            } catch (JSONException e) {
                // If a description fails to parse, the fields built before it stay in the list and
                // the remaining descriptions are dropped.
                fildObjects = new JSONArray();
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = (SurveyFragmentActivity) getActivity();
        View baseView = inflater.inflate(R.layout.base_question_layout, container, false);
        ViewGroup questionContainer = (ViewGroup) baseView.findViewById(R.id.container);
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.multifield_form_layout, questionContainer, false);
        questionContainer.addView(v);
        for (int i = 0; i < fields.size(); i++) {
            // If any step for a field throws a JSONException, the rest of that field's setup is
            // skipped and the loop moves on to the next field.
            try {
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams((int)getContext().getResources().getDimension(R.dimen.contact_info_width), LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, (int)getContext().getResources().getDimension(R.dimen.multi_field_margin_bottom));
                fields.get(i).getView().setLayoutParams(layoutParams);
                v.addView(fields.get(i).getView());
                fields.get(i).setFieldChangeListner(new Field.FieldListner() {
                    @Override
                    public void onChange() {
                        // Any change in one field recomputes validity and the data of the whole
                        // form, not just of the changed field.
                        activity.setAnswered(position, isFormValid());
                        activity.setAnswer(position, getFormData());
                    }

                    @Override
                    public void onActivity() {
                        activity.resetSurveyTimer();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        TextView instruction = (TextView) baseView.findViewById(R.id.question);
        instruction.setText(question);
        Utility.updateQuestionContainer(baseView,getActivity());
        // Publishes the starting state before any field changes, so the activity holds an answer
        // from the moment the page is built.
        activity.setAnswered(position, isFormValid());
        activity.setAnswer(position, getFormData());
        return baseView;
    }

    private boolean isFormValid() {
        boolean valid = true;
        for (int i = 0; i < fields.size(); i++) {
            // Optional fields never make the form invalid, and an empty field list counts as
            // valid. With two fields where the first is required and invalid, the loop stops at
            // that first field and returns false.
            if (fields.get(i).isRequired() && !fields.get(i).isValid()) {
                valid = false;
                break;
            }
        }
        return valid;
    }

    @Override
    public void showErrors() {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).isRequired()) {
                fields.get(i).updateErrors();
            }
        }
    }

    private JSONArray getFormData() {
        JSONArray formResponse = new JSONArray();
        for (int i = 0; i < fields.size(); i++) {
            // Adds one entry per field, optional ones included, so positions in the array match
            // the order of the field descriptions.
            formResponse.put(fields.get(i).getValue());
        }

        return formResponse;
    }
}
