/*
 * Holds the credentials of one login attempt, set only in the constructor and never changed
 * afterwards; none of the three values is checked for null.
 */
package com.obrolio.entities;

/**
 * Credentials of one login: user name with password, or the NFC tag of the user. An empty NFC
 * value means a password login.
 */
public class LoginData {
    private String username;
    private String password;
    private String nfc;

    public LoginData(String username, String password, String nfc) {
        this.username = username;
        this.password = password;
        this.nfc = nfc;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getNfc() {
        return nfc;
    }
}
