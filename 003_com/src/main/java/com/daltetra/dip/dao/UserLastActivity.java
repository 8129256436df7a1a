/*
 * Holds one login's times of last successful login, failed login and session activity; any time
 * not yet set stays zero.
 */
package com.daltetra.dip.dao;

public class UserLastActivity {

    public String login;
    public long lastSuccessfulLogin;
    public long lastFailedLogin;
    public long lastSessionActivity;

    public UserLastActivity() {
    }

    public UserLastActivity(String userLogin) {
        this.login = userLogin;
    }

}
