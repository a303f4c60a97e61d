/*
 * Binds one proxyAppTable element, its proxyToTable attribute plus one or more inline
 * proxyAppColumn children, and converts it to a Group whose label is the table and whose
 * attributes are the converted columns.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import java.util.List;
import java.util.stream.Collectors;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ProxyAppTableType {

    @Attribute(name = "proxyToTable", required = true)
    protected String proxyToTable;

    /**
     * required = true makes parsing fail when no proxyAppColumn child is present; the field has no
     * initializer, so on an object built in code it holds null until the setter is called.
     */
    @ElementList(entry = "proxyAppColumn", inline = true, empty = false, required = true)
    protected List<ProxyAppColumnType> proxyAppColumns;

    public String getProxyToTable() {
        return proxyToTable;
    }

    public void setProxyToTable(String proxyToTable) {
        this.proxyToTable = proxyToTable;
    }

    public List<ProxyAppColumnType> getProxyAppColumns() {
		return proxyAppColumns;
	}

	public void setProxyAppColumns(List<ProxyAppColumnType> proxyAppColumns) {
		this.proxyAppColumns = proxyAppColumns;
	}

	/**
	 * Builds one Detail per column through ProxyAppColumnType.toProxyAppColumn, keeping the order
	 * of the parsed elements.
	 */
	public com.talrovik.inviu.ag.config.model.Group toProxyAppTable() {
		com.talrovik.inviu.ag.config.model.Group proxyAppTable = new com.talrovik.inviu.ag.config.model.Group();
        proxyAppTable.setLabel(getProxyToTable());
        proxyAppTable.setAttributes(
                proxyAppColumns.stream().map(ProxyAppColumnType::toProxyAppColumn).collect(Collectors.toList()));
		return proxyAppTable;
	}
}
