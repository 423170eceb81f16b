package edu.stanford.uicommon;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    private final static SimpleDateFormat[] DATERS =
          new SimpleDateFormat[]{
                new SimpleDateFormat("MM/d/yy"),
                new SimpleDateFormat("MM-d-yy"),
                new SimpleDateFormat("MM.d.yy"),
                new SimpleDateFormat("dd-MMM-yy"),
                new SimpleDateFormat("dd-MMMM-yy"),
                new SimpleDateFormat("yyyy-MM-dd"),
                new SimpleDateFormat("MMMM d, yyyy")
          };

    /**
     * This method converts the inputDate into a java.util.Date.
     * Each of the supported formats is tried in turn, strictly (not leniently),
     * until one of them parses the whole input. The formats are shared, so
     * calls take turns.
     *
     * @param input is the input date string that is compatible with one of
     *              these formats.
     * @return a Date typed date, or null if no format matches.
     */
    public static synchronized Date toDate(String input) {
        Date theDate = null;

        for (int i = 0; i < DATERS.length && theDate == null; i++) {
            DATERS[i].setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            theDate = DATERS[i].parse(input, pos);
            if (pos.getIndex() < input.length()) {
                theDate = null;
            }
        }
        return theDate;

    }

    /**
     * This method converts a java.util.Date into the format yyyy-MM-dd and
     * then reparses it so that the hours, minutes, seconds and milliseconds
     * are removed.
     *
     * @param dateAndTime the input in the java.util.Date format
     * @return the trimmed date in a java.util.Date format.
     */
    public static synchronized Date trimDate(Date dateAndTime) {
        return toDate(DATERS[5].format(dateAndTime));
    }

    /**
     * This method removes the hours, mins, sec from an instance of today.
     *
     * @return today's date at 00:00:00:00
     */
    public static Date today() {
        return trimDate(new Date());
    }

    /**
     * This method returns a new Date object made some years from today.
     *
     * @param years is the number of years <b>after</b> today.
     * @return a Date object a specified numbers of years in the future.
     */
    public static Date yearsFromToday(int years) {

        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, years);
        return trimDate(new Date(c.getTimeInMillis()));
    }

  
    /**
     * Return the Date object as a String.
     *
     * @param date the Date object to be formatted
     * @param pattern according to which to format the Date eg "MM/dd/yy"
     * @return the formatted date String.
     */

    public static String format(Date date, String pattern) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        
        return dateFormat.format(date);
    }
}
