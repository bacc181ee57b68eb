package com.cylanix.agibrowserdroid.Fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

   private AsyncCallback callback;

   /**
    * With no listener set, both a chosen date and Reset are ignored.
    */
   public void setOnDateSetListener(AsyncCallback callback)
   {
	   this.callback=callback;
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
       // Use the current date as the default values for the picker
       final Calendar c = Calendar.getInstance();
       int year = c.get(Calendar.YEAR);
       int month = c.get(Calendar.MONTH);
       int day = c.get(Calendar.DAY_OF_MONTH);

       // Create a new instance of DatePickerDialog and return it
       DatePickerDialog dp=new DatePickerDialog(getActivity(), this, year, month, day);
       dp.setButton(DialogInterface.BUTTON_NEUTRAL, "Reset", new DialogInterface.OnClickListener()
       {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(callback!=null)
			{
				// Reset sends null as the result, so the listener can tell it apart from a chosen
				// date.
				callback.OnAsyncCallback(DatePickerFragment.this,null);
			}
		}
		});
       return dp;
   }

   public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
	   if(callback!=null)
	   {
		   // Only the picker view is forwarded; the listener reads year, month and day from it.
		   callback.OnAsyncCallback(this,view);
	   }
   }
}
