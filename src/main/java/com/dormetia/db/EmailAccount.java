package com.dormetia.db;

/**
 * Entity mapped to table "EMAIL_ACCOUNT". The same class is filled by Gson from the server's
 * email_accounts items, so the field names are the JSON keys: id (the server's account id, also
 * the primary key), email and type ("smtp", "google" or "outlook").
 */
public class EmailAccount {

    /**
     * Long, so that a null id leaves the key to SQLite on insert.
     */
    private Long id;
    private String email;
    private String type;

    /**
     * Used by Gson, which then fills the fields by their JSON names.
     */
    public EmailAccount() {
    }

    public EmailAccount(Long id) {
        this.id = id;
    }

    public EmailAccount(Long id, String email, String type) {
        this.id = id;
        this.email = email;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
