package com.sellarel.ws.obj.payment;

/**
 * A credit card: holder name, number, the masked number shown to the user ("***1234"), expiry
 * ("MM/YY"), card type, CVV, and where the card was added (sourceCd, "W" for the web).
 */
public class Ws_CreditCardInfo {

    private String name;
    private String number;
    private String displayNumber;
    private String expire;
    private String type;
    private String cvv;
    private String sourceCd;

    public String getExpire() {
        return expire;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public String getSourceCd() {
        return sourceCd;
    }

    public void setSourceCd(String sourceCd) {
        this.sourceCd = sourceCd;
    }
}
