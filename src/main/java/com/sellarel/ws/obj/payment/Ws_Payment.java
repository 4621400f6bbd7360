package com.sellarel.ws.obj.payment;

import com.sellarel.ws.obj.Ws_Address;

/**
 * A form of payment: its type code ("CA" cash, "CC" card in the car, "CH" company account, or a
 * card type such as "VI"), its sequence number on the server, the text shown for it, whether it
 * is the default, and for a card the card data and billing address.
 */
public class Ws_Payment {

    /**
     * The type codes of credit cards.
     */
    private static final String CREDIT_CARD_TYPES = ";1C;AE;DC;DS;JB;MC;VI;";

    private int seq;
    private String type;
    private String name;
    private String details;
    private boolean isDefault;
    private Ws_CreditCardInfo creditCardInfo;
    private Ws_Address address;

    public Ws_Payment() {
    }

    public boolean isCreditCard() {
        return type != null && !type.isEmpty() && CREDIT_CARD_TYPES.contains(";" + type + ";");
    }

    public int getSeqInt() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public Ws_CreditCardInfo getCreditCardInfo() {
        return creditCardInfo;
    }

    public void setCreditCardInfo(Ws_CreditCardInfo creditCardInfo) {
        this.creditCardInfo = creditCardInfo;
    }

    public Ws_Address getAddress() {
        return address;
    }

    public void setAddress(Ws_Address address) {
        this.address = address;
    }
}
