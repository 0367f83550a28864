package com.dormetia.logic;

import android.net.Uri;

import java.io.Serializable;

/**
 * One phone number of a device contact, or a number typed by the user (then only the phone is
 * set). Kept in the Session, which is serialized; Uri is not Serializable, so the picture is kept
 * as its text.
 */
public class Contact implements Serializable {
    private String picture;
    private String name;
    private String phone;
    /** The contacts provider _ID. */
    private String id;

    /**
     * Leaves every field null. A typed number then gets only its phone through setPhone.
     */
    public Contact() {
    }

    public Contact(Uri picture, String name, String phone, String id) {
        this.picture = picture != null ? picture.toString() : null;
        this.name = name;
        this.phone = phone;
        this.id = id;
    }

    public Uri getPicture() {
        // Each call parses the stored text into a new Uri. The result is null when no picture was
        // set, as for a typed number.
        return picture != null ? Uri.parse(picture) : null;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getId() {
        return id;
    }
}
