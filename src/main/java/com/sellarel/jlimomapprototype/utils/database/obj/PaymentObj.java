package com.sellarel.jlimomapprototype.utils.database.obj;

/**
 * One stored form of payment of a customer (a row of the payment table). jsonObj holds the JSON
 * of the server object it stands for.
 */
public class PaymentObj {

	private long id = -1;
	private String paymentType;
	private long fopSeqNum;
	private String displayStr;
	private boolean isDefault = false;
	private String jsonObj;

	/**
	 * Leaves id at -1 (not stored yet) and default at false.
	 */
	public PaymentObj() {
		super();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}

	public long getFopSeqNum() {
		return fopSeqNum;
	}

	public void setFopSeqNum(long fopSeqNum) {
		this.fopSeqNum = fopSeqNum;
	}

	public String getDisplayStr() {
		return displayStr;
	}

	public void setDisplayStr(String displayStr) {
		this.displayStr = displayStr;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String getJsonObj() {
		return jsonObj;
	}

	public void setJsonObj(String jsonObj) {
		this.jsonObj = jsonObj;
	}
}
