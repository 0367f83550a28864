package com.jaltelix.rest;

/**
 * Base class of the Gson replies of the REST services: every reply carries a status and, on
 * errors, a message.
 */
public class Response {

    /**
     * Gson fills these fields by name from the JSON reply.
     */
    private String status;
    private String message;

    public Response() {
    }

    /**
     * The services answer "success" or "SUCCESS", so the status is compared ignoring case.
     */
    public boolean isSuccess() {
        // A missing status counts as failure.
        return "success".equalsIgnoreCase(status);
    }

    public String getMessage() {
        return message;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
