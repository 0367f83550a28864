/*
 * Holds one tutorial-viewing row as plain fields with getters and setters, which TutorialMetricDao
 * fills from and writes to the table by column position.
 */
package com.dormetia.db;

/**
 * Entity mapped to table "TUTORIAL_METRIC". One row per tutorial viewing, kept until
 * TutorialsManager has uploaded it.
 */
public class TutorialMetric {

    /**
     * Null until the row is inserted; TutorialMetricDao then sets it to the new row id, and while
     * it is null it is left unbound so the database assigns one.
     */
    private Long id;
    private int tutorialId;
    private int userId;
    /** Seconds the tutorial was watched. */
    private int howLong;
    /**
     * May be null; it is stored as epoch milliseconds, and null leaves the column NULL.
     */
    private java.util.Date dateWhen;

    public TutorialMetric() {
    }

    public TutorialMetric(Long id) {
        this.id = id;
    }

    /**
     * The argument order matches the order TutorialMetricDao.readEntity reads the columns: id,
     * tutorial, user, seconds, date.
     */
    public TutorialMetric(Long id, int tutorialId, int userId, int howLong, java.util.Date dateWhen) {
        this.id = id;
        this.tutorialId = tutorialId;
        this.userId = userId;
        this.howLong = howLong;
        this.dateWhen = dateWhen;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getTutorialId() {
        return tutorialId;
    }

    public void setTutorialId(int tutorialId) {
        this.tutorialId = tutorialId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getHowLong() {
        return howLong;
    }

    public void setHowLong(int howLong) {
        this.howLong = howLong;
    }

    public java.util.Date getDateWhen() {
        return dateWhen;
    }

    public void setDateWhen(java.util.Date dateWhen) {
        this.dateWhen = dateWhen;
    }

}
