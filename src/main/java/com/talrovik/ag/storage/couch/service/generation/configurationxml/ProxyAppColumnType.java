/*
 * Holds the three required attributes of one proxyAppColumn element and maps them onto a Detail,
 * the leaf of the proxy structure built by ProxyAppTableType.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.inviu.ag.config.model.Detail;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * strict = false lets the parser skip attributes or elements not declared here instead of failing.
 */
@Root(strict = false)
public class ProxyAppColumnType {

	@Attribute(name = "proxyToColumn", required = true)
	protected String proxyToColumn;

	@Attribute(name = "appTable", required = true)
	private String appTable;

	@Attribute(name = "appColumn", required = true)
	private String appColumn;

	public String getProxyToColumn() {
		return proxyToColumn;
	}

	public void setProxyToColumn(String proxyToColumn) {
		this.proxyToColumn = proxyToColumn;
	}

	public String getAppTable() {
		return appTable;
	}

	public void setAppTable(String appTable) {
		this.appTable = appTable;
	}

	public String getAppColumn() {
		return appColumn;
	}

	public void setAppColumn(String appColumn) {
		this.appColumn = appColumn;
	}

    /**
     * The fields land under other names: key gets proxyToColumn, value gets appTable and unit gets
     * appColumn; for example proxyToColumn="a", appTable="t", appColumn="c" yields key "a", value
     * "t", unit "c".
     */
    public Detail toProxyAppColumn() {
        Detail proxyAppColumn = new Detail();
        proxyAppColumn.setUnit(getAppColumn());
        proxyAppColumn.setValue(getAppTable());
        proxyAppColumn.setKey(getProxyToColumn());
        return proxyAppColumn;
	}

}
