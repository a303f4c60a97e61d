/*
 * Wraps a list of bank accounts as one data type value, which converts to JSON and back with the
 * application's shared Jackson mapper. dtFromJsonString returns a new instance and leaves this one
 * unchanged.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.BankDetails;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

import java.util.ArrayList;
import java.util.List;

/**
 * List of bank accounts, empty by default.
 */
public class DtBankDetails implements DtDataType {
    private List<BankDetails> bankDetails = new ArrayList<>();

    public DtBankDetails() {
    }

    public List<BankDetails> getBankDetails() {
        return bankDetails;
    }

    public void setBankDetails(List<BankDetails> bankDetails) {
        this.bankDetails = bankDetails;
    }

    /**
     * SneakyThrows rethrows Jackson's checked exceptions unchanged without declaring them, so bad
     * JSON reaches the caller as an undeclared throw.
     */
    @SneakyThrows
    @Override
    public DtDataType dtFromJsonString(String jsonString) {
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtBankDetails.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }
}
