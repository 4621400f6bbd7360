package com.sellarel.jlimomapprototype.utils.database.obj;

import com.sellarel.ws.obj.payment.Ws_CreditCardInfo;

/**
 * A credit card being added or edited, with the billing zip code, the owner and the default
 * flag.
 */
public class CreditCardInfoObj {

	private Ws_CreditCardInfo ccInfo;
	private String zipCode;
	private int custId;
	private boolean isDefault = false;

	public CreditCardInfoObj(Ws_CreditCardInfo ccInfo) {
		super();
		setCcInfo(ccInfo);
	}

	public Ws_CreditCardInfo getCcInfo() {
		return ccInfo;
	}

	public void setCcInfo(Ws_CreditCardInfo ccInfo) {
		this.ccInfo = ccInfo;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public int getCustId() {
		return custId;
	}

	public void setCustId(int custId) {
		this.custId = custId;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
