/*
 * Holds a list of phone numbers as a DtDataType that round-trips through JSON with the
 * application's shared mapper. Both the constructor and the setter store the caller's list itself,
 * so later changes made through that list show up in this value and in its JSON.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

import java.util.ArrayList;
import java.util.List;

/**
 * List of phone numbers, empty by default; the list passed in is kept, not copied.
 */
public class DtPhoneNumbers implements DtDataType {
    private List<PhoneNumber> phoneNumbers = new ArrayList<>();

    public DtPhoneNumbers() {
    }

    /**
     * A null list is stored as it is and replaces the default empty list.
     */
    public DtPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    @SneakyThrows
    @Override
    public DtDataType dtFromJsonString(String jsonString) {
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtPhoneNumbers.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }
}
