/*
 * Reads the shortened URL from a nested data object, and can also build a reply locally whose
 * status is SUCCESS and whose url is the given input.
 */
package com.dormetia.network.requests;

import com.jaltelix.rest.Response;

public class ShortUrlResponse extends Response {
    Data data;

    /**
     * Gets the shortened url.
     *
     * @return The url.
     */
    public String getShortUrl() {
        // Yields null when data is absent instead of throwing.
        return data != null && data.getUrl() != null ? data.getUrl() : null;
    }

    private ShortUrlResponse buildDefault(String url) {
        this.setStatus("SUCCESS");
        this.data = new Data();
        this.data.url = url;
        return this;
    }

    public static ShortUrlResponse getDefault(String inputUrl) {
        ShortUrlResponse response = new ShortUrlResponse();
        return response.buildDefault(inputUrl);
    }

    class Data {
        String url;

        /**
         * Gets the url.
         *
         * @return The url.
         */
        public String getUrl() {
            return url;
        }
    }
}
