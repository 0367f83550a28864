/*
 * Entity for one DEALERSHIP row: an id, a photo count, a signature and a mail subject, each read
 * and written through DealershipDao.
 */
package com.dormetia.db;

/**
 * Entity mapped to table "DEALERSHIP".
 */
public class Dealership {

    /**
     * All fields are boxed and may be null. A null id means the row has no key yet, and insert
     * fills it in through DealershipDao.
     */
    private Long id;
    private Integer staticPhotosCount;
    private String signature;
    private String mailSubject;

    public Dealership() {
    }

    public Dealership(Long id) {
        this.id = id;
    }

    /**
     * The argument order matches column offsets 0 to 3, as used by DealershipDao.readEntity.
     */
    public Dealership(Long id, Integer staticPhotosCount, String signature, String mailSubject) {
        this.id = id;
        this.staticPhotosCount = staticPhotosCount;
        this.signature = signature;
        this.mailSubject = mailSubject;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getStaticPhotosCount() {
        return staticPhotosCount;
    }

    public void setStaticPhotosCount(Integer staticPhotosCount) {
        this.staticPhotosCount = staticPhotosCount;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getMailSubject() {
        return mailSubject;
    }

    public void setMailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
    }

}
