/*
 * Holds a mutable list of e-mail addresses as a DtDataType that round-trips through JSON with the
 * application's shared mapper. The getter hands out the live list, so whatever callers add to it
 * is what dtToJsonString later writes.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

import java.util.ArrayList;
import java.util.List;

/**
 * List of e-mail addresses, empty by default; callers add to the returned list directly.
 */
public class DtEmail implements DtDataType {
    private List<EmailAddress> emails = new ArrayList<>();

    public DtEmail() {
    }

    public List<EmailAddress> getEmails() {
        return emails;
    }

    /**
     * A null passed here replaces the default empty list, and getEmails then returns null.
     */
    public void setEmails(List<EmailAddress> emails) {
        this.emails = emails;
    }

    @SneakyThrows
    @Override
    public DtDataType dtFromJsonString(String jsonString) {
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtEmail.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }
}
