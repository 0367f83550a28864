/*
 * Serializable holder for one contact row. ContactId 0 marks a row built from typed text, and
 * positive ids come from search results.
 */
package com.dormetia.activities.vlr;

public class VinContact implements java.io.Serializable {
	public int ContactId;
	public String FirstName;
	public String LastName;
	public String EmailAddress;
	public String PhoneNumber;

	public VinContact() {

	}

	public VinContact(int contactId, String firstName, String lastName, String emailAddress, String phoneNumber) {

		this.ContactId = contactId;
		this.FirstName = firstName;
		this.LastName = lastName;
		this.EmailAddress = emailAddress;
		this.PhoneNumber = phoneNumber;
	}
}
