package com.dormetia.network.requests;

import com.dormetia.support.AOVFile;
import com.jaltelix.rest.Response;

import java.util.List;

public class UserIntrosOutrosResponse extends Response {
    /**
     * Null when the response has no files field.
     */
    private List<AOVFile> files;

    /**
     * Gets the user's intros and outros.
     *
     * @return The List of files.
     */
    public List<AOVFile> getFiles() {
        return files;
    }
}
