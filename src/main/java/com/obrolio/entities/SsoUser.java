/*
 * A mutable JSON bean for the sign-on service's login answer and its local copy. Jackson fills it
 * through the setters, skipping unknown keys, and writes it through the getters. The terms still
 * to be accepted arrive as a nested Gtc object, whose HTML content can be turned into styled text.
 */
package com.obrolio.entities;

import android.text.Html;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The user as the single sign-on service answers a login: the session ticket, the user's id and
 * name, the answer's code and error texts, and the terms (GTC) still to be accepted. Stored as JSON
 * with the local user record.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SsoUser {
    /**
     * Empty rather than null before any login, so reading the ticket always yields a string until
     * a null is set.
     */
    private String ticket = "";
    /**
     * A Long object, so it stays null when the answer carries no id.
     */
    private Long userId;
    private String userName;
    /**
     * "0" when the request succeeded.
     */
    private String code;
    /**
     * "fail" when the login failed.
     */
    private String error;
    private String errorDescription;
    private Gtc obrolioGtc;
    /**
     * Only a setter exists, so the flag can be read from JSON but is never written out.
     */
    private boolean followUp;
    /**
     * The password that updateUser sets.
     */
    private String newPassword;

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public Gtc getObrolioGtc() {
        return obrolioGtc;
    }

    public void setObrolioGtc(Gtc obrolioGtc) {
        this.obrolioGtc = obrolioGtc;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    /**
     * Marks a login that another request follows; it is not stored.
     */
    public void setFollowUp(boolean followUp) {
        this.followUp = followUp;
    }

    /**
     * Terms the user has to accept, with an HTML content.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Gtc {
        private String title;
        private String content;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        /**
         * JsonIgnore keeps this derived value out of the JSON, so it is neither written nor
         * expected when reading.
         */
        @JsonIgnore
        public CharSequence getFormattedContent() {
            // Legacy mode separates block elements such as paragraphs with blank lines.
            return Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY);
        }
    }
}
