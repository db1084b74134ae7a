package com.torleno.commonandroid.db;

/**
 * One row of enterprise_users: an institution password, the dates it is valid and whether it has
 * expired.
 */
public class CustomerPassword {
    String password;
    String startDate;
    String endDate;
    boolean expired;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }
}
