/*
 * Holds one log message with its tag and the time it was created, and formats it as one line of
 * text for the log file.
 */
package com.peldeto.ixapp.log.applog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogEntry
{
    protected static final String SEPARATOR = " | ";
    protected static final String DATE_FORMAT = "MM/dd/yyy HH:mm:ss.SSS";
    /**
     * Set when the entry is made on the caller's thread, not when the consumer writes it.
     */
    private Date mDate = new Date();
    private String mTag;
    private String mMessage;

    public LogEntry(String tag, String msg)
    {
        mTag = tag;
        mMessage = msg;
    }

    protected static String toString(Date date)
    {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();

        sb.append(toString(mDate)).append(SEPARATOR);
        sb.append(mTag).append(SEPARATOR);
        sb.append(mMessage);

        return sb.toString();
    }
}
