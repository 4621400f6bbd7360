package com.sellarel.ws.obj.param;

/**
 * Request of SaveMobileFeedback and GetMobileFeedback (the latter without feedback and type).
 */
public class Ws_MobileFeedbackParam {

    private int custId;
    private String feedback;
    private String type;

    public Ws_MobileFeedbackParam(int custId, String feedback, String type) {
        this.custId = custId;
        this.feedback = feedback;
        this.type = type;
    }
}
