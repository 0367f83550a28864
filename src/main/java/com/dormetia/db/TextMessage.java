package com.dormetia.db;

import com.google.gson.annotations.SerializedName;

/**
 * Entity mapped to table "TEXT_MESSAGE". The same class is filled by Gson from the server's
 * messages items, whose keys are id, from, to, type, message and date_when (read, when present).
 * Type "MT" is a message the dealer sent, so the customer's number is "to"; any other type is a
 * message received from "from". The server's id grows with every message, which version() in
 * TextMessageDaoImpl relies on. read is kept on the device: 0 unread, 1 read.
 */
public class TextMessage {

    /**
     * Holds the server's message id, which is also the row key.
     */
    private Long id;
    private String from;
    private String to;
    private String type;
    private String message;
    /** UTC date and time, as sent by the server. */
    @SerializedName("date_when")
    private String dateWhen;
    /**
     * A primitive int, so the NOT NULL READ column always gets a value. Gson leaves it at 0 when
     * the key is absent, so fetched messages start unread.
     */
    private int read;

    public TextMessage() {
    }

    public TextMessage(Long id) {
        this.id = id;
    }

    /**
     * Arguments are in column order; readEntity builds messages through this.
     */
    public TextMessage(Long id, String from, String to, String type, String message, String dateWhen, int read) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.type = type;
        this.message = message;
        this.dateWhen = dateWhen;
        this.read = read;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDateWhen() {
        return dateWhen;
    }

    public void setDateWhen(String dateWhen) {
        this.dateWhen = dateWhen;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

}
