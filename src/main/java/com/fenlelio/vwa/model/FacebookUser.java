/*
 * Mutable holder for one user's profile: six string fields, each with a plain getter and setter
 * and no checks, so any field stays null until it is set and nothing here parses or validates the
 * values.
 */
package com.fenlelio.vwa.model;

/**
 * Plain holder for the Facebook user that JsonService.getFacebookUser reads.
 */
public class FacebookUser {
	private String facebookId;
	private String firstName;
	private String lastName;
	/**
	 * Birthday is kept as whatever string was set; this class does not convert or format it.
	 */
	private String birthday;
	private String gender;
	private String email;

	public String getFacebookId() {
		return facebookId;
	}
	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
}
