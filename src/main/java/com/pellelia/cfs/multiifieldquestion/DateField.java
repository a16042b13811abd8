/*
 * A date field that takes its value from a picker dialog instead of the keyboard. createView
 * reuses TextField's layout, makes the box non-editable and non-focusable, and opens a
 * DatePickerFragment on touch release or on focus. The dialog opens on defaultDate, which comes
 * from the "default" JSON key in yyyy-MM-dd form or else a fixed fallback. The dialog's listener
 * stores the chosen Calendar in selectedDate, writes it into the box and publishes the change.
 * getValue and isValid read selectedDate, not the text TextField tracks.
 */
package com.pellelia.cfs.multiifieldquestion;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.pellelia.cfs.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DateField extends TextField {
    /**
     * Each field keeps its own formatter. It both parses the "default" key and formats the stored
     * value, for example "2001-03-15".
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private static final String FIELD_DEFAULT_DATE = "default";

    FragmentManager fm;

    Calendar defaultDate = null;
    Calendar selectedDate = null;

    public DateField(Context context, JSONObject fieldObj, String language, FragmentManager fm) {
        super(context, fieldObj, language);

        this.fm = fm;

        defaultDate = Calendar.getInstance();
        // Calendar months are zero-based, so the fallback is 1 February 1990, at the current time
        // of day.
        defaultDate.set(1990, 1, 1);
        try {
            // If the key is missing, is not a string, or does not parse, the fallback date is kept
            // and the error is only printed.
            if (fieldObj.has(FIELD_DEFAULT_DATE))
                defaultDate.setTime(dateFormat.parse(fieldObj.getString(FIELD_DEFAULT_DATE)));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean isValid() {
        if(selectedDate != null)
            return true;

        return false;
    }

    @Override
    public TextInputLayout createView() throws JSONException {
        TextInputLayout inputLayout = super.createView();
        final EditText editText = (EditText) inputLayout.findViewById(R.id.input);
        // With no key listener, typing does nothing; the text changes only through the picker.
        editText.setKeyListener(null);
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the release of a touch opens the dialog, so one tap opens one dialog.
                // Returning true consumes the event.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    showDatePickerDialog(v);
                    return true;
                }
                return false;
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    showDatePickerDialog(v);
                }
            }
        });
        editText.setFocusable(false);

        return inputLayout;
    }

    private void showDatePickerDialog(View v) {
        final EditText editText = (EditText)v;
        // Each opening makes a new dialog fragment that receives the same defaultDate object and a
        // listener bound to this EditText.
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.setDefaultDate(defaultDate);
        newFragment.setDateChangeListner(new DateChangeListner() {
            @Override
            public void onChange(Calendar newDate) {
                selectedDate = newDate;
                // The box shows the same string that getValue returns. setText also fires
                // TextField's watcher, which updates typedText and publishes a change of its own.
                editText.setText(dateFormat.format(selectedDate.getTime()));
                publishChange();
            }
        });
        newFragment.show(fm, "datePicker");
    }

    @Override
    public String getValue() {

        if(selectedDate!= null){
            return dateFormat.format(selectedDate.getTime());
        }

        // Returns "" until a date has been picked, even though the dialog starts on defaultDate.
        return "";
    }

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        private DateChangeListner dateChangeListner;

        /**
         * Must be set before the dialog is first created. It is kept in the saved state, so a
         * dialog that the system rebuilds opens on the same date.
         */
        private Calendar defaultDate = null;

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The date is saved under the same "default" key, as a Serializable Calendar.
            outState.putSerializable(FIELD_DEFAULT_DATE, defaultDate);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                // The date is restored before it is read below. If it is null here, reading YEAR
                // throws.
                defaultDate = (Calendar) savedInstanceState.getSerializable(FIELD_DEFAULT_DATE);
            }
            // Use the field's default date as the initial date in the picker
            final int year = defaultDate.get(Calendar.YEAR);
            final int month = defaultDate.get(Calendar.MONTH);
            final int day = defaultDate.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void setDefaultDate(Calendar defaultDate) {
            this.defaultDate = defaultDate;
        }

        public void setDateChangeListner(DateChangeListner dateChangeListner) {
            this.dateChangeListner = dateChangeListner;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Do something with the date chosen by the user
            Calendar cal = Calendar.getInstance();
            // The picker's month is zero-based like Calendar's, so it is passed through unchanged.
            // The time of day stays at the current time.
            cal.set(year, month, day);
            // The listener is not part of the saved state, so after the system rebuilds the dialog
            // it is null and the picked date is dropped.
            if(dateChangeListner != null)
                dateChangeListner.onChange(cal);
        }



    }

    public interface DateChangeListner {
        public void onChange(Calendar newDate);
    }
}
