/*
 * Reads the device clock in its default time zone. It gives today as dd/MM/yyyy, today's and
 * yesterday's day of the month, and lists of recent days with blanks in fixed slots.
 */
package com.cytalor.analyp.utilis;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeManager {

    public static String getToday(){
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Calendar c = Calendar.getInstance();
        return sdf.format(c.getTime());
    }

    public static int getTodayInt(){
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.DATE);
    }

    /**
     * Subtracting a day rolls across month ends, so on the 1st of March this returns 28 or 29.
     */
    public static int getYesterdayInt(){
        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        return Integer.parseInt(sdf.format(c.getTime()));
    }

    /**
     * Returns days - 1 entries, or an empty list when days is 1 or less. Counting from 1, entries
     * 1 and 9 are 0, entry 2 is today, and each other entry steps one day further back. With days
     * = 10 on the 3rd after a 31-day month, the result is [0, 3, 2, 1, 31, 30, 29, 28, 0].
     */
    public static List<Integer> lastDayAmount(int days){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        List<Integer> dayslead= new ArrayList<>();

        for (int i =1; i<days; i++){
            if (i ==2){
                int date_today = getTodayInt();
                dayslead.add(date_today);
                System.out.println(sdf.format(c.getTime()));
            }else if(i ==1){
                dayslead.add(0);
            }else if(i== 9){
                dayslead.add(0);
            }else {
                c.add(Calendar.DAY_OF_YEAR, -1);
                String past = sdf.format(c.getTime());
                dayslead.add(Integer.valueOf(past));
            }
        }
        return dayslead;
    }


    /**
     * Uses the same layout as lastDayAmount, with dd/MM/yyyy strings and empty strings in entries
     * 1 and 9. Adding 0 days leaves today.
     */
    public static List<String> lastDateAmount(int days){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        List<String> dateslead= new ArrayList<>();
        for (int i =1; i<days; i++){

            if (i ==2){
                c.add(Calendar.DAY_OF_YEAR, 0);
                String past = sdf.format(c.getTime());
                dateslead.add(past);
            }else if(i ==1){
                dateslead.add("");
            }else if(i== 9){
                dateslead.add("");
            }else {
                c.add(Calendar.DAY_OF_YEAR, -1);
                String past = sdf.format(c.getTime());
                dateslead.add(past);
            }
        }
        return dateslead;
    }
}
