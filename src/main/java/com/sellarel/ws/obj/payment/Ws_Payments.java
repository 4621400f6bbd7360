package com.sellarel.ws.obj.payment;

import com.sellarel.ws.obj.Ws_Base;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;
import java.util.List;

/**
 * Result of GetPayments: the customer's cards and company accounts, whether cash is allowed and
 * whether the card is given in the car.
 */
public class Ws_Payments extends Ws_Base {

    private List<Ws_MobileAccount> accounts;
    private List<Ws_Payment> creditCards;
    private boolean cashEnabled;
    private boolean ccInCar;

    public List<Ws_MobileAccount> getAccounts() {
        return accounts;
    }

    public List<Ws_Payment> getCreditCards() {
        return creditCards;
    }

    public boolean isCashEnabled() {
        return cashEnabled;
    }

    public boolean isCcInCar() {
        return ccInCar;
    }
}
