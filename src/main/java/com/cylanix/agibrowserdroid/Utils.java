package com.cylanix.agibrowserdroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;

public class Utils {

    /**
     * Method is used to determine whether current device/activity is/should be treated as tablet
     *
     * @param context Context of parent activity
     * @return True, if current device is Tablet, otherwise - false
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Method is used to determine if a string of keywords has no keyword of at least 3 chars;
     * in that case a warning dialog is shown
     *
     * @param caller Context of parent activity
     * @param keywords keywords separated by commas or spaces
     * @return True, if the keywords are not empty and none of them has at least 3 chars, otherwise - false
     */
    public static boolean checkWrongKeywords(Context caller,String keywords){

        keywords=keywords.replace(", ",",");
        keywords=keywords.replace(" , ",",");
        keywords=keywords.replace(" ,",",");
        keywords=keywords.replace(" ",",");

        String[] keysArray=keywords.split(",");
        boolean keyWrong=true;
        if(keysArray.length>0) {//Array can be empty (es. keyword=" ",")
            if(keysArray.length==1&&keysArray[0].isEmpty())
                keyWrong=false;
            else
            for (String key:keysArray
                 ) {
                if(key.length()>=3)
                    keyWrong=false;
            }
        }else {
            if(keywords.isEmpty())
                keyWrong=false;
            else
            if(keywords.length()>=3)
                keyWrong=false;
        }
        if(keyWrong) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(caller);
            alertDialogBuilder.setTitle(R.string.warning);
            alertDialogBuilder.setMessage(R.string.keyword_constraint);
            alertDialogBuilder.setPositiveButton("Ok", null);
            alertDialogBuilder.show();
        }
        return keyWrong;
    }
}
