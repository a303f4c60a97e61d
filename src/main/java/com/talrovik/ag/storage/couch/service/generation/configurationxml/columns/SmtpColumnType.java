/*
 * Builds the settings map for an SMTP connector column from four untyped values. None of the
 * fields carries an XML annotation, so the XML reader does not bind them; they take their values
 * through the setters. getSettings passes each value through unchanged, null included, under a key
 * ending in 'Format'.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Root;

/**
 * Class which represents smtp column type configuration
 * <p/>
 *
 */
@Root(strict = false)
public class SmtpColumnType extends DefaultColumnType {

    private Object hostName;

    private Object port;

    private Object sslOption;

    private Object authOption;

    /**
     * Passes the key 'smtpConnector' to DefaultColumnType.
     */
    public SmtpColumnType() {
        super("smtpConnector");
    }

    /**
     * Key names differ from field names: hostName goes under 'hostFormat', port under
     * 'portFormat', sslOption under 'sslFormat' and authOption under 'authFormat'.
     */
    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration config) {
        Map<String, Object> settings = new HashMap<String, Object>();

        settings.put("hostFormat", hostName);
        settings.put("portFormat", port);
        settings.put("sslFormat", sslOption);
        settings.put("authFormat", authOption);

        return settings;
    }

    public Object getHostName() {
        return hostName;
    }

    public void setHostName(Object hostName) {
        this.hostName = hostName;
    }

    public Object getPort() {
        return port;
    }

    public void setPort(Object port) {
        this.port = port;
    }

    public Object getSslOption() {
        return sslOption;
    }

    public void setSslOption(Object sslOption) {
        this.sslOption = sslOption;
    }

    public Object getAuthOption() {
        return authOption;
    }

    public void setAuthOption(Object authOption) {
        this.authOption = authOption;
    }

	}
