/*
 * Holds one message entry, whose sender, text, timestamp string and read flag are set once in the
 * constructor and never changed. getFormattedDateTime passes the stored string, and whether
 * DateUtils.isToday holds for it, to DateUtils.utcToLocalDate.
 */
package com.dormetia.support;

import com.jaltelix.util.DateUtils;

public class TextMessageThread {

    private String from;
    private String message;
    private String dateWhen;
    private boolean read;

    public TextMessageThread(String from, String message, String dateWhen, boolean read) {
        this.from = from;
        this.message = message;
        this.dateWhen = dateWhen;
        this.read = read;
    }

    public String getFrom() {
        return from;
    }

    public String getFormattedDateTime() {
        // The conversion runs again on every call, because no result is stored.
        return DateUtils.utcToLocalDate(dateWhen, DateUtils.isToday(dateWhen));
    }

    public String getDateWhen() {
        return dateWhen;
    }

    public String getMessage() {
        return message;
    }

    public boolean isRead() {
        return read;
    }
}
