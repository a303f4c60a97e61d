/*
 * Holds the four settings that describe how a numeric column is presented, bound to XML by the
 * Simple framework: a unit category, a unit system, an EnumKeyValue and a symbol position. Every
 * element is required, so reading XML that lacks any of them fails instead of leaving a null
 * field. Unknown elements are ignored because the root is not strict. The string constants repeat
 * the element names so other code can refer to them without literals.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.setting.unit.UnitSetting.SymbolPosition;
import com.talrovik.ag.storage.api.setting.unit.UnitSetting.UnitCategory;
import com.talrovik.ag.storage.api.setting.unit.UnitSetting.UnitSystem;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Class which represents numeric presentation configuration
 * <p/>
 *
 */
@Root(strict = false)
public class NumericPresentation {

    @Element(name = "intent", required = true)
    UnitCategory intent;

    @Element(name = "system", required = true)
    UnitSystem system;

    @Element(name = "enumKeyValue", required = true)
    EnumKeyValue enumKeyValue;

    @Element(name = "placement", required = true)
    SymbolPosition placement;

    public static final String SYSTEM = "system";
    public static final String INTENT = "intent";
    public static final String PLACEMENT = "placement";
    public static final String ENUM_KEY_VALUE = "enumKeyValue";

    /**
     * No-argument constructor for the XML reader, which fills the annotated fields after creating
     * the instance.
     */
    public NumericPresentation() {
    }

    public NumericPresentation(UnitCategory intent, UnitSystem system, EnumKeyValue enumKeyValue, SymbolPosition placement) {
        this.intent = intent;
        this.system = system;
        this.enumKeyValue = enumKeyValue;
        this.placement = placement;
    }

    public UnitCategory getIntent() {
        return intent;
    }

    public void setIntent(UnitCategory intent) {
        this.intent = intent;
    }

    public UnitSystem getSystem() {
        return system;
    }

    public void setSystem(UnitSystem system) {
        this.system = system;
    }

    public EnumKeyValue getEnumKeyValue() {
        return enumKeyValue;
    }

    public void setEnumKeyValue(EnumKeyValue enumKeyValue) {
        this.enumKeyValue = enumKeyValue;
    }

    public SymbolPosition getPlacement() {
        return placement;
    }

    public void setPlacement(SymbolPosition placement) {
        this.placement = placement;
    }

}
