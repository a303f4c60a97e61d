/*
 * Reads a list of inline proxyApp elements and turns it into a Section whose items are built one
 * per entry, in list order, by ProxyAppType.toProxyApp, which in turn builds the nested table and
 * column objects.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.inviu.ag.config.model.Section;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ProxiesType {

    /**
     * Entries sit directly under this element with no wrapper element, and the list is optional;
     * when no entries are present the initializer keeps an empty list.
     */
    @ElementList(entry = "proxyApp", inline = true, empty = false, required=false)
    protected List<ProxyAppType> proxyApps = new ArrayList<>();

    public List<ProxyAppType> getProxyApps() {
        return proxyApps;
    }

    public void setProxyApps(List<ProxyAppType> proxyApps) {
        this.proxyApps = proxyApps;
    }

    /**
     * An empty proxyApps list gives a Section with an empty item list.
     */
    public Section toProxies() {
        Section functions = new Section();
        functions.setItems(proxyApps.stream().map(ProxyAppType::toProxyApp).collect(Collectors.toList()));
        return functions;
    }
}
