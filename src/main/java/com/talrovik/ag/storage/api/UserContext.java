/*
 * Carries who made a change and the value involved. The user's name, id and last IP are read from
 * the AgUser once at construction and kept alongside an anonymity flag, so later changes to that
 * user object do not show here.
 */
package com.talrovik.ag.storage.api;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.couch.changelog.ChangeOrigin;

public class UserContext {

    private ChangeOrigin couchEntry;
    private boolean anonymous;
    private final String userName;
    private final String userId;
    private boolean hidden;
    private final String value;
    private final String lastUserIp;

    public UserContext(AgUser user, String value) {
        // Callers that omit the flag get a non-anonymous context.
        this(user, value, false);
    }

    public UserContext(AgUser user, String value, boolean anonymous) {
        super();
        this.anonymous = anonymous;
        // A null user is allowed and leaves name, id and last IP null rather than failing.
        this.userName = user != null ? user.getUserName() : null;
        this.userId = user != null ? user.getUserId() : null;
        this.lastUserIp = user != null ? user.getLastUserIp() : null;
        this.value = value;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getValue() {
        return value;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public ChangeOrigin getCouchEntry() {
        return couchEntry;
    }

    public boolean isHidden() {
        return hidden;
    }

}
