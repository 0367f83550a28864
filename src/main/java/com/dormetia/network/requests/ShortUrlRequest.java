/*
 * Body for the short URL call, sending a fixed passkey with the long URL.
 */
package com.dormetia.network.requests;

public class ShortUrlRequest {
    String passkey = "YOUR_SHORT_URL_PASSKEY";
    String longurl;

    public ShortUrlRequest(String url) {
        longurl = url;
    }
}
