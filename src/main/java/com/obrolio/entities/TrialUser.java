/*
 * Holds a user's trial data: whether they are a trial customer, when the trial ends, and an
 * account status string. The trial flag defaults to false and the other two fields start null.
 */
package com.obrolio.entities;

import java.util.Date;

public class TrialUser {

    private Boolean trialCustomer = false;
    private Date trialEnd;
    private String accountStatus;


    public Boolean getTrialCustomer() {
        return trialCustomer;
    }

    public void setTrialCustomer(Boolean trialCustomer) {
        this.trialCustomer = trialCustomer;
    }

    public Date getTrialEnd() {
        return trialEnd;
    }

    public void setTrialEnd(Date trialEnd) {
        this.trialEnd = trialEnd;
    }

    public String getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(String accountStatus) {
        this.accountStatus = accountStatus;
    }
}
