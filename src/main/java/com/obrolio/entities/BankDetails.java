/*
 * Stores a bank account as a plain string-to-object map, so its entries serialize under the stored
 * row's keys.
 */
package com.obrolio.entities;

import java.util.HashMap;

/**
 * One bank account, kept as map entries as stored in the row, for example under "iban".
 */
public class BankDetails extends HashMap<String, Object> {

    private static final long serialVersionUID = -4416349815123640913L;
}
