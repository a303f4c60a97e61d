/*
 * Binds one proxyApp element, identified by its proxyAppLegacyId attribute, with its inline
 * proxyAppTable children, and converts it to an Item that sits between the Section built by
 * ProxiesType and the Groups built per table.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.inviu.ag.config.model.Item;

import java.util.List;
import java.util.stream.Collectors;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ProxyAppType {

    @Attribute(name = "proxyAppLegacyId", required = true)
    protected String proxyAppLegacyId;

    @ElementList(entry = "proxyAppTable", inline = true, empty = false, required = true)
    protected List<ProxyAppTableType> proxyAppTables;

    public String getProxyAppLegacyId() {
        return proxyAppLegacyId;
    }

    public void setProxyAppLegacyId(String proxyAppLegacyId) {
        this.proxyAppLegacyId = proxyAppLegacyId;
    }

    public List<ProxyAppTableType> getProxyAppTables() {
		return proxyAppTables;
	}

	public void setProxyAppTables(List<ProxyAppTableType> proxyAppTables) {
		this.proxyAppTables = proxyAppTables;
	}

	/**
	 * The Item's name is the legacy id and its nodes are one Group per table, in list order; for
	 * example an app with tables t1 and t2 gives nodes labelled t1 then t2.
	 */
	public Item toProxyApp() {
		Item proxyApp = new Item();
        proxyApp.setName(getProxyAppLegacyId());
        proxyApp.setNodes(
                proxyAppTables.stream().map(ProxyAppTableType::toProxyAppTable).collect(Collectors.toList()));
		return proxyApp;
	}
}
