package com.dormetia.network.requests;

import com.dormetia.support.AOVFile;
import com.jaltelix.rest.Response;

import java.util.List;

public class CustomVideoLibraryResponse extends Response {
    /**
     * Null when the response lacks a files field.
     */
    private List<AOVFile> files;

    /**
     * Gets the Custom video library files.
     *
     * @return A list of AOV Files.
     */
    public List<AOVFile> getFiles() {
        return files;
    }
}
