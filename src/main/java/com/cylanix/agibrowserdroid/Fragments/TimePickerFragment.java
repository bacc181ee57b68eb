/*
 * Shows a time picker dialog set to the current time and reports the outcome through one optional
 * AsyncCallback. A chosen time arrives with the TimePicker view as the result. The neutral Reset
 * button arrives with a null result.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

   /**
    * Set through setOnTimeSetListener. If it stays null, both a chosen time and a reset are
    * dropped without effect.
    */
   private AsyncCallback callback;
   
   public void setOnTimeSetListener(AsyncCallback callback)
   {
	   this.callback=callback;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
       // Use the current time as the default values for the picker
       final Calendar c = Calendar.getInstance();
       int year = c.get(Calendar.YEAR);
       int month = c.get(Calendar.MONTH);
       int day = c.get(Calendar.DAY_OF_MONTH);

       int hour = c.get(Calendar.HOUR_OF_DAY);
       int minute = c.get(Calendar.MINUTE);

       // Create a new instance of TimePickerDialog and return it
       TimePickerDialog tp=new TimePickerDialog(getActivity(), this, hour, minute,
               DateFormat.is24HourFormat(getActivity()));
       // Reset passes the anonymous click listener as the caller, not the fragment, and null as
       // the result, so a receiver can tell it from a chosen time by the null.
       tp.setButton(DialogInterface.BUTTON_NEUTRAL, "Reset", new DialogInterface.OnClickListener()
       {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(callback!=null)
			{
				callback.OnAsyncCallback( this,null);
			}
		}
		});
       return tp;
   }

   /**
    * Only the view is passed on, so the callback must read the hour and minute from the TimePicker
    * it receives.
    */
   public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	   if(callback!=null)
	   {		
		   callback.OnAsyncCallback(this,view);
	   }
   }
}
