/*
 * Implements CouchValueMapper with fixed answers: neither conversion method produces a value, and
 * both column-update checks approve every call.
 */
package com.obrolio.storage.couch.impl;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.changelog.ChangeLog;
import com.talrovik.ag.storage.couch.changelog.OptionalValue;
import com.talrovik.ag.storage.couch.repository.CouchValueMapper;

import java.util.List;
import java.util.Map;

/**
 * {@link CouchValueMapper} implementation that allows all access.
 */
public class AllowAllAccessPolicy implements CouchValueMapper {


    /**
     * Returns null for any column and value, so callers never get an OptionalValue from this
     * mapper.
     */
    @Override
    public OptionalValue toCouchValue(Column column, Object value) {
        return null;
    }

    @Override
    public OptionalValue toCouchValues(List<Column> columns, Map<String, Object> value) {
        return null;
    }

    /**
     * Returns true for any table, user, column and change log without reading the value; the
     * by-name variant below does the same.
     */
    @Override
    public boolean updateColumn(Table table, String userId, Column column, OptionalValue optionalValue, ChangeLog changeLog) {
        return true;
    }

    @Override
    public boolean updateColumnByName(Table table, String userId, String fieldName, OptionalValue optionalValue, ChangeLog changeLog) {
        return true;
    }
}
