/*
 * Checks PhoneNumberSetting.isValidPhoneNumber: a German local number and an international one
 * pass, a number ending in letters must fail.
 */
package com.talrovik.ag.storage.api.setting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneNumberSettingTest {

    @Test
    public void acceptsGermanLocalAndInternationalRefusesLetters() {
        assertTrue(PhoneNumberSetting.isValidPhoneNumber("030 12345678"));
        assertTrue(PhoneNumberSetting.isValidPhoneNumber("+44 20 7946 0958"));
        // libphonenumber reads the letters as keypad digits and takes the number; the letter check refuses it
        assertFalse(PhoneNumberSetting.isValidPhoneNumber("030 1234ABC"));
    }
}
