/*
 * Restricts a numeric column value to allowed signs: below zero, zero or above zero. The setting
 * value is a list of NumberSign constants or their text forms. resolvePattern splits it into
 * allowed signs and the remaining disallowed ones, and matchesValue rejects a value that falls
 * under any disallowed sign. isViolated decides whether a new allowed list takes away signs that
 * the old one allowed. checkMigration drops a leftover "notNegative" entry from the old column
 * settings in place of checking the change.
 */
package com.talrovik.ag.storage.api.setting;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumberSign;
import com.talrovik.ag.storage.api.definition.DataField;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.error.StorageException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Number signs (positive, zero, negative) validation setting.
 *
 */
public class NumberSignsSetting extends RegexSetting2 {

    /**
     * slf4j logging manager.
     */
    protected final Logger log = LoggerFactory.getLogger(NumberSignsSetting.class);

    /** Flag whether to use common regular pattern matching (instead of explicit comparison with 0). */
    private boolean useRegex = false;

    private List<NumberSign> signs;

       /**
        * The setting value is cast to a raw List, so a non-list throws ClassCastException. Text
        * entries are converted through NumberSign.fromValue, and entries it returns null for are
        * dropped. For [greaterThanZero] the left side holds that constant and the right side holds
        * every other NumberSign constant, such as equalToZero and lessThanZero.
        */
       private static Pair<List<NumberSign>, List<NumberSign>> resolvePattern(Object signsList) {
        List<NumberSign> existingSigns = new ArrayList<>();
        for (Object sign : (List) signsList) {
            if (sign instanceof NumberSign) {
                existingSigns.add((NumberSign) sign);
            } else {
                NumberSign numberSign = NumberSign.fromValue(sign.toString());
                if (numberSign != null) {
                    existingSigns.add(numberSign);
                }
            }
        }
        return Pair.of(existingSigns, missingSigns(existingSigns, Arrays.asList(NumberSign.values())));
    }

    /**
     * Settings constructor.
     *
     * @param name        setting name.
     * @param required    whether setting is required.
     * @param signs       number signs.
     * @param targets     target fields.
     * @param settings    error message.
     * @param fieldsCount filled settings entry data fields.
     */
    public NumberSignsSetting(String name, boolean required, List<NumberSign> signs, List<String> targets,
                              String settings, List<DataField> fieldsCount) {
        super(name, required, null, targets, settings, fieldsCount);
        this.signs = signs;
    }

    @Override
    protected boolean matchesValue(Object columnValue, Object settingValue) {
        Pair<List<NumberSign>, List<NumberSign>> data = resolvePattern(settingValue);
        List<NumberSign> existingSigns = data.getLeft();
        List<NumberSign> missingSigns = data.getRight();
        // Only the disallowed signs are tested, and the first hit rejects the value; when every
        // sign is allowed this list is empty and every value passes.
        for (NumberSign needlessSign : missingSigns) {
            String regex = needlessSign.getRegex();

            boolean matched;
            String value = formatValue(columnValue);

            // useRegex starts as false and is not set anywhere in this class, so the numeric
            // comparison branch below is the one taken unless that changes.
            if (useRegex) {
                matched = value.matches(regex);
            } else {
                // A comma is turned into a dot so that text such as "1,5" parses as 1.5; text that
                // is not a number throws NumberFormatException.
                double d = Double.parseDouble(value.replace(',', '.'));
                switch (needlessSign) {
                    case equalToZero:
                        // With allowed [greaterThanZero] and value -3, the loop reaches
                        // lessThanZero, d < 0 is true, and the value is rejected.
                        matched = d == 0;
                        break;
                    case lessThanZero:
                        matched = d < 0;
                        break;
                    case greaterThanZero:
                        matched = d > 0;
                        break;
                    // A sign constant not listed in this switch never matches, so it cannot reject
                    // a value.
                    default:
                        matched = false;
                }
            }
            if (matched) {
                return false;
            }
        }

        return true;
    }

    /**
     * Number signs the column does not allow.
     *
     * @param signs existing signs.
     * @param all all signs.
     * @return needless signs.
     */
    public static List<NumberSign> missingSigns(List<NumberSign> signs, List<NumberSign> all) {
        // The result keeps the order of all, and membership is decided by equals on the given
        // signs.
        List<NumberSign> needless = new ArrayList<>();
        for (NumberSign numberSign : all) {
            if (!signs.contains(numberSign)) {
                needless.add(numberSign);
            }
        }
        return needless;
    }

    @Override
    public void checkMigration(TableTemplate.SettingMigrationCheck settingDiff) throws StorageException {
        Column column = settingDiff._columnFrom;
        Object oldValue = settingDiff._settingFrom;
        Object newValue = settingDiff._settingTo;
        Table table = settingDiff._table;
        boolean emptyTable = settingDiff._emptyTable;

        // The map returned by getSettings is logged and then has "notNegative" removed from it in
        // the branch below.
        Map<String, Object> oldSetting = column.getSettings();
        log.info("oldSettings for column " + column.getField() + " ==> " + oldSetting.toString());

        Object oldNegativeSetting = oldSetting.get("notNegative");
        log.info("old notNegativeSetting for column " + column.getField() + " ==> " + oldNegativeSetting);

        // an old 'notNegative' setting is removed instead of checking the migration
        if (oldNegativeSetting != null) {
            log.info("Old configuration xml contains a 'notNegative' setting which has been already migrated and so the check for a prior 'numberSigns' is not performed");
            oldSetting.remove("notNegative");
        } else {
            // Only the old-to-new direction is checked here; validateChange throws only for a
            // non-empty table whose setting is not enabled and whose change isViolated reports.
            this.validateChange(table, column, oldValue, newValue, emptyTable);
        }
    }

    @Override
    protected boolean isViolated(Object oldValue, Object newValue) {

        log.info("ruleDecreased(" + valueToString(oldValue) + ", " + valueToString(newValue) + ")");

        // A missing list on either side is treated as an empty list so that both sides can go
        // through the list comparison below.
        if (oldValue == null) {
            oldValue = new ArrayList<>();
        }
        if (newValue == null) {
            newValue = new ArrayList<>();
        }

        boolean changed = oldValue instanceof List
                           && newValue instanceof List;

        // Both lists are sorted in place, so the caller's lists are reordered; this lets the same
        // entries in a different order compare as equal, and entries that cannot be compared with
        // each other throw ClassCastException.
        if (changed) {
            // sort both lists before comparing them
            Collections.sort((List) oldValue);
            Collections.sort((List) newValue);
        }

        boolean match = valuesEqual(oldValue, newValue);

        // Equal values are never a violation; when either side is not a List, any difference is a
        // violation.
        if (match || !changed) {
            return !match;
        }

        // both are list and not equals

        List<NumberSign> newValueList = (List<NumberSign>) newValue;
        List<NumberSign> oldValueList = (List<NumberSign>) oldValue;

        if (oldValueList.isEmpty()) {
            if (newValueList.isEmpty()) {
                return false;
            }

            // Starting from an empty old list, a non-empty new list is a violation unless it holds
            // the name of every NumberSign constant as text; ["greaterThanZero"] lacks
            // "equalToZero" and so returns true.
            for (NumberSign allowedSign : NumberSign.values()) {
                if (!newValueList.contains(allowedSign.name())) {
                    return true;
                }
            }
        } else {

            // An empty new list after a non-empty old one is not treated as a violation.
            if (newValueList.isEmpty()) {
                return false;
            }

            // Dropping a sign is a violation: old [greaterThanZero, equalToZero] and new
            // [greaterThanZero] miss equalToZero and return true.
            for (Object oldValueEntry : oldValueList) {
                if (!newValueList.contains(oldValueEntry)) {
                    return true;
                }
            }
        }

        // Reached when the new list holds every old entry, meaning no allowed sign was lost.
        return false;
    }

    private String valueToString(Object oldValue) {
        return oldValue != null ? oldValue.toString() : "null";
    }
}
