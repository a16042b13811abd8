/*
 * A TextField with an email keyboard, valid only when the trimmed value matches Android's
 * Patterns.EMAIL_ADDRESS. getError tells an empty entry apart from a malformed one.
 */
package com.pellelia.cfs.multiifieldquestion;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;

import com.pellelia.cfs.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailField extends TextField {
    public EmailField(Context context, JSONObject fieldObj, String language) {
        super(context, fieldObj, language);
    }


    @Override
    public TextInputLayout createView() throws JSONException {
        TextInputLayout inputLayout = super.createView();
        EditText editText = (EditText) inputLayout.findViewById(R.id.input);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        return inputLayout;
    }

    @Override
    public boolean isValid() {
        if(Patterns.EMAIL_ADDRESS.matcher(getValue()).matches())
            return true;

        return false;
    }

    @Override
    public String getError() {
        if(isValid())
            return null;

        String email = getValue();
        // An empty entry gives "Please fill this", while "abc" gives "Invalid email address"
        // instead of TextField's "Invalid <label>".
        if(email.length() == 0)
            return "Please fill this";

        return "Invalid email address";

    }
}
