package com.torleno.commonandroid.db;

import java.util.Date;

/**
 * A paid user's subscription: credentials, the period it runs and its state.
 */
public class SubscriptionDetails {
    String username;
    String password;
    Date startDate;
    Date endDate;
    boolean expired;
    boolean activated;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean hasBeenActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    /**
     * Active while the end date has not passed; without an end date it is not active.
     */
    public boolean calcIsActive() {
        return endDate != null && !new Date().after(endDate);
    }
}
