/*
 * Date picker dialog fragment whose start date comes from initialJD when it is nonzero, otherwise
 * from initialYear, initialMonth and initialDay, otherwise from today. The chosen date is
 * forwarded to listener, which must be set before the user picks one.
 */
package com.norvelin.skysafari;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	
	public int initialYear;
	public int initialMonth;
	public int initialDay;
	public double initialJD;
    DatePickerDialog.OnDateSetListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// A Julian date takes priority; it is converted in the adjusted time zone and overwrites
    	// any year, month and day already set.
    	if (initialJD != 0) {
    		DateTime	dt = AstroLib.AAJDToDateTime(initialJD, Utility.getAdjustedTimeZone());
    		initialYear = (int)dt.year;
    		initialMonth = (int)dt.month;
    		initialDay = (int)dt.day;
    	} else {
    		// All three at zero means none were given; Calendar.MONTH is zero-based, as
    		// DatePickerDialog expects.
    		if ((initialYear == 0) && (initialMonth == 0) && (initialDay==0)) {
    			final Calendar c = Calendar.getInstance();
 	            initialYear = c.get(Calendar.YEAR);
	            initialMonth = c.get(Calendar.MONTH);
	            initialDay = c.get(Calendar.DAY_OF_MONTH);
    		}
    	}

        // Create a new instance of DatePickerDialog and return it
        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, initialYear, initialMonth, initialDay);

        Runnable runnable = new Runnable() {
        	@Override
        	public void run() {
        		Utility.colorizeDialog(dialog);
        	}
        };
        // Coloring is deferred through runAfterDelay with 10, so it runs after this method has
        // returned the dialog.
        Utility.runAfterDelay(runnable, 10);

        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        listener.onDateSet(view, year, month, day);
    }
}
