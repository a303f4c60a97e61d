/*
 * Binds a record filter that applies to a list of roles and converts it to a
 * RecordRoleAccessFilter, copying the shared action, predicate and flag and merging the localized
 * values of action and predicate into the filter's name map.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.filter.RecordRoleAccessFilter;
import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RecordRoleAccessFilterType extends RecordAccessFilterType {

    /**
     * Unlike the inline lists in this package, the role entries are wrapped in a roles element;
     * required = true makes parsing fail when that element is absent.
     */
    @ElementList(entry = "role", required = true, empty = false, name = "roles")
    protected List<String> roles = new ArrayList<>();

    /**
     * Predicate entries override action entries that share a key, since they are put second; for
     * example action k→"a" and predicate k→"p" leaves k→"p". The roles list reference is handed to
     * the filter as held here.
     */
    public RecordRoleAccessFilter toFilter(GenerationConfiguration configuration) {
        RecordRoleAccessFilter filter = new RecordRoleAccessFilter();
        filter.setMainUserRecordsFiltered(this.mainUserRecordsFiltered);
        filter.setAction(this.action);
        Map<String, String> labelI18nAction = configuration.getLocalizedValues(this.action);
        filter.setPredicate(this.predicate);
        Map<String, String> labelI18nPredicate = configuration.getLocalizedValues(this.predicate);
        Map<String, String> labelI18n = new HashMap<>();
        labelI18n.putAll(labelI18nAction);
        labelI18n.putAll(labelI18nPredicate);
        filter.setNameI18n(labelI18n);
        filter.setRoles(roles);
        return filter;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }
}
