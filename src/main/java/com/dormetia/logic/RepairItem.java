package com.dormetia.logic;

import java.io.Serializable;

/**
 * The repair order a service video is recorded for. Kept in the Session, hence Serializable.
 */
public class RepairItem implements Serializable {
    private String ro;
    private String firstName;
    private String lastName;
    private String company;

    /**
     * Values are stored as given and may be null. All are Strings, so the object serializes with
     * the Session.
     */
    public RepairItem(String ro, String firstName, String lastName, String company) {
        this.ro = ro;
        this.firstName = firstName;
        this.lastName = lastName;
        this.company = company;
    }

    public String getRo() {
        return ro;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompany() {
        return company;
    }
}
