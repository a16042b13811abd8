/*
 * The default free-text field and the base for the email, number, phone and date fields. The
 * constructor reads optional length, all-caps and no-space rules from the JSON. createView
 * inflates a TextInputLayout with a length filter, an optional caps filter and a watcher. The
 * watcher reports activity on every change. After each change it copies the text into typedText,
 * strips spaces when required, and publishes the change. getValue returns typedText trimmed,
 * isValid and getError compare its length with minLength, and updateErrors shows or clears that
 * error on the cached view.
 */
package com.pellelia.cfs.multiifieldquestion;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.pellelia.cfs.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TextField extends Field {

    private static final String FIELD_MAX_LENGTH = "max_length";
    private static final String FIELD_MIN_LENGTH = "min_length";
    private static final String FIELD_REQUIRE_CAPS = "all_caps";
    private static final String FIELD_PREVENT_SPACE = "prevent_space";

    /**
     * By default an empty entry is invalid (minimum 1) and at most 50 characters can be entered.
     */
    private int maxLength = 50;
    private int minLength = 1;
    private String typedText = "";
    private boolean allCaps = false;
    private boolean preventSpace = false;

    public TextField(Context context, JSONObject fieldObj, String language) {
        super(context, fieldObj, language);
        try {
            if(fieldObj.has(FIELD_MAX_LENGTH))
                this.maxLength = fieldObj.getInt(FIELD_MAX_LENGTH);

            if(fieldObj.has(FIELD_MIN_LENGTH))
                this.minLength = fieldObj.getInt(FIELD_MIN_LENGTH);

            if(fieldObj.has(FIELD_REQUIRE_CAPS))
                this.allCaps = fieldObj.getBoolean(FIELD_REQUIRE_CAPS);

            if(fieldObj.has(FIELD_PREVENT_SPACE))
                this.preventSpace = fieldObj.getBoolean(FIELD_PREVENT_SPACE);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isValid() {

        // The value is trimmed, so "  " with minLength 1 is invalid.
        if(getValue().length() >= minLength)
            return true;
        return  false;
    }

    @Override
    protected TextInputLayout createView() throws JSONException {

        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextInputLayout inputLayout = (TextInputLayout) vi.inflate(R.layout.multifield_text_input_layout, null);
        final EditText editText = (EditText) inputLayout.findViewById(R.id.input);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                reportActivity();
            }

            @Override
            public void afterTextChanged(Editable s) {

                typedText = editText.getText().toString();

                if(preventSpace){
                    // Only spaces are removed, not tabs. setText fires this watcher again with the
                    // spaceless text, so "a b" becomes "ab" with the cursor at the end, and the
                    // change is published twice.
                    String result = typedText.replaceAll(" ", "");
                    if(!result.equals(typedText)){
                        editText.setText(result);
                        editText.setSelection(result.length());
                    }
                }

                publishChange();
            }
        };
        editText.addTextChangedListener(textWatcher);

        List<InputFilter> filters = new ArrayList<InputFilter>();
        filters.add(new InputFilter.LengthFilter(maxLength));
        if(allCaps)
            filters.add(new InputFilter.AllCaps());

        // setFilters replaces any filters the layout set on the EditText.
        editText.setFilters(filters.toArray(new InputFilter[filters.size()]));


        // The label is read with getString here, so a missing "label" makes createView and getView
        // throw, unlike the constructor, which catches that case.
        inputLayout.setHint(fieldObj.getString(FIELD_LABEL));

        return inputLayout;
    }

    public String getValue() {
        return typedText.trim();
    }

    public void updateErrors() {
        try {
            // getView builds the view if it does not exist yet.
            TextInputLayout inputLayout = (TextInputLayout) getView();
            if(getError() != null) {
                inputLayout.setErrorEnabled(true);
                inputLayout.setError(getError());
            }else{
                // In this branch getError is null, so the error text is cleared as well.
                inputLayout.setErrorEnabled(false);
                inputLayout.setError(getError());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected String getError() {
        if(isValid())
            return null;

        String text = getValue();

        // With minLength 3, "" gives "Please fill this" and "ab" gives "Invalid " followed by the
        // label.
        if(text.length() == 0)
            return "Please fill this";

        return "Invalid "+getLabel();
    }
}
