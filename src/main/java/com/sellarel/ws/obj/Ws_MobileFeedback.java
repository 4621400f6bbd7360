package com.sellarel.ws.obj;

import java.util.Date;

/**
 * A feedback message of the customer, with the time it was sent and the reply, if any.
 */
public class Ws_MobileFeedback extends Ws_Base {

    private String feedback;
    private String feedback_reply;
    private Date feedback_time;
    private int feedbackId;

    public String getFeedback() {
        return feedback;
    }

    public String getFeedback_reply() {
        return feedback_reply;
    }

    public Date getFeedback_time() {
        return feedback_time;
    }

    public int getFeedbackId() {
        return feedbackId;
    }
}
