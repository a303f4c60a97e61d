/*
 * String value type holding one shared jasypt text encryptor, whose password is set once when the
 * class loads.
 */
package com.talrovik.ag.storage.api.definition.type;

import org.jasypt.util.text.BasicTextEncryptor;

public class EncryptedTextType implements ValueType<String> {

    private static final BasicTextEncryptor encryptor = new BasicTextEncryptor();

    static {
        encryptor.setPassword("ENCRYPTION_PASSWORD_PLACEHOLDER");
    }

}
