/*
 * Reply type for sending email; it adds no fields to Response.
 */
package com.dormetia.network.requests;

import com.jaltelix.rest.Response;

public class EmailSendResponse extends Response {
}
