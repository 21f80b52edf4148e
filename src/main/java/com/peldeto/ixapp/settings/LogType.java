/*
 * Maps each log level to a string resource and an integer code, and converts back from either
 * form; a code or text that matches no constant falls back to STANDARD.
 */
package com.peldeto.ixapp.settings;

import android.content.Context;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.application.IXAppApplication;

/**
 * This enum holds the table of correspondence string names and values for the Log types.
 */
public enum LogType {
    STANDARD(R.string.log_level_standard, 0),
    DETAILED(R.string.log_level_detailed, 1);

    LogType(int text, int value) {
        strID = text;
        this.value = value;
    }

    private int strID, value;

    /**
     * Looks the text up through the application context each time, so the result follows the
     * current locale and needs that context to be available.
     */
    public String getText() {
        Context ctx = IXAppApplication.getAppContext();
        return ctx.getString(strID);
    }

    public int getValue() {
        return value;
    }

    public static LogType fromValue(int value) {
        for (LogType lt : LogType.values()) {
            if (lt.getValue() == value)
                return lt;
        }
        return STANDARD;
    }

    /**
     * Compares against the localized text, so a string saved under a different locale matches
     * nothing and returns STANDARD.
     */
    public static LogType fromText(String text) {
        for (LogType lt : LogType.values()) {
            if (lt.getText().equals(text))
                return lt;
        }
        return STANDARD;
    }
}
