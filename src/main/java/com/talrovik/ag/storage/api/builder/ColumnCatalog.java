/*
 * Builds a registry of column data types, keyed by type id, when the class is first loaded. The
 * static block at the bottom describes each type's fields and settings through DataTypeBuilder,
 * and register stores the resulting definition in columnDefinitions, where getColumn looks it up.
 * Option lists such as weekdays, alignments, date filters and SMTP modes are kept as static lists
 * and passed into select fields. Format maps link mime types to file extensions for the file-based
 * types. The mime types for documents are the one part that changes at run time: updateMimeTypes
 * rewrites two shared concurrent maps and keeps an application/zip entry in the zip-aware one.
 */
package com.talrovik.ag.storage.api.builder;

import com.talrovik.ag.storage.api.definition.DataField;
import com.talrovik.ag.storage.api.definition.DataTypeDefinition;
import com.talrovik.ag.storage.api.setting.BankingSetting;
import com.talrovik.ag.storage.api.setting.ColumnRefSetting;
import com.talrovik.ag.storage.api.setting.DateConstraintSetting;
import com.talrovik.ag.storage.api.setting.DecimalPlacesSetting;
import com.talrovik.ag.storage.api.setting.DefaultValueSetting;
import com.talrovik.ag.storage.api.setting.DeltaSetting;
import com.talrovik.ag.storage.api.setting.FileExtensionSetting;
import com.talrovik.ag.storage.api.setting.FixedDefaultValueSetting;
import com.talrovik.ag.storage.api.setting.GeneralSettingGroup;
import com.talrovik.ag.storage.api.setting.IbanSetting;
import com.talrovik.ag.storage.api.setting.KeepLeadingZeroesSetting;
import com.talrovik.ag.storage.api.setting.LengthSetting;
import com.talrovik.ag.storage.api.setting.LocalizedValuesListSetting;
import com.talrovik.ag.storage.api.setting.LogicalDateConstraintSetting;
import com.talrovik.ag.storage.api.setting.MaxDateSetting;
import com.talrovik.ag.storage.api.setting.MaxItemsSetting;
import com.talrovik.ag.storage.api.setting.MaxLengthSetting;
import com.talrovik.ag.storage.api.setting.MaxTimeSetting;
import com.talrovik.ag.storage.api.setting.MaxValueSetting;
import com.talrovik.ag.storage.api.setting.MinDateSetting;
import com.talrovik.ag.storage.api.setting.MinTimeSetting;
import com.talrovik.ag.storage.api.setting.MinValueSetting;
import com.talrovik.ag.storage.api.setting.NumberSignsSetting;
import com.talrovik.ag.storage.api.setting.PhoneNumberSetting;
import com.talrovik.ag.storage.api.setting.PresetValueSetting;
import com.talrovik.ag.storage.api.setting.RegexSetting;
import com.talrovik.ag.storage.api.setting.RegexSetting2;
import com.talrovik.ag.storage.api.setting.RefExcludeSetting;
import com.talrovik.ag.storage.api.setting.SmtpSetting;
import com.talrovik.ag.storage.api.setting.UnchangeableSetting;
import com.talrovik.ag.storage.api.setting.ValuesListSetting;
import com.talrovik.ag.storage.api.setting.AutoEnterSetting;
import com.talrovik.ag.storage.api.setting.unit.UnitPresentations;
import com.talrovik.ag.storage.api.setting.unit.UnitSetting;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumberSign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Has no instance state; every member is static, so the catalog exists once per class loader and
 * is complete as soon as the static block below has run.
 */
public class ColumnCatalog {

    /**
     * Maps each mime type to its list of file extensions, as last passed to updateMimeTypes. It
     * starts empty, and nothing in this class adds to it before that first call.
     */
    public static final ConcurrentMap<String, List<String>> mimeTypes = new ConcurrentHashMap<>();
    /**
     * Holds the same entries as mimeTypes plus an application/zip entry. That entry stays even
     * when a later update drops zip from mimeTypes. The documents type reads its formats from this
     * map.
     */
    public static final ConcurrentMap<String, List<String>> mimeTypesWithZip = new ConcurrentHashMap<>();
    /**
     * These three public lists are the option sets for the port, ssl and auth select fields of
     * smtpConnector. Arrays.asList gives fixed-size lists, so add or remove throws
     * UnsupportedOperationException, but set would change the shared list for every reader.
     */
    public static List<String> sslModes = Arrays.asList("sslNone", "sslStartTls", "sslTls");
    public static List<String> smtpPorts = Arrays.asList("port587", "port25", "port465");
    public static List<String> smtpAuthModes = Arrays.asList("mailAuthNormalPassword", "mailAuthEncryptedPassword", "mailAuthOpenRelay");
    /**
     * Options for the country select of the address type; only these two values are offered.
     */
    private static List<String> countries = Arrays.asList("Oz", "Wonderland");
    /**
     * Used twice by the sex type: once as its select options and again as the choices for its
     * default value, so both always offer the same entries.
     */
    private static List<String> genders = Arrays.asList("male", "female");
    /**
     * Used by the title type both for the select and for the default-value choices, in this order.
     */
    private static List<String> titles = Arrays.asList("miss", "mrs", "ms", "mr");
    /**
     * Ordered monday to sunday; the weekday type's select keeps this order because the list is
     * passed in unchanged.
     */
    private static List<String> weekdays = Arrays.asList("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday");
    /**
     * Recurrence options offered by the frequency type's select.
     */
    private static List<String> frequencies = Arrays.asList("hourly", "daily", "weekly", "biWeekly", "triWeekly", "monthly",
            "quarterly", "halfYearly", "yearly", "biYearly", "threeYearly", "fourYearly", "fiveYearly");
    /**
     * Options for the defaultFilter setting of the date and dateTime types; createSelectWithFlag
     * receives the list together with a false flag.
     */
    private static List<String> dateFilters = Arrays.asList("today", "yesterday", "lastWeek", "currentWeek", "nextWeek", "lastMonth", "currentMonth", "nextMonth",
            "prevyear", "thisyear", "nextYear", "prevQuarter", "currentQuarter", "nextQuarter", "untilYesterday", "untilToday",
            "fromToday", "untilTomorrow", "fromTomorrow");
    /**
     * Choices for the autoEnter setting of the date type, paired there with an integer dayOffset
     * field.
     */
    private static List<String> autoEnterOptions = Arrays.asList("today", "yesterday", "tomorrow", "todayPlus", "todayMinus"
            , "singleDate");
    /**
     * Shared by the horizontalAlignment setting of text, listOfText, date, time, dateTime, number,
     * assignment and counter.
     */
    private static List<String> alignments = Arrays.asList("left", "center", "right");
    /**
     * Options for the number type's thousandsDelimiter select.
     */
    private static List<String> thousandsDelimiterModes = Arrays.asList("show", "hide", "account");
    /**
     * Has a single entry, so the assignment type's "type" select offers exactly one choice.
     */
    private static List<String> assignmentTypeOptions = Arrays.asList("other");
    /**
     * Choices for the date type's logicalDateConstraint, paired there with an integer
     * logicalOffset field.
     */
    private static List<String> logicalDateOptions = Arrays.asList("earlierThanToday", "earlierThanTodayByMax", "todayOrEarlier", "laterThanToday", "laterThanTodayByMax",
            "todayOrLater", "sameWeekday", "inRange");
    /**
     * Choices for the date type's fieldComparisonDateConstraint, paired with a text
     * comparisonField that names the other field to compare against.
     */
    private static List<String> fieldComparisonOptions = Arrays.asList("earlierThan", "equalOrEarlierThan", "laterThan", "equalOrLaterThan");
    /**
     * Spelled the same as the NumberSign constants that the number type passes as its initial
     * selection, so the multiple-select options and the preset values line up by name.
     */
    private static List<String> numberSigns = Arrays.asList("lessThanZero", "equalToZero", "greaterThanZero");
    private static List<String> unitTypes = Arrays.asList("general", "currency", "length", "volume", "weight");

    /**
     * Returns the shared list itself, not a copy.
     */
    private static List<String> assignmentTypes() {
        return assignmentTypeOptions;
    }

    /**
     * Builds a new map on every call, so callers cannot alter each other's copy. It holds only
     * image/png mapped to png. The signature type calls this twice: once for the formats map and
     * once for the key set given to withExtensions.
     */
    private static LinkedHashMap<String, List<String>> signatureFormats() {
        LinkedHashMap<String, List<String>> formats = new LinkedHashMap<>();
        formats.put("image/png", Collections.singletonList("png"));
        return formats;
    }

    /**
     * LinkedHashMap keeps insertion order, so iteration yields image/jpeg (extensions jpg and
     * jpeg) before image/png (png).
     */
    private static LinkedHashMap<String, List<String>> imageFormats() {
        LinkedHashMap<String, List<String>> formats = new LinkedHashMap<>();
        formats.put("image/jpeg", Arrays.asList("jpg", "jpeg"));
        formats.put("image/png", Collections.singletonList("png"));
        return formats;
    }

    /**
     * Copies the key set into a fresh ArrayList, giving ["image/jpeg", "image/png"] on each call;
     * the caller may modify the result without affecting the catalog.
     */
    public static List<String> imageMimeTypes() {
        return new ArrayList<>(imageFormats().keySet());
    }

    /**
     * Maps only video/mp4 to the mp4 extension. A new map is built on every call.
     */
    private static LinkedHashMap<String, List<String>> videoFormats() {
        LinkedHashMap<String, List<String>> formats = new LinkedHashMap<>();
        formats.put("video/mp4", Collections.singletonList("mp4"));
        return formats;
    }

    /**
     * Returns a new modifiable list, currently ["video/mp4"].
     */
    public static List<String> videoMimeTypes() {
        return new ArrayList<>(videoFormats().keySet());
    }

    // Replaces the known mime types; the zip entry is always kept for documents.
    public static void updateMimeTypes(Map<String, List<String>> newMimeTypes) {
        // Iterates over a HashSet copy of the current keys, so removals inside the loop work
        // against a fixed snapshot rather than the live key set being changed.
        for (String mimeType : new HashSet<>(mimeTypes.keySet())) {
            // A key is dropped only when the new map lacks it; keys present in both are
            // overwritten by the second loop instead.
            if (!newMimeTypes.containsKey(mimeType)) {
                mimeTypes.remove(mimeType);
                // application/zip is removed from mimeTypes but left in mimeTypesWithZip. For
                // example, with mimeTypes {application/pdf, application/zip} and a new map
                // {application/pdf}, zip disappears from mimeTypes and stays in the zip-aware map.
                if (!"application/zip".equals(mimeType)) {
                    mimeTypesWithZip.remove(mimeType);
                }
            }
        }

        // Every entry of the new map goes into both maps, so the two agree on all keys except
        // application/zip.
        for (Map.Entry<String, List<String>> entry : newMimeTypes.entrySet()) {
            // Collections.unmodifiableList wraps the caller's list in a read-only view, so readers
            // of these maps cannot change it; the same view type is stored in both maps.
            mimeTypes.put(entry.getKey(), Collections.unmodifiableList(entry.getValue()));
            mimeTypesWithZip.put(entry.getKey(), Collections.unmodifiableList(entry.getValue()));
        }
        // Adds a zip entry only when none is present. If the new map itself contained
        // application/zip with [zip, zipx], that list wins here. A later update without zip then
        // removes it from mimeTypes, but putIfAbsent keeps [zip, zipx] in mimeTypesWithZip rather
        // than resetting it to [zip].
        mimeTypesWithZip.putIfAbsent("application/zip", Collections.singletonList("zip"));
    }

    /**
     * Hands out the shared concurrent map object itself, not a snapshot. When the static block
     * calls this it is still empty; its zip entry is added by updateMimeTypes.
     */
    private static Map<String, List<String>> zipMimeTypes() {
        return mimeTypesWithZip;
    }

    /**
     * Lists video/mp4 next to audio/mp4, both mapped to the mp4 extension, so the audio type
     * accepts both mime types.
     */
    private static LinkedHashMap<String, List<String>> audioFormats() {
        LinkedHashMap<String, List<String>> formats = new LinkedHashMap<>();
        formats.put("audio/mp4", Collections.singletonList("mp4"));
        formats.put("video/mp4", Collections.singletonList("mp4"));
        return formats;
    }

    /**
     * Returns ["audio/mp4", "video/mp4"] in insertion order, as a fresh list.
     */
    public static List<String> audioMimeTypes() {
        return new ArrayList<>(audioFormats().keySet());
    }

    /**
     * Static initializers run in textual order, so this map must be declared above the static
     * block that fills it through register. LinkedHashMap keeps types in registration order for
     * anyone iterating over it.
     */
    public static final Map<String, DataTypeDefinition> columnDefinitions = new LinkedHashMap<>();

    /**
     * Calls UnitPresentations.buildUnitMaps on each call; the number type's units setting is built
     * from this result.
     */
    private static Map<String, Object> unitDefinitions() {
        return UnitPresentations.buildUnitMaps();
    }

    /**
     * These accessors return the shared static lists directly. The private ones feed the static
     * block, and the public ones let other code read the same option sets.
     */
    private static List<String> countries() {
        return countries;
    }

    private static List<String> genders() {
        return genders;
    }

    private static List<String> titles() {
        return titles;
    }

    public static List<String> weekdays() {
        return weekdays;
    }

    public static List<String> frequencies() {
        return frequencies;
    }

    public static List<String> dateFilters() {
        return dateFilters;
    }

    public static List<String> alignments() {
        return alignments;
    }

    /**
     * Looks the id up exactly as registered, for example "GPS" rather than "gps". Map.get returns
     * null for an id that was never registered.
     */
    public static DataTypeDefinition getColumn(String type) {
        return columnDefinitions.get(type);
    }

    /**
     * Keys by the definition's own id. Registering a second definition with the same id replaces
     * the first, and LinkedHashMap keeps the key at its original position.
     */
    private static void register(DataTypeDefinition definition) {
        columnDefinitions.put(definition.getId(), definition);
    }

    static {

        // Integer root with a length limit. The lengthInterval pattern uses ${min} and ${max}
        // placeholders named like its two INTEGER fields; filled with 3 and 6 it would read
        // .{3,6}. Both settings report the number length error key.
        register(new DataTypeBuilder(false, "editableIdNumber")
                .addField(DataField.FieldType.INTEGER, "_root")
                .addSetting(new LengthSetting("len", false, false, Collections.singletonList("_root"), "validation.error.number.len"))
                .addSetting(new RegexSetting2("lengthInterval", false, ".{${min},${max}}", Collections.singletonList("_root"),
                        "validation.error.number.len",
                        Arrays.asList(new DataField(DataField.FieldType.INTEGER, "min"), new DataField(DataField.FieldType.INTEGER, "max"))))
                .getDefinition());

        // Boolean column whose default is fixed to Boolean.FALSE through FixedDefaultValueSetting;
        // it also offers notEditable and a boolean preset for the root.
        register(new DataTypeBuilder(true, "status")
                .addField(DataField.FieldType.BOOLEAN, "_root")
                .addSetting(new FixedDefaultValueSetting("default", Boolean.FALSE, new DataField(DataField.FieldType.BOOLEAN, "_root")))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new PresetValueSetting("preset", false, "_root", new DataField(DataField.FieldType.BOOLEAN, "_root")))
                .getDefinition());

        // A single text field holding a user id; it declares no settings.
        register(new DataTypeBuilder(false, "statusCompletedBy")
                .addField(DataField.FieldType.TEXT, "userId")
                .getDefinition());

        // Built with the extra true flag like the list types. Each entry holds a sender id, a
        // timestamp and the message text, with no settings.
        register(new DataTypeBuilder(false, "message", true)
                .addField(DataField.FieldType.TEXT, "fromUserId")
                .addField(DataField.FieldType.TIMESTAMP, "timestamp")
                .addField(DataField.FieldType.TEXT, "message")
                .getDefinition());

        // Text column. Length, pattern, valuesList and uniqueInside each carry their own error key
        // or options. patternErrors is a MAP field kept beside the pattern setting. uniqueInside
        // starts with an empty option map for its two-level select.
        register(new DataTypeBuilder(true, "text")
                .addField(DataField.FieldType.TEXT, "_root")
                .addSetting(new MaxLengthSetting("len",
                        false,
                        false,
                        Collections.singletonList("_root"),
                        "validation.error.text.len"))
                .addSetting(new GeneralSettingGroup("multiline", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new GeneralSettingGroup("displaySeparateLinesWithPipe", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new GeneralSettingGroup("horizontalAlignment", false, false, DataField.createSelect("_root", alignments())))
                .addSetting(new RegexSetting("pattern", false, false, "validation.error.text.pattern"))
                .addSetting(new GeneralSettingGroup("patternErrors", false, false, Collections.singletonList(new DataField(DataField.FieldType.MAP, "_root"))))
                .addSetting(new ValuesListSetting("valuesList", false,
                        Collections.singletonList(new DataField(DataField.FieldType.TEXT, "_root")),
                        Collections.singletonList("_root"),
                        "validation.error.text.valuesList"))
                .addSetting(new UnchangeableSetting(true, "uniqueInside", false, true, DataField.createTwoLevelSelect("_root", new HashMap())))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new PresetValueSetting("preset", false, "_root", new DataField(DataField.FieldType.TEXT, "_root")))
                .getDefinition());

        // Shares most of its settings with text and adds maxItems. It has no valuesList,
        // uniqueInside or preset.
        register(new DataTypeBuilder(true, "listOfText", true)
                .addField(DataField.FieldType.TEXT, "_root")
                .addSetting(new MaxItemsSetting("maxItems", false, "validation.error.listOfDates.maxItems"))
                .addSetting(new MaxLengthSetting("len", false, false, Collections.singletonList("_root"), "validation.error.text.len"))
                .addSetting(new GeneralSettingGroup("multiline", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new GeneralSettingGroup("displaySeparateLinesWithPipe", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new GeneralSettingGroup("horizontalAlignment", false, false, DataField.createSelect("_root", alignments())))
                .addSetting(new RegexSetting("pattern", false, false, "validation.error.text.pattern"))
                .addSetting(new GeneralSettingGroup("patternErrors", false, false, Collections.singletonList(new DataField(DataField.FieldType.MAP, "_root"))))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .getDefinition());

        // Latitude and longitude are decimals, each with a bound set through withValue: latitude
        // from -90 to 90, longitude from -180 to 180. A latitude of 91 therefore falls outside the
        // maxLatitude value of 90. The two presets target the latitude and longitude fields
        // separately.
        register(new DataTypeBuilder(true, "GPS")
                .addField(DataField.FieldType.DECIMAL, "latitude")
                .addField(DataField.FieldType.DECIMAL, "longitude")
                .addField(DataField.FieldType.TIMESTAMP, "timestamp")
                .addField(DataField.FieldType.TEXT, "address", false)
                .addSetting(new GeneralSettingGroup("resolve", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new MinValueSetting("minLatitude", false,
                        Collections.singletonList("latitude"),
                        "validation.error.latitude.min",
                        DataField.FieldType.DECIMAL
                ).withValue(-90d))
                .addSetting(new MaxValueSetting("maxLatitude", false,
                        Collections.singletonList("latitude"),
                        "validation.error.latitude.max",
                        DataField.FieldType.DECIMAL
                ).withValue(90d))
                .addSetting(new MinValueSetting("minLongitude", false,
                        Collections.singletonList("longitude"),
                        "validation.error.longitude.min",
                        DataField.FieldType.DECIMAL
                ).withValue(-180d))
                .addSetting(new MaxValueSetting("maxLongitude", false,
                        Collections.singletonList("longitude"),
                        "validation.error.longitude.max",
                        DataField.FieldType.DECIMAL
                ).withValue(180d))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new GeneralSettingGroup("targetAddressColumn", false, false, Collections.singletonList(new DataField(DataField.FieldType.TEXT, "_root"))))
                .addSetting(new PresetValueSetting("presetGpsLatitude", false, "latitude", new DataField(DataField.FieldType.DECIMAL, "_root")))
                .addSetting(new PresetValueSetting("presetGpsLongitude", false, "longitude", new DataField(DataField.FieldType.DECIMAL, "_root")))
                .getDefinition());

        // Composite of a country select plus postcode, house number and city text fields; it has
        // no settings.
        register(new DataTypeBuilder(false, "address")
                .addSelectField("country", countries())
                .addField(DataField.FieldType.TEXT, "postcode")
                .addField(DataField.FieldType.TEXT, "houseNumber")
                .addField(DataField.FieldType.TEXT, "city")
                .getDefinition());

        // Date column with the widest set of settings. minDate and maxDate carry error keys, while
        // autoEnter, logicalDateConstraint and fieldComparisonDateConstraint each pair a value
        // field (day offset, logical offset, comparison field name) with a flagged select of
        // options.
        register(new DataTypeBuilder(true, "date")
                .addField(DataField.FieldType.DATE, "_root")
                .addSetting(new MinDateSetting("minDate", false, Collections.singletonList("_root"), "validation.error.date.min", DataField.FieldType.DATE))
                .addSetting(new MaxDateSetting("maxDate", false, Collections.singletonList("_root"), "validation.error.date.max", DataField.FieldType.DATE))
                .addSetting(new PresetValueSetting("preset", false, "_root", new DataField(DataField.FieldType.TIMESTAMP, "_root")))
                .addSetting(new GeneralSettingGroup("defaultFilter", false, false, DataField.createSelectWithFlag("_root", false, dateFilters())))
                .addSetting(new GeneralSettingGroup("setCurrent", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new UnchangeableSetting(true, "uniqueInside", false, true, DataField.createTwoLevelSelect("_root", new HashMap())))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new AutoEnterSetting("autoEnter", false, new DataField(DataField.FieldType.INTEGER, "dayOffset", false), DataField.createSelectWithFlag("autoEnterDateOption", false, autoEnterOptions)))
                .addSetting(new LogicalDateConstraintSetting("logicalDateConstraint", false, new DataField(DataField.FieldType.INTEGER, "logicalOffset", false), DataField.createSelectWithFlag("logicalDateConstraintOption", false, logicalDateOptions)))
                .addSetting(new DateConstraintSetting("fieldComparisonDateConstraint", false, new DataField(DataField.FieldType.TEXT, "comparisonField", false), DataField.createSelectWithFlag("fieldComparisonDateConstraintOption", false, fieldComparisonOptions)))
                .addSetting(new GeneralSettingGroup("horizontalAlignment", false, false, DataField.createSelect("_root", alignments())))
                .getDefinition());

        // Uses the same min, max and preset settings as date on each item, plus maxItems;
        // auto-enter and the comparison constraints are not offered here.
        register(new DataTypeBuilder(true, "listOfDates", true)
                .addField(DataField.FieldType.DATE, "_root")
                .addSetting(new MaxItemsSetting("maxItems", false, "validation.error.listOfDates.maxItems"))
                .addSetting(new MinDateSetting("minDate", false, Collections.singletonList("_root"), "validation.error.date.min", DataField.FieldType.DATE))
                .addSetting(new MaxDateSetting("maxDate", false, Collections.singletonList("_root"), "validation.error.date.max", DataField.FieldType.DATE))
                .addSetting(new PresetValueSetting("preset", false, "_root", new DataField(DataField.FieldType.TIMESTAMP, "_root")))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .getDefinition());

        // Time column; minTime and maxTime each carry their own error key, and presets use a
        // TIMESTAMP field even though the root is TIME.
        register(new DataTypeBuilder(true, "time")
                .addField(DataField.FieldType.TIME, "_root")
                .addSetting(new MinTimeSetting("minTime", false, Collections.singletonList("_root"), "validation.error.time.min", DataField.FieldType.TIME))
                .addSetting(new MaxTimeSetting("maxTime", false, Collections.singletonList("_root"), "validation.error.time.max", DataField.FieldType.TIME))
                .addSetting(new PresetValueSetting("preset", false, "_root", new DataField(DataField.FieldType.TIMESTAMP, "_root")))
                .addSetting(new GeneralSettingGroup("setCurrent", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new UnchangeableSetting(true, "uniqueInside", false, true, DataField.createTwoLevelSelect("_root", new HashMap())))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new GeneralSettingGroup("horizontalAlignment", false, false, DataField.createSelect("_root", alignments())))
                .getDefinition());

        // List form of time, with the same min, max and preset settings and a maxItems limit under
        // its own error key.
        register(new DataTypeBuilder(true, "listOfTimes", true)
                .addField(DataField.FieldType.TIME, "_root")
                .addSetting(new MaxItemsSetting("maxItems", false, "validation.error.listOfTimes.maxItems"))
                .addSetting(new MinTimeSetting("minTime", false, Collections.singletonList("_root"), "validation.error.time.min", DataField.FieldType.TIME))
                .addSetting(new MaxTimeSetting("maxTime", false, Collections.singletonList("_root"), "validation.error.time.max", DataField.FieldType.TIME))
                .addSetting(new PresetValueSetting("preset", false, "_root", new DataField(DataField.FieldType.TIMESTAMP, "_root")))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .getDefinition());

        // Unlike date and time, the min and max settings here are plain GeneralSettingGroups with
        // DATE or TIME fields and no error key attached in this definition.
        register(new DataTypeBuilder(true, "dateTime")
                .addField(DataField.FieldType.TIMESTAMP, "_root")
                .addSetting(new GeneralSettingGroup("minDate", false, false, Collections.singletonList(new DataField(DataField.FieldType.DATE, "_root"))))
                .addSetting(new GeneralSettingGroup("maxDate", false, false, Collections.singletonList(new DataField(DataField.FieldType.DATE, "_root"))))
                .addSetting(new GeneralSettingGroup("minTime", false, false, Collections.singletonList(new DataField(DataField.FieldType.TIME, "_root"))))
                .addSetting(new GeneralSettingGroup("maxTime", false, false, Collections.singletonList(new DataField(DataField.FieldType.TIME, "_root"))))
                .addSetting(new PresetValueSetting("preset", false, "_root", new DataField(DataField.FieldType.TIMESTAMP, "_root")))
                .addSetting(new GeneralSettingGroup("defaultFilter", false, false, DataField.createSelectWithFlag("_root", false, dateFilters())))
                .addSetting(new GeneralSettingGroup("setCurrent", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new UnchangeableSetting(true, "uniqueInside", false, true, DataField.createTwoLevelSelect("_root", new HashMap())))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new GeneralSettingGroup("horizontalAlignment", false, false, DataField.createSelect("_root", alignments())))
                .getDefinition());

        // List form of dateTime; the min and max limits are likewise stored as plain setting
        // groups, next to maxItems.
        register(new DataTypeBuilder(true, "listOfDateTimes", true)
                .addField(DataField.FieldType.TIMESTAMP, "_root")
                .addSetting(new MaxItemsSetting("maxItems", false, "validation.error.listOfDateTimes.maxItems"))
                .addSetting(new GeneralSettingGroup("minDate", false, false, Collections.singletonList(new DataField(DataField.FieldType.DATE, "_root"))))
                .addSetting(new GeneralSettingGroup("maxDate", false, false, Collections.singletonList(new DataField(DataField.FieldType.DATE, "_root"))))
                .addSetting(new GeneralSettingGroup("minTime", false, false, Collections.singletonList(new DataField(DataField.FieldType.TIME, "_root"))))
                .addSetting(new GeneralSettingGroup("maxTime", false, false, Collections.singletonList(new DataField(DataField.FieldType.TIME, "_root"))))
                .addSetting(new PresetValueSetting("preset", false, "_root", new DataField(DataField.FieldType.TIMESTAMP, "_root")))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .getDefinition());

        // Refers to two other columns. Both references, and the exclude map, are tagged with the
        // type id "dateTime", which matches the dateTime definition registered above.
        register(new DataTypeBuilder(true, "dateTimeDiff")
                .addField(DataField.FieldType.TIMESTAMP, "_root")
                .addSetting(new ColumnRefSetting("dateTime", "fieldStart", true, new DataField(DataField.FieldType.TEXT, "_root")))
                .addSetting(new ColumnRefSetting("dateTime", "fieldEnd", true, new DataField(DataField.FieldType.TEXT, "_root")))
                .addSetting(new RefExcludeSetting("dateTime", "exclude", false, new DataField(DataField.FieldType.MAP, "_root")))
                .addSetting(new UnchangeableSetting(true, "uniqueInside", false, true, DataField.createTwoLevelSelect("_root", new HashMap())))
                .getDefinition());

        // Both min and max settings list "from" and "to", so each endpoint is checked against the
        // same limit, and both use the date error keys.
        register(new DataTypeBuilder(false, "timePeriodDate")
                .addField(DataField.FieldType.TIMESTAMP, "from")
                .addField(DataField.FieldType.TIMESTAMP, "to")
                .addSetting(new MinValueSetting("minDate", false,
                        Arrays.asList("from", "to"),
                        "validation.error.date.min",
                        DataField.FieldType.TIMESTAMP
                ))
                .addSetting(new MaxValueSetting("maxDate", false,
                        Arrays.asList("from", "to"),
                        "validation.error.date.max",
                        DataField.FieldType.TIMESTAMP
                ))
                .addSetting(new PresetValueSetting("presetFrom", false, "from", new DataField(DataField.FieldType.TIMESTAMP, "_root")))
                .addSetting(new PresetValueSetting("presetTo", false, "to", new DataField(DataField.FieldType.TIMESTAMP, "_root")))
                .getDefinition());

        // Same layout as timePeriodDate, but the settings are named minTime and maxTime and use
        // the time error keys.
        register(new DataTypeBuilder(false, "timePeriodTime")
                .addField(DataField.FieldType.TIMESTAMP, "from")
                .addField(DataField.FieldType.TIMESTAMP, "to")
                .addSetting(new MinValueSetting("minTime", false,
                        Arrays.asList("from", "to"),
                        "validation.error.time.min",
                        DataField.FieldType.TIMESTAMP))
                .addSetting(new MaxValueSetting("maxTime", false,
                        Arrays.asList("from", "to"),
                        "validation.error.time.max",
                        DataField.FieldType.TIMESTAMP))
                .addSetting(new PresetValueSetting("presetFrom", false, "from", new DataField(DataField.FieldType.TIMESTAMP, "_root")))
                .addSetting(new PresetValueSetting("presetTo", false, "to", new DataField(DataField.FieldType.TIMESTAMP, "_root")))
                .getDefinition());

        // Applies four bounds to both endpoints: minTime, maxTime, minDate and maxDate. All four
        // share the dateTime error keys, so the key alone does not show whether the date or the
        // time part failed.
        register(new DataTypeBuilder(false, "timePeriodDateTime")
                .addField(DataField.FieldType.TIMESTAMP, "from")
                .addField(DataField.FieldType.TIMESTAMP, "to")
                .addSetting(new MinTimeSetting("minTime", false,
                        Arrays.asList("from", "to"),
                        "validation.error.dateTime.min",
                        DataField.FieldType.TIMESTAMP))
                .addSetting(new MaxTimeSetting("maxTime", false,
                        Arrays.asList("from", "to"),
                        "validation.error.dateTime.max",
                        DataField.FieldType.TIMESTAMP
                ))
                .addSetting(new MinDateSetting("minDate", false,
                        Arrays.asList("from", "to"),
                        "validation.error.dateTime.min",
                        DataField.FieldType.TIMESTAMP
                ))
                .addSetting(new MaxDateSetting("maxDate", false,
                        Arrays.asList("from", "to"),
                        "validation.error.dateTime.max",
                        DataField.FieldType.TIMESTAMP
                ))
                .addSetting(new PresetValueSetting("presetFrom", false, "from", new DataField(DataField.FieldType.TIMESTAMP, "_root")))
                .addSetting(new PresetValueSetting("presetTo", false, "to", new DataField(DataField.FieldType.TIMESTAMP, "_root")))
                .getDefinition());

        // Root is a select over the seven weekdays in list order, with a text preset.
        register(new DataTypeBuilder(true, "weekday", true)
                .addSelectField("_root", weekdays())
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new PresetValueSetting("preset", false, "_root", new DataField(DataField.FieldType.TEXT, "_root")))
                .getDefinition());

        // A TIMESTAMP root bounded by minDuration and maxDuration, which reuse the time error
        // keys.
        register(new DataTypeBuilder(false, "duration")
                .addField(DataField.FieldType.TIMESTAMP, "_root")
                .addSetting(new MinValueSetting(
                        "minDuration", false,
                        Collections.singletonList("_root"),
                        "validation.error.time.min",
                        DataField.FieldType.TIMESTAMP))
                .addSetting(new MaxValueSetting(
                        "maxDuration",
                        false,
                        Collections.singletonList("_root"),
                        "validation.error.time.max",
                        DataField.FieldType.TIMESTAMP))
                .getDefinition());

        // Decimal column. The natural pattern [0-9]+ admits only digits, so "12" fits while "-1"
        // and "1.5" do not. numberSigns starts with all three signs selected and reports the
        // notNegative key. Min and max bounds sit at the end with number-specific error keys.
        register(new DataTypeBuilder(true, "number")
                .addField(DataField.FieldType.DECIMAL, "_root")
                .addSetting(new DecimalPlacesSetting("validation.error.decimalPlaces.max"))
                .addSetting(new RegexSetting2("natural", false, "[0-9]+", Collections.singletonList("_root"),
                        "validation.error.number.natural",
                        Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new NumberSignsSetting("numberSigns", false,
                        Arrays.asList(NumberSign.lessThanZero, NumberSign.equalToZero, NumberSign.greaterThanZero),
                        Collections.singletonList("_root"),
                        "validation.error.number.notNegative",
                        Collections.singletonList(DataField.createMultipleSelect("_root", numberSigns))))
                .addSetting(new GeneralSettingGroup("horizontalAlignment", false, false, DataField.createSelect("_root", alignments())))
                .addSetting(new ValuesListSetting("valuesList", false, Collections.singletonList(new DataField(DataField.FieldType.DECIMAL, "_root")), Collections.singletonList("_root"), "validation.error.text.valuesList"))
                .addSetting(new UnchangeableSetting(true, "uniqueInside", false, true, DataField.createTwoLevelSelect("_root", new HashMap())))
                .addSetting(new DefaultValueSetting("default", false, false, new DataField(DataField.FieldType.DECIMAL, "_root")))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new UnitSetting("units", false, DataField.createUnitPresentation("_root", unitDefinitions())))
                .addSetting(new KeepLeadingZeroesSetting("validation.error.leadingZeroes.min"))
                .addSetting(new GeneralSettingGroup("thousandsDelimiter", false, false, DataField.createSelect("_root", thousandsDelimiterModes)))
                .addSetting(new PresetValueSetting("preset", false, "_root", new DataField(DataField.FieldType.DECIMAL, "_root")))
                .addSetting(new MinValueSetting("minValue", false,
                        Collections.singletonList("_root"),
                        "validation.error.number.min",
                        DataField.FieldType.DECIMAL))
                .addSetting(new MaxValueSetting("maxValue",
                        false,
                        Collections.singletonList("_root"),
                        "validation.error.number.max",
                        DataField.FieldType.DECIMAL))
                .getDefinition());

        // File list restricted to the image formats map, giving jpg, jpeg or png files under
        // image/jpeg and image/png.
        register(new DataTypeBuilder(true, "pictures", true)
                .addField(DataField.FieldType.FILE, "_root")
                .addSetting(new MaxItemsSetting("maxItems", false, "validation.error.pictures.maxItems"))
                .addSetting(new FileExtensionSetting("formats", false, imageFormats(), "_root", "validation.error.file.extension"))
                .addSetting(new UnchangeableSetting(true, "replicate", false, false, new DataField(DataField.FieldType.BOOLEAN, "_root")))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .getDefinition());

        // Its formats setting is built with true in the second argument, unlike the other file
        // types. withExtensions receives the key set of a second, separately built signature map,
        // which is {"image/png"}.
        register(new DataTypeBuilder(true, "signature", true)
                .addField(DataField.FieldType.FILE, "_root")
                .addSetting(new FileExtensionSetting("formats", true, signatureFormats(), "_root", "validation.error.file.extension").withExtensions(signatureFormats().keySet()))
                .addSetting(new MaxItemsSetting("maxItems", false, "validation.error.signature.maxItems"))
                .addSetting(new UnchangeableSetting(true, "replicate", false, false, new DataField(DataField.FieldType.BOOLEAN, "_root")))
                .addSetting(new GeneralSettingGroup("remoteConfirmationEnabled", false, false, new DataField(DataField.FieldType.BOOLEAN, "_root")))
                .getDefinition());

        // File list limited to video/mp4. After its settings it adds a createdOn timestamp and an
        // integer duration field, both with the extra false flag.
        register(new DataTypeBuilder(true, "video", true)
                .addField(DataField.FieldType.FILE, "_root")
                .addSetting(new MaxItemsSetting("maxItems", false, "validation.error.video.maxItems"))
                .addSetting(new FileExtensionSetting("formats", false, videoFormats(), "_root", "validation.error.file.extension"))
                .addSetting(new UnchangeableSetting(true, "replicate", false, false, new DataField(DataField.FieldType.BOOLEAN, "_root")))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addField(DataField.FieldType.TIMESTAMP, "createdOn", false)
                .addField(DataField.FieldType.INTEGER, "duration", false)
                .getDefinition());

        // Same shape as video but with the audio formats map, so both audio/mp4 and video/mp4
        // files are covered.
        register(new DataTypeBuilder(true, "audio", true)
                .addField(DataField.FieldType.FILE, "_root")
                .addSetting(new MaxItemsSetting("maxItems", false, "validation.error.audio.maxItems"))
                .addSetting(new FileExtensionSetting("formats", false, audioFormats(), "_root", "validation.error.file.extension"))
                .addSetting(new UnchangeableSetting(true, "replicate", false, false, new DataField(DataField.FieldType.BOOLEAN, "_root")))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addField(DataField.FieldType.TIMESTAMP, "createdOn", false)
                .addField(DataField.FieldType.INTEGER, "duration", false)
                .getDefinition());

        // The only file type whose formats come from the run-time map, so the accepted document
        // types follow updateMimeTypes instead of a fixed list.
        register(new DataTypeBuilder(true, "documents", true)
                .addField(DataField.FieldType.FILE, "_root")
                .addSetting(new MaxItemsSetting("maxItems", false, "validation.error.documents.maxItems"))
                .addSetting(new FileExtensionSetting("formats", false, zipMimeTypes(), "_root", "validation.error.file.extension"))
                .addSetting(new UnchangeableSetting(true, "replicate", false, false, new DataField(DataField.FieldType.BOOLEAN, "_root")))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .getDefinition());

        // Each entry has optional-flagged name and info fields plus a phone number checked by the
        // phoneNumberFormat setting. A separate preset exists for each of the three fields.
        register(new DataTypeBuilder(true, "phoneNumbers", true)
                .addField(DataField.FieldType.TEXT, "name", false)
                .addField(DataField.FieldType.TEXT, "info", false)
                .addField(DataField.FieldType.TEXT, "phoneNumber")
                .addSetting(new MaxItemsSetting("maxItems", false, "validation.error.phone.maxItems"))
                .addSetting(new PhoneNumberSetting(
                        "phoneNumberFormat",
                        false,
                        Collections.singletonList("phoneNumber"),
                        "validation.error.phoneNumberFormat",
                        Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new UnchangeableSetting(true, "uniqueInside", false, true, DataField.createTwoLevelSelect("_root", new HashMap())))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new PresetValueSetting("presetName", false, "name", new DataField(DataField.FieldType.TEXT, "_root")))
                .addSetting(new PresetValueSetting("presetInfo", false, "info", new DataField(DataField.FieldType.TEXT, "_root")))
                .addSetting(new PresetValueSetting("presetPhone", false, "phoneNumber", new DataField(DataField.FieldType.TEXT, "_root")))
                .getDefinition());

        // Holds an id plus ANY-typed value and original fields. reference and auxiliaryColumns
        // describe what it points to, and dependsOnColumns uses a two-level select that starts
        // empty.
        register(new DataTypeBuilder(true, "pointer")
                .addField(DataField.FieldType.TEXT, "id")
                .addField(DataField.FieldType.ANY, "value", false)
                .addField(DataField.FieldType.ANY, "original", false)
                .addSetting(new UnchangeableSetting(false, "reference", true, false, DataField.createTwoLevelSelect("_root", new HashMap())))
                .addSetting(new UnchangeableSetting(false, "dataType", false, false, new DataField(DataField.FieldType.TEXT, "_root")))
                .addSetting(new GeneralSettingGroup("filterOnParentSelection", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new GeneralSettingGroup("fixValue", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new ValuesListSetting("auxiliaryColumns", false, Collections.singletonList(new DataField(DataField.FieldType.MAP, "_root")), Collections.singletonList("_root"), "validation.error.text.valuesList"))
                .addSetting(new GeneralSettingGroup("dependsOnColumns", false, true, DataField.createTwoLevelSelect("_root", new HashMap())))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .getDefinition());

        // Length rules match editableIdNumber but use the text error key. Three toggles are added:
        // noNumbers [^0-9]+ allows no digit, noCapitalLetters [^A-Z]+ allows no A to Z, and
        // noSpecialCharacters [0-9a-zA-Z]+ allows only ASCII letters and digits.
        register(new DataTypeBuilder(false, "password")
                .addField(DataField.FieldType.PASSWORD, "_root")
                .addSetting(new LengthSetting("len", false, false, Collections.singletonList("_root"), "validation.error.text.len"))
                .addSetting(new RegexSetting2("lengthInterval", false, ".{${min},${max}}", Collections.singletonList("_root"),
                        "validation.error.text.len",
                        Arrays.asList(new DataField(DataField.FieldType.INTEGER, "min"), new DataField(DataField.FieldType.INTEGER, "max"))))
                .addSetting(new RegexSetting2("noNumbers", false, "[^0-9]+", Collections.singletonList("_root"),
                        "validation.error.password.noNumbers",
                        Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new RegexSetting2("noCapitalLetters", false, "[^A-Z]+", Collections.singletonList("_root"),
                        "validation.error.password.noCapitalLetters",
                        Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new RegexSetting2("noSpecialCharacters", false, "[0-9a-zA-Z]+", Collections.singletonList("_root"),
                        "validation.error.password.noSpecialCharacters",
                        Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .getDefinition());

        // Select over titles whose default value must be chosen from the same title list.
        register(new DataTypeBuilder(false, "title")
                .addSelectField("_root", titles())
                .addSetting(new DefaultValueSetting("default", false, false, DataField.createSelect("_root", titles())))
                .getDefinition());

        // Select over genders whose default must come from that same list.
        register(new DataTypeBuilder(false, "sex")
                .addSelectField("_root", genders())
                .addSetting(new DefaultValueSetting("default", false, false, DataField.createSelect("_root", genders())))
                .getDefinition());

        // The email pattern allows a local part of letters, digits and common symbols, then "@",
        // then dot-separated labels. Each label starts and ends with a letter or digit and is at
        // most 63 characters long. A domain without any dot still fits, so "a@b" passes.
        // withDefaults is applied to the regex setting.
        register(new DataTypeBuilder(true, "email", true)
                .addField(DataField.FieldType.TEXT, "name", false)
                .addField(DataField.FieldType.TEXT, "email")
                .addSetting(new MaxItemsSetting("maxItems", false, "validation.error.email.maxItems"))
                .addSetting(new PresetValueSetting("presetEmail", false, "email", new DataField(DataField.FieldType.TEXT, "_root", false)))
                .addSetting(new RegexSetting2("emailFormat",
                        false,
                        "^[a-zA-Z0-9.!#$%&'*+\\/=?^_`{|}~-]+@[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?"
                                + "(?:\\.[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$",
                        Collections.singletonList("email"),
                        "validation.error.email.format",
                        Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))).withDefaults())
                .addSetting(new UnchangeableSetting(true, "uniqueInside", false, true, DataField.createTwoLevelSelect("_root", new HashMap())))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .getDefinition());

        // Links to another table. type, tableId, dataType and nameColumnField are created as
        // unchangeable settings, and type can only be "other". The related-column settings take a
        // single text field rather than a list.
        register(new DataTypeBuilder(true, "assignment", true)
                .addField(DataField.FieldType.TEXT, "id")
                .addField(DataField.FieldType.ANY, "name", false)
                .addField(DataField.FieldType.ANY, "original", false)
                .addSetting(new UnchangeableSetting(false, "type", true, false, DataField.createSelect("_root", assignmentTypes())))
                .addSetting(new UnchangeableSetting(false, "tableId", true, false, new DataField(DataField.FieldType.TEXT, "_root")))
                .addSetting(new UnchangeableSetting(false, "dataType", false, false, new DataField(DataField.FieldType.TEXT, "_root")))
                .addSetting(new UnchangeableSetting(false, "nameColumnField", true, false, new DataField(DataField.FieldType.TEXT, "_root")))
                .addSetting(new GeneralSettingGroup("filterOnParentSelection", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new GeneralSettingGroup("fixValue", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new GeneralSettingGroup("backNameColumnField", false, false, new DataField(DataField.FieldType.TEXT, "_root")))
                .addSetting(new GeneralSettingGroup("relatedColumnName", false, false, new DataField(DataField.FieldType.TEXT, "_root")))
                .addSetting(new GeneralSettingGroup("relatedColumnNameName", false, false, new DataField(DataField.FieldType.TEXT, "_root")))
                .addSetting(new GeneralSettingGroup("horizontalAlignment", false, false, DataField.createSelect("_root", alignments())))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .getDefinition());

        // The pattern asks for six two-character groups of 0-9 or a-f joined by colons, such as
        // 0a:1b:2c:3d:4e:5f. Only lowercase hex letters appear in the character class.
        register(new DataTypeBuilder(true, "iBeacon")
                .addField(DataField.FieldType.TEXT, "_root")
                .addSetting(new RegexSetting2("format", false, "([a-f0-9]{2}:){5}[a-f0-9]{2}", Collections.singletonList("_root"),
                        "validation.error.iBeacon.format",
                        Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))).withDefaults())
                .addSetting(new UnchangeableSetting(true, "uniqueInside", false, true, DataField.createTwoLevelSelect("_root", new HashMap())))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .getDefinition());

        // Text column whose allowed values come from a localized values list, created with true in
        // its second argument, unlike the plain valuesList of text and number.
        register(new DataTypeBuilder(true, "enum", false)
                .addField(DataField.FieldType.TEXT, "_root")
                .addSetting(new LocalizedValuesListSetting("valuesList", true, Collections.singletonList(new DataField(DataField.FieldType.MAP, "_root")), Collections.singletonList("_root"), "validation.error.enum.valuesList"))
                .addSetting(new UnchangeableSetting(true, "uniqueInside", false, true, DataField.createTwoLevelSelect("_root", new HashMap())))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .getDefinition());

        // Integer column with initial and delta values and an unchangeable counterId; it has no
        // validation error keys.
        register(new DataTypeBuilder(true, "counter")
                .addField(DataField.FieldType.INTEGER, "_root")
                .addSetting(new GeneralSettingGroup("horizontalAlignment", false, false, DataField.createSelect("_root", alignments())))
                .addSetting(new GeneralSettingGroup("initial", false, false, Collections.singletonList(new DataField(DataField.FieldType.INTEGER, "_root"))))
                .addSetting(new DeltaSetting("delta", false, false, Collections.singletonList(new DataField(DataField.FieldType.INTEGER, "_root"))))
                .addSetting(new UnchangeableSetting(false, "counterId", true, false, new DataField(DataField.FieldType.TEXT, "_root")))
                .getDefinition());

        // Root is a select over the frequencies list; notEditable is its only setting.
        register(new DataTypeBuilder(true, "frequency", false)
                .addSelectField("_root", frequencies())
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .getDefinition());

        // Holds iban and bic, each checked by its own setting and error key, plus an
        // optional-flagged bankName. maxItems and uniqueInside apply to the whole entry.
        register(new DataTypeBuilder(true, "banking", true)
                .addField(DataField.FieldType.TEXT, "iban")
                .addField(DataField.FieldType.TEXT, "bic")
                .addField(DataField.FieldType.TEXT, "bankName", false)
                .addSetting(new IbanSetting("ibanFormat", false,
                        Collections.singletonList("iban"),
                        "validation.error.banking.iban.format",
                        Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new BankingSetting("bicFormat", false,
                        Collections.singletonList("bic"),
                        "validation.error.banking.bic.format",
                        Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .addSetting(new MaxItemsSetting("maxItems", false, "validation.error.banking.maxItems"))
                .addSetting(new UnchangeableSetting(true, "uniqueInside", false, true, DataField.createTwoLevelSelect("_root", new HashMap())))
                .addSetting(new GeneralSettingGroup("notEditable", false, false, Collections.singletonList(new DataField(DataField.FieldType.BOOLEAN, "_root"))))
                .getDefinition());

        // Settings are interleaved with the fields they check. hostFormat wants one or more labels
        // each ending in a dot, then a final alphanumeric label, so "a.b" fits and a dot-free name
        // does not. The port, ssl and auth selects use the public option lists above, each backed
        // by an SmtpSetting. user and pass close the definition with the extra false flag.
        register(new DataTypeBuilder(true, "smtpConnector", false)
                .addField(DataField.FieldType.TEXT, "host")
                .addSetting(new RegexSetting2("hostFormat", false, "^(?:[a-zA-Z0-9]?[-a-zA-Z0-9]*[a-zA-Z0-9]\\.)+(?:[a-zA-Z0-9]+)$", Collections.singletonList("host"),
                        "validation.error.host.format",
                        Collections.singletonList(new DataField(DataField.FieldType.TEXT, "host"))))
                .addSelectField("port", smtpPorts)
                .addSetting(new SmtpSetting("portFormat", false, Collections.singletonList("port"), "validation.error.smtp.port.format", Collections.singletonList(new DataField(DataField.FieldType.TEXT, "port"))))
                .addSelectField("ssl", sslModes)
                .addSetting(new SmtpSetting("sslFormat", false, Collections.singletonList("ssl"), "validation.error.smtp.ssl.format", Collections.singletonList(new DataField(DataField.FieldType.TEXT, "ssl"))))
                .addSelectField("auth", smtpAuthModes)
                .addSetting(new SmtpSetting("authFormat", false, Collections.singletonList("auth"), "validation.error.smtp.auth.format", Collections.singletonList(new DataField(DataField.FieldType.TEXT, "auth"))))
                .addField(DataField.FieldType.TEXT, "user", false)
                .addField(DataField.FieldType.PASSWORD, "pass", false)
                .getDefinition());
    }
}
