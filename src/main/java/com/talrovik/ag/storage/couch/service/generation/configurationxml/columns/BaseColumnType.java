package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.Visibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Transient;

/**
 * Base column type.
 * 
 */
public abstract class BaseColumnType {

    @Attribute(name = "id", required = false)
    protected String id;

    @Attribute(name = "name", required = false)
    protected String name;

    @Attribute(name = "visibility", required = false)
    protected Visibility visibility;

    /**
     * Not read from the XML; each subclass fixes it through its constructor.
     */
    @Transient
    private String type;

    /**
     * Blocks construction without a type.
     */
    private BaseColumnType() {
    }

    /** Default constructor.
     * 
     * @param type
     *            Type
     */
    public BaseColumnType(String type) {
        this.type = type;
    }


    /** Returns column id. 
     * @return column id
     */
    public String getId() {
        return id;
    }

    /** Sets column id.
     * @param id Column id
     */
    public void setId(String id) {
        this.id = id;
    }

    /** Returns name.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /** Sets name.
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /** Returns visibility.
     * @return the Visibility
     */
    public Visibility getVisibility() {
        // An absent visibility attribute is treated as VISIBLE.
        return ObjectUtils.defaultIfNull(visibility, Visibility.VISIBLE);
    }

    /** Sets visibility.
     * @param visibility the Visibility to set
     */
    public void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }

    /** 
     * Convert into column representation.
     * @param config Generation configuration
     * @return Column representation
     */
    public Column toColumn(GenerationConfiguration config) {
        // The id is used for both column identifiers; the settings come from the subclass
        // override.
        Column c = new Column(getId(), getId(), this.type, getSettings(config));
        c.setVisibility(Column.Visibility.fromValue(getVisibility().value()));
        // The name is treated as a key for localized values rather than as display text.
        c.setNameI18n(config.getLocalizedValues(getName()));
        return c;
    }

    /** Builds main db column settings.
     * @param conf
     *            Generation configuration
     * @return builded settings as a Map object
     */
    protected Map<String, Object> getSettings(GenerationConfiguration conf) {

        return new HashMap<String, Object>();
    }

    /** Add unique inside object.
     * 
     * @param settings
     *            Column settings
     * @param unique
     *            Unique inside collection
     */
    protected void addUniqueInside(Map<String, Object> settings, List<UniqueInsideColumn> unique) {

        // An empty or null list stores null under "uniqueInside" instead of an empty list.
        List<Object> clonedUnique = CollectionUtils.isEmpty(unique) ? null : new ArrayList<Object>(unique.size());
        if (clonedUnique != null) {
            for (UniqueInsideColumn uniqueEl : unique) {
                Map<String, Object> map = new HashMap<String, Object>();
                // Unique-inside references always use the APPLICATION table type, whatever the
                // column's own table type is.
                map.put("category", RefTableType.APPLICATION.formatTableToReference(uniqueEl.getTable()));
                map.put("item", uniqueEl.getColumn());
                clonedUnique.add(map);
            }
        }
        settings.put("uniqueInside", clonedUnique);
    }

    /**
     * Get column type.
     * @return String with column type
     */
    public String getType() {
        return type;
    }
    

}
