package com.sellarel.ws.obj.payment.account;

import com.sellarel.ws.obj.Ws_Base;
import java.util.List;

/**
 * A requirement of a company account that a ride must fill in (for example a cost center): its
 * description, the value, the allowed values when it is looked up, and whether it must be set,
 * is checked against the options, is asked, and can be edited.
 */
public class Ws_AcctReq extends Ws_Base implements Cloneable {

    private String desc;
    private List<String> options;
    private Integer seq;
    private String value;
    private boolean ask;
    private boolean editable;
    private boolean must;
    private boolean validate;
    private boolean webLookup;

    /**
     * A copy whose value and options can be changed without touching this request. The options
     * list itself is shared.
     */
    @Override
    public Ws_AcctReq clone() throws CloneNotSupportedException {
        return (Ws_AcctReq) super.clone();
    }

    public String getDesc() {
        return desc;
    }

    public List<String> getOptions() {
        return options;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    public Integer getSeq() {
        return seq;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isAsk() {
        return ask;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isMust() {
        return must;
    }

    public boolean isValidate() {
        return validate;
    }

    public boolean isWebLookup() {
        return webLookup;
    }
}
