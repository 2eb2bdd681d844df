/*
 * Formats and parses times and dates for display. It covers m:ss track durations, remaining time,
 * a relative "day, time" label, "HH:mm" strings to and from seconds of the day, and year-month-day
 * strings with an English ordinal suffix on the day. The duration methods round to whole seconds
 * and format in UTC, so the value is read as an elapsed span and not a clock time. The parse and
 * format helpers catch any exception, print its stack trace and return a fallback of 0, an empty
 * string or null. Each formatter is created per call, so no formatter is shared between threads.
 */
package com.dormeren.common.android.tools;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.webkit.DateSorter;

import com.cyvitec.vvmclient.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class DateTimeUtils
{

    private static final String MEDIA_TRACK_TIME_FORMAT = "m:ss";

    private DateTimeUtils()
    {
    }

    /**
     * Converts seconds into m:ss String format.
     * 
     * @param seconds The seconds to parse
     * @return Converted formatted time
     */
    public static String secondsToString(long seconds)
    {
        // Converts to milliseconds. For example, 125 seconds becomes 125000 ms and then "2:05".
        return millisToString(seconds * 1000);
    }

    /**
     * Converts milliseconds into m:ss String format.
     * 
     * @param milli The milliseconds to parse
     * @return Converted formatted time
     */
    public static String millisToString(long milli)
    {
        // Rounds to the nearest whole second: 1499 ms gives 1.499, which rounds to 1 and becomes
        // 1000, while 1500 becomes 2000. The pattern has no hour field, so a span of an hour or
        // more shows only the minutes within the hour.
        long duration = Math.round(milli / 1000f) * 1000;
        SimpleDateFormat date_formatter = new SimpleDateFormat(MEDIA_TRACK_TIME_FORMAT,
                Locale.getDefault());
        // A duration, not a time of day: formatted in UTC so no zone offset shifts it.
        date_formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return date_formatter.format(new Date(duration));
    }

    /**
     * Format the remaining time
     * 
     * @param progress
     * @param duration
     * @return the remaining time to end in 0:00
     */
    public static String remainingMillisToString(int progress, int duration)
    {
        // Both values are rounded separately before subtracting. For example, progress 61400 and
        // duration 185600 become 61000 and 186000, leaving 125000, which formats as "2:05".
        long time = Math.round(progress / 1000f) * 1000;
        long total_time = Math.round(duration / 1000f) * 1000;
        SimpleDateFormat date_formatter = new SimpleDateFormat(MEDIA_TRACK_TIME_FORMAT,
                Locale.getDefault());
        date_formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return date_formatter.format(new Date(total_time - time));
    }

    /**
     * Returns the localized label that DateSorter gives to the bucket holding the current moment.
     */
    public static String getTodayString(Context context)
    {
        final DateSorter sorter = new DateSorter(context);
        return sorter.getLabel(sorter.getIndex(System.currentTimeMillis()));
    }

    public static String formatRelativeDate(Context context, long time)
    {
        final long now = System.currentTimeMillis();
        // The time part follows the user's 12- or 24-hour setting for this context.
        final String timeStr = DateFormat.getTimeFormat(context).format(new Date(time));

        final String dateStr;
        if (DateUtils.isToday(time))
        {
            dateStr = getTodayString(context);
        } else
        {
            // The year is left out of the date label when the time is less than 364 days in the
            // past.
            final boolean isNearby = now - time < 364 * DateUtils.DAY_IN_MILLIS;
            final int flags = isNearby ? DateUtils.FORMAT_NO_YEAR : 0;
            // Moves the time to the start of its day (milliseconds are left as they are) before
            // asking for a span with one-day resolution.
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(time);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            dateStr = (String) DateUtils.getRelativeTimeSpanString(c.getTimeInMillis(), now,
                    DateUtils.DAY_IN_MILLIS, flags);
        }

        // Fills the datetimeutils_relative_time resource with the date and time strings, then
        // capitalizes the first character of the result.
        return TextUtils.capitalizeFirstLetter(context.getString(
                R.string.datetimeutils_relative_time, dateStr, timeStr));
    }

    /**
     * Get the number of seconds corresponding to the time string passed on parameter.
     * 
     * @param time to get seconds from, format "HH:MM"
     * @return the number of seconds. 0 if it fails (or equals zero).
     */
    public static int getSecondsFromTime(String time)
    {
        // 0 is both the failure value and the result for "00:00", so callers cannot tell the two
        // apart.
        int seconds = 0;

        try
        {
            // Parsing and the calendar both use the default time zone, so the fields read back as
            // written. For example, "09:30" gives 9*3600+30*60 = 34200.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            Date date = simpleDateFormat.parse(time);
            Calendar cal = new GregorianCalendar();
            cal.setTime(date);

            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int min = cal.get(Calendar.MINUTE);

            seconds = hour * 60 * 60 + min * 60;
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return seconds;
    }

    public static String getTimeFromSeconds(int time)
    {
        // Subtracts the zone's current offset, then formats in the local zone, which cancels the
        // offset. For example, 34200 gives "09:30" when the zone's offset now matches its offset
        // at that instant near the epoch.
        long ms = time * 1000;
        long now = System.currentTimeMillis();
        TimeZone tz = Calendar.getInstance().getTimeZone();
        int offset = tz.getOffset(now);
        ms = ms - offset;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");

        String hms = formatter.format(calendar.getTime());

        return hms;

    }

    public static String getStringFromDate(Date date)
    {
        String strDate = "";

        try
        {
            SimpleDateFormat dateFormat;
            String charDate;
            String numDate;

            // The day of the month, used only to choose the ordinal suffix.
            int day = date.getDate();

            // d for day, MMM for abbreviated month name and yyyy for year
            dateFormat = new SimpleDateFormat("yyyy MMM d");
            charDate = dateFormat.format(date);
            // The suffix is appended after the whole formatted string. A date on the 22nd gives
            // the year, the month abbreviation and "22nd".
            numDate = charDate + ordinal(day);
            strDate = numDate;

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return strDate;

    }

    public static String getNumericStringFromDate(Date date)
    {
        String strDate = "";

        try
        {
            SimpleDateFormat dateFormat;

            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            strDate = dateFormat.format(date);

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return strDate;

    }

    private static String ordinal(int i)
    {
        // Chooses the suffix by the last digit, except for 11 to 13 within each hundred. For
        // example, 21 gives "st", 11 gives "th", and 112 reduces to 12 and gives "th".
        String[] suffixes = new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th",
                "th" };
        switch (i % 100)
        {
            case 11:
            case 12:
            case 13:
                return "th";
            default:
                return suffixes[i % 10];

        }
    }

    public static Date getDateFromString(String strDate)
    {
        // Stays null if parsing fails, so callers must check the result.
        Date resDate = null;

        try
        {

            SimpleDateFormat dateFormat;

            // Create SimpleDateFormat with templateString
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            resDate = dateFormat.parse(strDate);

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return resDate;
    }

    public static String getStringFromISODate(String strDate)
    {
        String resStr = "";

        try
        {

            SimpleDateFormat dateFormat;
            String charDate;
            String numDate;

            String requiredFormat = "yyyy-MM-dd";

            // Keeps only the first 10 characters, the length of the pattern string, so an ISO
            // timestamp reduces to its yyyy-MM-dd part. Input shorter than that throws and yields
            // the empty string.
            String stdDate = strDate.substring(0, requiredFormat.length());

            // Create SimpleDateFormat 'yyyy-MM-dd'
            dateFormat = new SimpleDateFormat(requiredFormat);

            Date date = dateFormat.parse(stdDate);

            int day = date.getDate();

            dateFormat = new SimpleDateFormat("yyyy MMM d");
            charDate = dateFormat.format(date);

            numDate = charDate + ordinal(day);

            resStr = numDate;

        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return resStr;
    }

}
