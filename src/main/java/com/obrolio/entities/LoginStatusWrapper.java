/*
 * Wraps one login status, reachable through the public field and through its accessors.
 */
package com.obrolio.entities;

public class LoginStatusWrapper {

    public LoginStatus getLoginStatus() {
        return loginStatus;
    }

    public void setLoginStatus(LoginStatus loginStatus) {
        this.loginStatus = loginStatus;
    }

    public LoginStatus loginStatus;
}
