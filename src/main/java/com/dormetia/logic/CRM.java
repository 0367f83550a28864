package com.dormetia.logic;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A CRM the selected dealer can send leads to, read from one item of the GET_CRM pull. Kept in
 * the Session, hence Serializable.
 */
public class CRM implements Serializable {
    private int id;
    private String name;

    /**
     * Throws JSONException when "id" or "name" is missing or "id" is not a number, so one bad item
     * fails the parse.
     */
    public CRM(JSONObject json) throws JSONException {
        id = json.getInt("id");
        name = json.getString("name");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
