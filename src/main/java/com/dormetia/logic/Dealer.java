/*
 * Serializable record of a dealer. The id, name, signature and mail subject are fixed when it is
 * built, while the static photo count and the CRM CC address can be set afterwards.
 */
package com.dormetia.logic;

import java.io.Serializable;

public class Dealer implements Serializable {
    private int id;
    private String name;
    private int staticPhotosCount;
    private String signature;
    private String mailSubject;
    private String crmEmailCC;


    /**
     * staticPhotosCount stays 0 and crmEmailCC stays null until their setters are called.
     */
    public Dealer(int id, String name, String signature, String mailSubject) {
        this.id = id;
        this.name = name;
        this.signature = signature;
        this.mailSubject = mailSubject;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getStaticPhotosCount() {
        return staticPhotosCount;
    }

    public void setStaticPhotosCount(int staticPhotosCount) {
        this.staticPhotosCount = staticPhotosCount;
    }

    /**
     * Both null and "" count as having no signature.
     */
    public boolean hasSignature() {
        return this.signature != null && this.signature.length() > 0;
    }

    public String getSignature() {
        return signature;
    }

    public String getMailSubject() {
        return mailSubject;
    }

    public String getCrmEmailCC() {
        return crmEmailCC;
    }

    public void setCrmEmailCC(String crmEmailCC) {
        this.crmEmailCC = crmEmailCC;
    }
}
