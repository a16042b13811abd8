/*
 * A TextField for phone numbers that can follow an optional "format" mask, where each non-digit
 * character is a separator and each digit marks a place for a typed digit. With a mask, the length
 * is capped at the mask's length. A key listener then appends the next separator for hardware
 * keys, and SeparatorWatcher inserts any missing separators after each edit. A click moves the
 * cursor to the end and long-click is disabled, so edits happen at the end of the text.
 */
package com.pellelia.cfs.multiifieldquestion;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.pellelia.cfs.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneField extends TextField {
    private static final String FIELD_PHONE_FORMAT = "format";

    private String format;

    public PhoneField(Context context, JSONObject fieldObj, String language) {
        super(context, fieldObj, language);

        try {
            if(fieldObj.has(FIELD_PHONE_FORMAT)) {
                this.format = fieldObj.getString(FIELD_PHONE_FORMAT);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected TextInputLayout createView() throws JSONException {
        TextInputLayout inputLayout = super.createView();
        final EditText phone = (EditText) inputLayout.findViewById(R.id.input);

        phone.setLongClickable(false);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        phone.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The next place to fill in the mask is the current text length.
                int pos = phone.getText().toString().length();

                // For any key other than delete, if the mask has a separator at the next place, it
                // is appended before the key is handled. With "(999) 999-9999" and an empty box,
                // pressing a digit first appends "(".
                if(keyCode != KeyEvent.KEYCODE_DEL){
                    if(format != null && pos < format.length()){
                        if(!Character.isDigit(format.charAt(pos))) {
                            phone.append(""+ format.charAt(pos));
                        }
                    }
                }

                // Returning false lets the key go on to the EditText, so the digit itself is still
                // entered.
                return false;
            }
        });
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = phone.getText().toString().length();
                phone.setSelection(pos, pos);
            }
        });

        if(format != null){
            // Separators count toward the limit, so "(999) 999-9999" allows 14 characters.
            phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(format.length())});
            phone.addTextChangedListener(new SeparatorWatcher(format));
        }

        return inputLayout;
    }

    /**
     * Puts the mask's separators in before the digits that follow them. Unlike a key listener it
     * also sees text from on-screen keyboards, and it fills a run of separators, such as ") " in
     * "(999) 999-9999".
     */
    public static class SeparatorWatcher implements TextWatcher {
        private final String format;

        public SeparatorWatcher(String format) {
            this.format = format;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The loop re-reads s.length() after each insert. With "999-9999" and text "1234", the
            // check at i=3 finds '-' against '4' and inserts it, giving "123-4". With "(999)
            // 999-9999", typing "5" into an empty box gives "(5".
            for (int i = 0; i < s.length() && i < format.length(); i++) {
                if (!Character.isDigit(format.charAt(i)) && s.charAt(i) != format.charAt(i)) {
                    s.insert(i, "" + format.charAt(i));
                }
            }
        }
    }

}
