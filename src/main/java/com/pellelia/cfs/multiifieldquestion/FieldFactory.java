/*
 * Maps a field's JSON "type" to a Field subclass. "text", unknown types and objects without "type"
 * all fall through to a plain TextField. Only DateField receives the FragmentManager, which it
 * needs to show its picker dialog.
 */
package com.pellelia.cfs.multiifieldquestion;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FieldFactory {


    public static Field createFieldFromJson(Context context, JSONObject fieldObject, String language, FragmentManager fm){

        try {
            // A missing "type" throws here; the error is printed and a TextField is returned.
            String fieldType = fieldObject.getString(Field.FIELD_TYPE);
            // The switch compares strings exactly, so "Email" is not "email" and gives a
            // TextField.
            switch (fieldType){
                case Field.FIELD_TYPE_EMAIL:
                    return new EmailField(context, fieldObject, language);
                case Field.FIELD_TYPE_NUMBER:
                    return new NumberField(context, fieldObject, language);
                case Field.FIELD_TYPE_DATE:
                    return new DateField(context, fieldObject, language, fm);
                case Field.FIELD_TYPE_PHONE:
                    return new PhoneField(context, fieldObject, language);
                case Field.FIELD_TYPE_CHECKBOX:
                    return new CheckboxField(context, fieldObject, language);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Default
        return new TextField(context, fieldObject, language);
    }
}
