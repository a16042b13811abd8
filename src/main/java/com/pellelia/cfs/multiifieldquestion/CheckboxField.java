/*
 * A yes/no form field shown as a CheckBox labelled with the field's JSON "label". Its state lives
 * in selected: the optional "selected" key sets it, createView pushes it into the box, and the
 * box's listener updates it and calls publishChange so the field's listener is told. isValid
 * always returns true and updateErrors does nothing, so a checkbox never shows an error.
 */
package com.pellelia.cfs.multiifieldquestion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pellelia.cfs.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckboxField extends Field {

    private static final String FIELD_CHECKBOX_SELECTED = "selected";

    private boolean selected = false;


    public CheckboxField(Context context, JSONObject fieldObj, String language) {
        super(context, fieldObj, language);

        try {
            // "selected" sets the starting state of the box, which getValue returns until the box
            // is toggled.
            if(fieldObj.has(FIELD_CHECKBOX_SELECTED))
                this.selected = fieldObj.getBoolean(FIELD_CHECKBOX_SELECTED);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isValid() {
        // Either state counts as valid, so a required checkbox passes even when it is unchecked.
        return true;
    }

    @Override
    protected View createView() throws JSONException {

        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; whoever takes it from getView adds it to a container.
        CheckBox checkBox = (CheckBox) vi.inflate(R.layout.checkbox_input_layout, null);
        checkBox.setText(getLabel());
        checkBox.setChecked(selected);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The state is updated before publishChange so that listeners reading getValue see
                // the new value.
                CheckboxField.this.selected = isChecked;
                publishChange();
            }
        });




        return checkBox;
    }

    @Override
    public Object getValue() {
        // Returns the state boxed as a Boolean.
        return selected;
    }

    @Override
    public void updateErrors() {

    }
}
