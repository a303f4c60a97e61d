package com.talrovik.ag.storage.api.setting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.talrovik.ag.storage.api.definition.DataField;

/**
 * Restricts uploaded files based on their file types/extensions.
 *
 */
public class FileExtensionSetting extends ValidationSetting {

    /**
     * Maps each file type key to its list of extensions, written without the dot. The keys become
     * the selectable options in getFields.
     */
    private Map<String, List<String>> extensionsMap;

    /**
     * Default constructor.
     *
     * @param name name of the setting
     * @param enabled whether the setting is enabled
     * @param extensionsMap mapping of extensions
     * @param field field to be used for values
     * @param errorMessage error message to be displayed on incorrect data entry
     */
    public FileExtensionSetting(String name, boolean enabled, Map<String, List<String>> extensionsMap, String field, String errorMessage) {
        super(name, enabled, false, null,  Collections.singletonList(field), errorMessage);
        this.extensionsMap = extensionsMap;
    }

    /**
     * Sets the file types to be checked against.
     *
     * @param extensions file types to restrict elements to
     * @return this setting
     */
    @SuppressWarnings("unchecked")
    public FileExtensionSetting withExtensions(Collection<String> extensions) {
        // Marks the value as an array before storing it, because matchesValue accepts only a
        // collection setting value.
        setArray(true);
        setSettingValue(extensions);
        return this;
    }

    @Override
    protected boolean matchesValue(Object columnValue, Object settingValue) {
        // Only a collection setting value is supported. Any other value, including null, reaches
        // the exception below.
        if(settingValue instanceof Collection<?>) {
            Collection<String> extensions = (Collection<String>)settingValue;
            if(columnValue instanceof Map<?,?>) {
                final Map<String, Object> val = (Map<String, Object>) columnValue;

                // A value with a non-empty id passes without any filename check.
                if (StringUtils.isNotEmpty((String)val.get("id")))
                    return true;

                // Without an id, a missing or non-string filename fails the check.
                if (val.get("filename") instanceof String)
                    return matchesExtension((String)val.get("filename"), extensions);
                else
                    return false;
            } else {
                return false;
            }
        }

        throw new IllegalArgumentException("settingValue is not a list");
    }

    /**
     * Setting entries are file type keys, not extensions, and keys absent from extensionsMap are
     * skipped. The suffix comparison ignores case: "Report.PDF" matches extension "pdf" because
     * ".pdf" is compared.
     */
    private boolean matchesExtension(String filename, Collection<String> extensions) {
        for(String ext : extensions) {
            if(extensionsMap.containsKey(ext)) {
                List<String> filetypeExtensions = extensionsMap.get(ext);
                for(String e : filetypeExtensions) {
                    if(filename.toLowerCase().endsWith("." + e.toLowerCase()))
                        return true;
                }
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return "FileExtensionSetting{" +
                "extensionsMap=" + extensionsMap +
                '}';
    }

    @Override
    /**
     * Gets associated fields of the setting.
     *
     * @return the associated {@link DataField}s
     */
    public List<DataField> getFields() {
        // The options are copied into a new list, so callers cannot alter the map's key set
        // through it.
        return Collections.singletonList(DataField.createMultipleSelect("_root", new ArrayList<>(extensionsMap.keySet())));
    }

    @Override
    public String getId() {
        return "fileExtension";
    }

    @Override
    protected boolean isViolated(Object oldValue, Object newValue) {
        return false;
    }
}
