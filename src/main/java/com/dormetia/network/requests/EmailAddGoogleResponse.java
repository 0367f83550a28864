package com.dormetia.network.requests;

/**
 * Email Add Google Response same as EmailAddSMTPResponse.
 */
public class EmailAddGoogleResponse extends EmailAddSmtpResponse {
}
