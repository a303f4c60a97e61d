/*
 * Extends RecordAccessFilter with a list of role names, stored as given and left out of the JSON
 * when null.
 */
package com.talrovik.ag.storage.api.entity.filter;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Defines rules for filtering records based on the user's roles.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecordRoleAccessFilter extends RecordAccessFilter {

    private List<String> roles;

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }
}
