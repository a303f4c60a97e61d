/*
 * XML binding for an import menu element, converted into an ImportTableMenuItem carrying the
 * supportsMultiple flag and the base data-menu settings.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.ImportTableMenuItem;
import com.talrovik.ag.storage.api.entity.TableMenuItem;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = ImportTableMenuType.SUB_TYPE)
public class ImportTableMenuType extends TableDataMenuType {

    public static final String SUB_TYPE = "importMenu";

    /**
     * Optional attribute; the constructor's false stays when it is absent.
     */
    @Attribute(name = "supportsMultiple", required = false)
    private boolean supportsMultiple;

    public ImportTableMenuType() {
        this.supportsMultiple = false;
    }

    /**
     * @see TableMenuType#createTableMenuItem()
     */
    @Override
    protected TableMenuItem createTableMenuItem() {
        // Sets supportsMultiple first, then lets the base class apply its type data to the same
        // item.
        ImportTableMenuItem target = new ImportTableMenuItem();

        target.setSupportsMultiple(this.supportsMultiple);

        // set base table data menu data
        super.setTypeOnItem(target);

        return target;
    }

    /**
     * Sets the value of the supportsMultiple property.
     */
    public void setSupportsMultiple(boolean value) {
        this.supportsMultiple = value;
    }

    /**
     * Gets the value of the supportsMultiple property.
     */
    public boolean isSupportsMultiple() {
        return this.supportsMultiple;
    }

    @Override
    public String getSubType() {
        // Same value as the @Root name, keeping the element name and the sub type aligned.
        return SUB_TYPE;
    }
}
