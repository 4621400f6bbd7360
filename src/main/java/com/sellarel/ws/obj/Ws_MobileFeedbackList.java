package com.sellarel.ws.obj;

import java.util.List;

/**
 * Result of GetMobileFeedback: the customer's feedback messages.
 */
public class Ws_MobileFeedbackList extends Ws_Base {

    private List<Ws_MobileFeedback> mobileFeedbackList;

    public List<Ws_MobileFeedback> getMobileFeedbackList() {
        return mobileFeedbackList;
    }
}
