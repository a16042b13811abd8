/*
 * Base for the fields of a multi-field question. The constructor reads the shared JSON keys
 * (required, name, label), and getView builds the view once through the subclass's createView.
 * Subclasses supply the view, value, validity and error display. They call publishChange when the
 * value changes and reportActivity on input activity, and both are passed to the one FieldListner.
 * publishChange refreshes errors only for required fields that are now valid, then calls onChange.
 */
package com.pellelia.cfs.multiifieldquestion;

import android.content.Context;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Field {

    public static final String FIELD_TYPE_EMAIL = "email";
    public static final String FIELD_TYPE_TEXT = "text";
    public static final String FIELD_TYPE_NUMBER = "number";
    public static final String FIELD_TYPE_DATE = "date";
    public static final String FIELD_TYPE_PHONE = "phone";
    public static final String FIELD_TYPE_CHECKBOX = "checkbox";

    public static final String FIELD_TYPE = "type";
    protected static final String FIELD_LABEL = "label";
    private static final String FIELD_REQUIRED = "required";
    private static final String FIELD_NAME = "name";


    //layout view, created lazily by getView
    private View view;
    /**
     * Missing JSON keys leave these defaults: an empty name and label, and not required.
     */
    private String name="";
    protected JSONObject fieldObj;
    //User label string for field display
    private String label="";
    private boolean required=false;
    private Context context;
    private String language;
    private FieldListner fieldListner;

    public Field(Context context, JSONObject fieldObj, String language){
        this.context = context;
        this.fieldObj = fieldObj;
        try {
            if(fieldObj.has(FIELD_REQUIRED))
                this.required = fieldObj.getBoolean(FIELD_REQUIRED);
            if(fieldObj.has(FIELD_NAME))
                this.name = fieldObj.getString(FIELD_NAME);

            // "required" and "name" are read first, so they survive a missing "label". In that
            // case the label stays "".
            this.label= fieldObj.getString(FIELD_LABEL);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.language = language;
    }




    public View getView() throws JSONException {
        // The first call builds and caches the view, and later calls return that same View, so it
        // can have only one parent. If createView throws, view stays null and the next call tries
        // again.
        if(view == null)
            view = createView();

        return view;
    }

    protected abstract View createView() throws JSONException;

    public abstract Object getValue();

    public abstract void updateErrors();

    public abstract boolean isValid();

    public boolean isRequired() {
        return required;
    }

    public String getLabel() {
        return label;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Only one listener is kept, so a new one replaces the old.
     */
    public void setFieldChangeListner(FieldListner fieldListner){
        this.fieldListner = fieldListner;
    }

    protected void publishChange(){
        // With no listener set, nothing happens, not even the error refresh.
        if(fieldListner!= null) {
            // Errors are refreshed here only when a required field becomes valid, which clears
            // them. For a required text field with minLength 1, typing "a" clears its error.
            // Showing an error for an invalid field needs an explicit updateErrors call.
            if(this.isRequired() && this.isValid())
                updateErrors();
            fieldListner.onChange();
        }
    };

    /**
     * TextField calls this on every text change, separately from onChange, which follows after the
     * text settles.
     */
    protected void reportActivity(){
        if(fieldListner!= null) {
            fieldListner.onActivity();
        }
    };


    public String getName() {
        return name;
    }

    public interface FieldListner{
        void onChange();
        void onActivity();
    }

    public Context getContext() {
        return context;
    }
}
