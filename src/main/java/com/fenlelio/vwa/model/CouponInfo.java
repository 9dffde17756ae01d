/*
 * Holds one coupon's details as plain strings, each with a getter and setter;
 * JsonService.getChompOnCoupons builds one per coupon in the array.
 */
package com.fenlelio.vwa.model;

public class CouponInfo {
	private String couponId;
	/**
	 * As filled by getChompOnCoupons, both date fields hold text already formatted as MM/dd/yyyy
	 * in GMT, not raw timestamps.
	 */
	private String createDateUTC;
	private String expiryDateUTC;
	private String couponName;
	private String finePrint;
	private String statusText;
	
	public String getCouponId() {
		return couponId;
	}
	public void setCouponId(String couponId) {
		this.couponId = couponId;
	}
	public String getCreateDateUTC() {
		return createDateUTC;
	}
	public void setCreateDateUTC(String createDateUTC) {
		this.createDateUTC = createDateUTC;
	}
	public String getExpiryDateUTC() {
		return expiryDateUTC;
	}
	public void setExpiryDateUTC(String expiryDateUTC) {
		this.expiryDateUTC = expiryDateUTC;
	}
	public String getCouponName() {
		return couponName;
	}
	public void setCouponName(String couponName) {
		this.couponName = couponName;
	}
	public String getFinePrint() {
		return finePrint;
	}
	public void setFinePrint(String finePrint) {
		this.finePrint = finePrint;
	}
	public String getStatusText() {
		return statusText;
	}
	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}
}
