/*
 * Holds what is gathered while loading a generation project: the parsed configuration object,
 * per-language string tables from resource XML, drawable and spinner ids, per-table spinner names,
 * language values and raw files. XML is turned into objects by the Simple XML serializer, using
 * annotation converters and EnumValueMatcher. Language identifiers are normalized through one
 * fixed table, so aliases such as "eg" and "il" are filed under "ar" and "iw". parseConfiguration
 * and parseResources wrap their failures in ApiErrorException or ApiErrorWrapperException with a
 * formatted message and the original cause.
 */
package com.talrovik.ag.storage.couch.service.generation;

import com.talrovik.ag.storage.api.error.message.FormattedMessage;
import com.talrovik.ag.storage.couch.util.StringUtils2;
import com.talrovik.ag.storage.couch.service.generation.exceptions.ApiErrorException;
import com.talrovik.ag.storage.couch.service.generation.exceptions.ApiErrorWrapperException;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationType;
import com.talrovik.ag.storage.couch.service.generation.resources.ResourceList;
import com.talrovik.ag.storage.couch.service.generation.resources.ResourceString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.convert.ConvertException;
import org.simpleframework.xml.core.PersistenceException;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;
import org.simpleframework.xml.stream.NodeException;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class GenerationConfiguration {

    private static final Pattern drawablePattern = Pattern.compile("@drawable/(\\w+(\\.9)?)");

    /**
     * Maps accepted language identifiers to the code used for output. getLocalizedValues drops
     * languages that are not in this table, while addLanguageValue and addFile keep unknown ones
     * unchanged.
     */
    private static final Map<String, String> languageCodes;

    static {
        languageCodes = new HashMap<String, String>() {{
            put("", "de");
            put("de", "de");
            put("en", "en");
            put("es", "es");
            put("fr", "fr");
            put("ar", "ar");
            put("eg", "ar");
            put("il", "iw");
            put("iw", "iw");
            put("it", "it");
        }};
    }

    private ConfigurationType configuration;
    private String configurationSource;
    /**
     * Starts with eleven fixed ids, and collectSpinners adds drawable names. The TreeSet keeps
     * them sorted and ignores duplicates.
     */
    private final Set<String> spinnerIds = new TreeSet<>(Arrays.asList("spinner1", "spinner2", "spinner3", "spinner4", "spinner5",
            "spinner6", "spinner7", "spinner8", "spinner9", "spinner10", "appIcon"));
    /**
     * Maps each table name to the sorted set of spinner names it uses.
     */
    private final Map<String, Set<String>> spinnerMappings = new HashMap<>();

    private SortedMap<String, String> resourceValues = new TreeMap<>();
    /**
     * Keyed by the language passed to parseResources; each value maps resource names to strings.
     */
    private Map<String, Map<String, String>> localizedValues = new HashMap<>();
    private Map<String, String> languageValues = new HashMap<>();
    private Map<String, byte[]> files = new HashMap<>();

    public SortedMap<String, String> getResourceValues() {
        return resourceValues;
    }

    public ConfigurationType getConfiguration() {
        return configuration;
    }

    public void parseConfiguration(String configurationContent, boolean rootTag) throws ApiErrorException {
        try {
            // A bare <configuration> tag gets the namespace declarations added and turns off
            // schema validation for this call, whatever rootTag was.
            if (configurationContent.contains("<configuration>")) {
                configurationContent = configurationContent.replace("<configuration>",
                        "<configuration xmlns=\"http://www.obrolio.com/schema/configuration\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
                rootTag = false;
            }
            if (rootTag) {
                // Validation reads the XML from its own byte stream, and both streams are closed
                // even when validation throws.
                InputStream xmlStream = new ByteArrayInputStream(configurationContent.getBytes("UTF-8"));
                InputStream xsdStream = this.getClass().getResourceAsStream("/schema/configuration/configuration.xsd");
                try {
                    StringUtils2.validateXml(xmlStream, xsdStream);
                } finally {
                    IOUtils.closeQuietly(xmlStream);
                    IOUtils.closeQuietly(xsdStream);
                }
                readXml(configurationContent, ConfigurationType.class);
            }
            configuration = parseXml(configurationContent, ConfigurationType.class);
        } catch (SAXException e) {
            // SAXException, typically raised by schema validation, is caught before the generic
            // handler so that it gets its own message.
            throw new ApiErrorException(new FormattedMessage("configuration.xml does not fit configuration.xsd: {0}", e.getMessage()), e);
        } catch (Exception e) {
            // Anything else, including a NullPointerException from null content, is reported as a
            // conversion failure; both cases keep the cause.
            throw new ApiErrorException(new FormattedMessage("configuration.xml can''t be converted to java classes: {0}", e.getMessage()), e);
        }
    }

    public void setConfigurationSource(String configurationSource, boolean replaceDigits) {
        this.configurationSource = configurationSource;
    }

    public void parseResources(String language, String resourceContent) throws ApiErrorWrapperException {
        try {
            // Parsing happens before the map is registered, so a failed parse leaves
            // localizedValues unchanged. A repeated language replaces its earlier map, and a
            // repeated name keeps the last value.
            ResourceList resourceList = parseXml(resourceContent, ResourceList.class);
            Map<String, String> map = new HashMap<>();
            localizedValues.put(language, map);
            for (ResourceString resourceString : resourceList.getStrings()) {
                map.put(resourceString.getName(), resourceString.getValue());
            }
        } catch (Exception e) {
            throw new ApiErrorWrapperException(new FormattedMessage("resources.xml can''t be converted to java classes: {0}", e.getMessage()), e);
        }
    }

    private <T> T parseXml(String content, Class<T> tClass) throws Exception {

        return readXml(content, tClass);
    }

    public <T> T readXml(String content, Class<T> tClass) throws Exception {
        Strategy strategy = new AnnotationStrategy();
        // Creates a new serializer on each call; the strategy honours converter annotations, and
        // the matcher maps enums through fromValue and value.
        Serializer serializer = new Persister(strategy, new EnumValueMatcher());

        T resourceList = serializer.read(tClass, content);

        return resourceList;
    }

    /**
     * The argument is used as a resource name. For each language map holding a non-empty string
     * under that name, the string is stored under the normalized language code. When two
     * identifiers share a code, such as "ar" and "eg", which value remains depends on HashMap
     * iteration order.
     */
    public Map<String, String> getLocalizedValues(String language) {
        Map<String, String> result = new TreeMap<>();
        for (Map.Entry<String, Map<String, String>> entry : localizedValues.entrySet()) {
            String value = entry.getValue().get(language);
            if (StringUtils.isNotEmpty(value) && languageCodes.containsKey(entry.getKey())) {
                result.put(languageCodes.get(entry.getKey()), value);
            }
        }
        return GenerationUtils.mergeSettings(result, null, null);
    }

    public void collectSpinners(String configurationSource) {
        // Each "@drawable/name" in the source adds its name, keeping a ".9" suffix:
        // "@drawable/logo.9" adds "logo.9".
        Matcher matcher = drawablePattern.matcher(configurationSource);
        while (matcher.find()) {
            spinnerIds.add(matcher.group(1));
        }
    }

    public void addSpinnerMapping(String tableName, String spinnerName) {
        // The table is registered even when spinnerName is empty, which leaves it with an empty
        // set.
        if (!spinnerMappings.containsKey(tableName)) {
            spinnerMappings.put(tableName, new TreeSet<String>());
        }
        if (StringUtils.isNotEmpty(spinnerName)) {
            addSpinnerName(spinnerMappings.get(tableName), spinnerName);
        }
    }

    private void addSpinnerName(Set<String> stringSet, String spinnerName) {
        // Both the given name and its mapped form are added, so "spinner_3" stores "spinner_3" and
        // "spinner3"; any other name is stored once.
        stringSet.add(spinnerName);
        if ("spinner_1".equals(spinnerName)) {
            spinnerName = "spinner1";
        } else if ("spinner_2".equals(spinnerName)) {
            spinnerName = "spinner2";
        } else if ("spinner_3".equals(spinnerName)) {
            spinnerName = "spinner3";
        } else if ("spinner_4".equals(spinnerName)) {
            spinnerName = "spinner4";
        } else if ("spinner_5".equals(spinnerName)) {
            spinnerName = "spinner5";
        } else if ("spinner_6".equals(spinnerName)) {
            spinnerName = "spinner6";
        } else if ("spinner_7".equals(spinnerName)) {
            spinnerName = "spinner7";
        } else if ("spinner_8".equals(spinnerName)) {
            spinnerName = "spinner8";
        } else if ("spinner_9".equals(spinnerName)) {
            spinnerName = "spinner9";
        } else if ("spinner_10".equals(spinnerName)) {
            spinnerName = "spinner10";
        } else if ("app_icon".equals(spinnerName)) {
            spinnerName = "appIcon";
        }
        stringSet.add(spinnerName);
    }

    public void addLanguageValue(String name, String value) {
        // For example, "eg" is stored under "ar", while an unknown name such as "pt" is stored as
        // given.
        languageValues.put(languageCodes.containsKey(name) ? languageCodes.get(name) : name, value);
    }

    public void addFile(String language, String fileName, byte[] content) {
        files.put(resourcePath(language, fileName), content);
    }

    private String resourcePath(String language, String fileName) {
        // For example, language "il" and file "strings.xml" give "iw/strings.xml".
        return (languageCodes.containsKey(language) ? languageCodes.get(language) : language) + "/" + fileName;
    }
}
