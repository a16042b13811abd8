/*
 * Collects a customer's name, phone and email as one survey page, plus age, date of birth and
 * company when their hints are given, and reports them to the activity as one JSON object. Every
 * text change and every date pick ends in updateDetails, which rebuilds the whole object from the
 * current fields. The date comes only from the nested DatePickerFragment, which writes
 * date_of_birth and the dob text back into this fragment. The page is marked answered as soon as
 * the view is built, so no field has to be filled in.
 */
package com.pellelia.cfs.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.pellelia.cfs.R;
import com.pellelia.cfs.Utility;
import com.pellelia.cfs.activities.SurveyFragmentActivity;
import com.pellelia.cfs.multiifieldquestion.PhoneField;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInfoFragment extends Fragment {
    private static final String TEXT = "TEXT";
    private static final String POSITION = "position";

    private String text;
    private int position;
    private SurveyFragmentActivity activity;
    private EditText email;
    private EditText name;
    private EditText age;
    private EditText phone;
    TextView dob;
    TextView company;
    String language;
    TextWatcher textWatcher;
    ViewGroup container;
    String phoneFormat;
    private String ageHint;
    private String dobHint;
    private String companyHint;
    /**
     * Written only by the date picker, as dd-MM-yyyy, and stays null until a date is picked; the
     * answer takes the date from here, not from the dob text.
     */
    String date_of_birth;
    HashMap<String ,String> hints;
    private Calendar c;

    public static CustomerInfoFragment newInstance(String text, int position, String language,
                                                   String ageHint, String dobHint, String companyHint,
                                                   String phoneFormat) {
        CustomerInfoFragment fragment = new CustomerInfoFragment();
        Bundle args = new Bundle();
        args.putInt(POSITION, position);
        args.putString(TEXT, text);
        args.putString("language", language);
        args.putString("phone_format", phoneFormat);
        args.putString("dob_hint", dobHint);
        args.putString("age_hint", ageHint);
        args.putString("company_hint", companyHint);
        fragment.setArguments(args);
        return fragment;
    }

    public CustomerInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            text = getArguments().getString(TEXT);
            position = getArguments().getInt(POSITION);
            language = getArguments().getString("language");
            phoneFormat = getArguments().getString("phone_format");
            dobHint = getArguments().getString("dob_hint");
            ageHint = getArguments().getString("age_hint");
            companyHint = getArguments().getString("company_hint");
            // The picker opens on this date, 1 January 1990 (Calendar months count from 0).
            // onDateSet writes to a separate Calendar, so every later opening starts here again.
            c = Calendar.getInstance();
            c.set(1990,0,1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.base_question_layout, container, false);
        ViewGroup questionContainer = (ViewGroup) baseView.findViewById(R.id.container);
        View v = inflater.inflate(R.layout.customer_info_layout, questionContainer, false);
        questionContainer.addView(v);
        TextView textView = (TextView) baseView.findViewById(R.id.question);
        textView.setText(R.string.customer_instruction);

        email = (EditText) v.findViewById(R.id.your_email);
        name = (EditText) v.findViewById(R.id.your_name);
        age = (EditText) v.findViewById(R.id.your_age);
        phone = (EditText) v.findViewById(R.id.your_phone);
        dob = (EditText) v.findViewById(R.id.dob);
        company = (TextView) v.findViewById(R.id.company);


        // Only a non-null hint makes the age, date-of-birth or company field visible, and
        // updateDetails uses the same tests to decide whether their values go into the answer.
        if(dobHint!= null){
            dob.setVisibility(View.VISIBLE);
        }
        if(ageHint != null){
            age.setVisibility(View.VISIBLE);
        }
        if(companyHint!= null){
            company.setVisibility(View.VISIBLE);
        }

        // With no key listener the keyboard cannot edit the date, so it can only be set through
        // the picker.
        dob.setKeyListener(null);
        dob.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = true;
                // Opens the picker on finger lift and consumes that event; other touch actions
                // return false so the view's own handling, such as taking focus, still runs.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    showDatePickerDialog(v);
                } else {
                    consumed = false;
                }
                return consumed;
            }
        });
        // Also opens the picker when the field gains focus without a touch, for example through
        // keyboard navigation.
        dob.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    showDatePickerDialog(v);
                }
            }
        });


        Utility.updateQuestionContainer(baseView,getActivity());

        setFields();

        activity = (SurveyFragmentActivity) getActivity();


        // Marks the page answered before any input, so an empty form still counts as answered.
        activity.setAnswered(position, true);
        // One watcher is shared by name, phone, email, age and company. dob is left out because
        // its text only changes in onDateSet, which calls updateDetails itself.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                activity.setAnswered(position, true);
                activity.resetSurveyTimer();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateDetails();
            }
        };
        name.addTextChangedListener(textWatcher);
        phone.addTextChangedListener(textWatcher);
        email.addTextChangedListener(textWatcher);
        age.addTextChangedListener(textWatcher);
        company.addTextChangedListener(textWatcher);
        if(phoneFormat!= null) {
            // Limits the phone text to the length of the format, so with a format of "999-9999" at
            // most 8 characters fit, separators included.
            phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(phoneFormat.length())});
            phone.addTextChangedListener(new PhoneField.SeparatorWatcher(phoneFormat));
        }
        // Inserts the format's separators ahead of the key being typed. With format "999-9999" and
        // text "999", position 3 of the format is '-', which is not a digit, so "-" is appended
        // and the next digit lands after it. Delete keys are skipped so that separators can be
        // erased. Returning false lets the key itself still be handled.
        phone.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int length = phone.getText().toString().length();
                if (keyCode != KeyEvent.KEYCODE_DEL && phoneFormat!= null && length < phoneFormat.length()) {
                    if (!Character.isDigit(phoneFormat.charAt(length))) {
                        phone.append("" + phoneFormat.charAt(length));
                    }
                }
                return false;
            }
        });
        // Keeps the cursor at the end, since the key listener works from the text length and
        // assumes typing always happens there.
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int length = phone.getText().toString().length();
                phone.setSelection(length, length);
            }
        });
        updateDetails();
        return baseView;
    }

    private void setFields(){

        if(ageHint != null) {
            age.setHint(ageHint);
        }
        if(dobHint!=null){
            dob.setHint(dobHint);
        }

        if(companyHint!= null){
            company.setHint(companyHint);
        }

        if(phoneFormat != null){
            // Adds the expected format to the phone hint as an example, e.g. the hint text
            // followed by " (eg: 999-9999)".
            phone.setHint(getResources().getString(R.string.phone_hint)+ " (eg: "+ phoneFormat+")");
        } else {
            phone.setHint(R.string.phone_hint);
        }
        name.setHint(R.string.name_hint);
        email.setHint(R.string.email_hint);
    }

    public void showDatePickerDialog(View v) {
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setFragment(this);
        newFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * Must be given its owner through setFragment before it is shown, because onCreateDialog reads
     * the owner's calendar and onDateSet writes back to the owner. The owner is also kept as the
     * target fragment, so a dialog that the system rebuilds finds it again.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        CustomerInfoFragment fragment;

        public void setFragment(CustomerInfoFragment fragment){
            this.fragment = fragment;
            setTargetFragment(fragment, 0);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            fragment = (CustomerInfoFragment) getTargetFragment();
            int year = fragment.c.get(Calendar.YEAR);
            int month = fragment.c.get(Calendar.MONTH);
            int day =  fragment.c.get(Calendar.DAY_OF_MONTH);
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            SimpleDateFormat format1 = new SimpleDateFormat("dd-MM-yyyy");
            Calendar cal = Calendar.getInstance();
            // DatePicker months count from 0 like Calendar's, so they pass through unchanged; 5
            // March 1992 arrives as month 2 and is formatted "05-03-1992".
            cal.set(year, monthOfYear, dayOfMonth);
            fragment.date_of_birth = format1.format(cal.getTime());
            fragment.dob.setText(fragment.date_of_birth);
            fragment.updateDetails();
        }
    }

    private void updateDetails(){

        try {
            // Hidden fields are passed as null instead of their text. The date comes from
            // date_of_birth, so the dob hint text is never sent as a value.
            activity.setAnswer(position, getJSON(
                    name.getText().toString(),
                    dobHint == null ? null: date_of_birth,
                    phone.getText().toString(),
                    email.getText().toString(),
                    ageHint == null ? null: age.getText().toString(),
                    companyHint != null ? company.getText().toString():null
            ));
        } catch (JSONException e) {
            // On a JSON failure the activity gets an empty object rather than keeping the previous
            // answer.
            activity.setAnswer(position, new JSONObject());
        }

    }

    /**
     * Every key is new in the fresh object, so each accumulate stores its value directly instead
     * of collecting several values into an array.
     */
    private JSONObject getJSON(String name, String dob, String phone, String email, String age, String company) throws JSONException {
        // create a new JSONObject object
        JSONObject customerDetails = new JSONObject();
        customerDetails.accumulate("name", name);
        customerDetails.accumulate("phone", phone);
        customerDetails.accumulate("email", email);
        customerDetails.accumulate("dob", dob);
        customerDetails.accumulate("age", age);
        customerDetails.accumulate("company", company);
        return customerDetails;
    }


}
