package com.velsarix.accelerator.cache;

/**
 * This class represents a cache profile.
 */
public class Profile {
	/**
	 * All fields can change through setters. toString returns the title, so a null title yields
	 * null.
	 */
	private String title;
	private String originSite;
	private String accId;
	private String accSerialNo;

	/**
	 * Constructor.
	 * 
	 * @param title
	 *            title
	 * @param originSite
	 *            origin site
	 * @param accId
	 *            accelerator ID
	 * @param accSerialNo
	 *            accelerator serial no
	 */
	public Profile(String title, String originSite, String accId, String accSerialNo) {
		this.title = title;
		this.originSite = originSite;
		this.accId = accId;
		this.accSerialNo = accSerialNo;
	}

	/**
	 * Get the origin site.
	 * 
	 * @return origin site
	 */
	public String getOriginSite() {
		return this.originSite;
	}

	/**
	 * Set the origin site.
	 * 
	 * @param originSite
	 *            origin site
	 */
	public void setOriginSite(String originSite) {
		this.originSite = originSite;
	}

	/**
	 * Get the accelerator ID.
	 * 
	 * @return accelerator ID
	 */
	public String getAccId() {
		return this.accId;
	}

	/**
	 * Set the accelerator ID.
	 * 
	 * @param accId
	 *            accelerator ID
	 */
	public void setAccId(String accId) {
		this.accId = accId;
	}

	/**
	 * Get the serial number.
	 * 
	 * @return serial number
	 */
	public String getAccSerialNo() {
		return this.accSerialNo;
	}

	/**
	 * Set the serial number.
	 * 
	 * @param accSerialNo
	 *            serial number
	 */
	public void setAccSerialNo(String accSerialNo) {
		this.accSerialNo = accSerialNo;
	}

	/**
	 * Get the title.
	 * 
	 * @return title
	 */
	public String getTitle() {
		return this.title;
	}

	/**
	 * Set the title.
	 * 
	 * @param title
	 *            title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Return a string representation of the object which is simply the title.
	 */
	@Override
	public String toString() {
		return title;
	}

	/**
	 * Create a blank profile.
	 * 
	 * @return blank profile
	 */
	public static Profile createBlankProfile() {
		// In a blank profile every field is an empty string except the origin site.
		return new Profile("", "origin-site.example", "", "");
	}
}
