/*
 * A TextField that only switches the keyboard to numbers. Length limits, validity and error
 * messages are TextField's.
 */
package com.pellelia.cfs.multiifieldquestion;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.widget.EditText;

import com.pellelia.cfs.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NumberField extends TextField {
    public NumberField(Context context, JSONObject fieldObj, String language) {
        super(context, fieldObj, language);
    }

    @Override
    public TextInputLayout createView() throws JSONException {
        TextInputLayout inputLayout = super.createView();
        EditText editText = (EditText) inputLayout.findViewById(R.id.input);
        // The number class without signed or decimal flags allows only unsigned integers, with no
        // minus sign or decimal point.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        return inputLayout;
    }
}
