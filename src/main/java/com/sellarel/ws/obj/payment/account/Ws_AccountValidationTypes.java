package com.sellarel.ws.obj.payment.account;

import java.util.ArrayList;
import java.util.List;

/**
 * How a company account checks that a user belongs to it: the account checks, in the order they
 * are asked, and for an employee check the ways the employee can be identified.
 */
public class Ws_AccountValidationTypes {

    public static enum AccountValidationType {
        EMPLOYEE, PASSWORD, EMAIL_DOMAIN
    }

    public static enum EmployeeValidationType {
        EMAIL, PHONE_NUMBER
    }

    private ArrayList<AccountValidationType> accountValidationTypes;
    private ArrayList<EmployeeValidationType> employeeValidationTypes;

    public Ws_AccountValidationTypes(ArrayList<AccountValidationType> accountValidationTypes,
                                     ArrayList<EmployeeValidationType> employeeValidationTypes) {
        this.accountValidationTypes = accountValidationTypes;
        this.employeeValidationTypes = employeeValidationTypes;
    }

    public List<AccountValidationType> getAccountValidationTypes() {
        return accountValidationTypes;
    }

    public ArrayList<EmployeeValidationType> getEmployeeValidationTypes() {
        return employeeValidationTypes;
    }
}
