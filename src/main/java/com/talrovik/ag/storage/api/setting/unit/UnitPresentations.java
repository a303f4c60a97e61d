/*
 * Builds a nested, string-keyed description of the units the application offers for numbers: a
 * table of symbol positions and, for each unit category, the symbols in each measurement system
 * with their resource ids. buildUnitMaps drives it through placementMap and placementValues for
 * the positions and through categoryMaps, which calls addCategory once per handled category with
 * the map returned by that category's catalogue class. Each catalogue class (WeightUnits,
 * LengthUnits, VolumeUnits, GeneralUnits, CurrencyUnits) fills its own static map while the class
 * initializes, so the first getPresentations call on it triggers that work. UnitModule is a
 * ColumnObjectMapper that also registers a NumericPresentationSerializer.
 */
package com.talrovik.ag.storage.api.setting.unit;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.EnumKeyValue;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumericPresentation;
import com.talrovik.inviu.json.ColumnObjectMapper;
import com.talrovik.inviu.json.NumericPresentationSerializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so the class carries no per-instance state and the results depend only
 * on the static catalogues below.
 */
public class UnitPresentations {

    protected static final Logger LOGGER = LoggerFactory.getLogger(UnitPresentations.class);

    /**
     * Built once, when UnitPresentations itself is initialized; the nested catalogue classes
     * initialize separately, on their own first use. The field is not final, so it can be
     * reassigned.
     */
    private static UnitModule MODULE = new UnitModule();

    /**
     * Returns a freshly built map on every call; every map inside it is newly created, so a caller
     * can change the result without touching the shared catalogues. Because the outer map is a
     * TreeMap, iteration yields "UnitOptions" before "UnitPlacement" whatever order they are put
     * in.
     */
    public static Map<String, Object> buildUnitMaps() {
        Map<String, Object> result = new TreeMap<String, Object>();
        // The value is a map from each symbol position's constant name to that constant's value().
        result.put("UnitPlacement", placementMap());
        // The value maps category value() to system value() to a symbol-to-resource-id map, as
        // assembled by addCategory.
        result.put("UnitOptions", categoryMaps());
        return result;
    }

    private static Object placementMap() {
        // Passes every declared SymbolPosition constant, so a constant added to that enum appears
        // here with no further change.
        return placementValues(UnitSetting.SymbolPosition.values());
    }

    /**
     * Adds one entry per constant, name to value(); enum names are unique, so no entry is ever
     * overwritten, and an empty array yields an empty map. The HashMap gives no ordering guarantee
     * to whoever reads it.
     */
    private static Object placementValues(UnitSetting.SymbolPosition[] positions) {
        Map placements = new HashMap();
        for (UnitSetting.SymbolPosition position : positions) {
            placements.put(position.name(), position.value());
        }
        return placements;
    }

    /**
     * Walks the categories in their declaration order but returns a TreeMap keyed by
     * category.value(), so the output is ordered by those strings instead. A category that has no
     * case below falls out of the switch with nothing added, since there is no default branch.
     */
    private static Map<String, Map<String, Map<String, String>>> categoryMaps() {
        TreeMap<String, Map<String, Map<String, String>>> maps = new TreeMap<String, Map<String, Map<String, String>>>();
        for (UnitSetting.UnitCategory category : UnitSetting.UnitCategory.values()) {
            switch (category) {
                case CURRENCY:
                    // For CURRENCY this produces one entry under CURRENCY.value(), containing a
                    // single system (ISO4217.value()) whose map holds twelve codes, each mapped to
                    // itself, for example "GBP" to "GBP".
                    addCategory(UnitSetting.UnitCategory.CURRENCY, maps, CurrencyUnits.getPresentations());
                    break;
                case GENERAL:
                    // Calling getPresentations is the first static-method use of the nested class
                    // here, so, per Java class initialization rules, its static blocks run before
                    // the map is returned.
                    addCategory(UnitSetting.UnitCategory.GENERAL, maps, GeneralUnits.getPresentations());
                    break;
                case LENGTH:
                    addCategory(UnitSetting.UnitCategory.LENGTH, maps, LengthUnits.getPresentations());
                    break;
                case VOLUME:
                    addCategory(UnitSetting.UnitCategory.VOLUME, maps, VolumeUnits.getPresentations());
                    break;
                case WEIGHT:
                    // For WEIGHT this yields two systems: IMPERIAL.value() to
                    // {"t":"ton","st":"stone","lb":"pound","oz":"ounce"} and METRIC.value() to
                    // {"t":"tonne","kg":"kilogram","g":"gram"}.
                    addCategory(UnitSetting.UnitCategory.WEIGHT, maps, WeightUnits.getPresentations());
                    break;
            }
        }
        return maps;
    }

    /**
     * Converts one catalogue into the nested string form and stores it in maps under
     * category.value(). It expects non-null arguments and a non-null EnumKeyValue on every
     * presentation. An empty catalogue still stores an empty systems map for the category.
     */
    public static void addCategory(UnitSetting.UnitCategory category, Map<String, Map<String, Map<String, String>>> maps, Map<UnitSetting.UnitSystem, List<NumericPresentation>> presentationsBySystem) {
        Set<Map.Entry<UnitSetting.UnitSystem, List<NumericPresentation>>> entries = presentationsBySystem.entrySet();
        Map<String, Map<String, String>> systems = new HashMap<String, Map<String, String>>();
        // Systems are visited in the argument map's order, which for the TreeMap catalogues is
        // UnitSystem declaration order, but that order is not kept because systems is a HashMap.
        for (Map.Entry<UnitSetting.UnitSystem, List<NumericPresentation>> entry : entries) {
            // A new symbol map for each system keeps equal symbols in different systems apart:
            // weight uses "t" for both ton (IMPERIAL) and tonne (METRIC) without either
            // overwriting the other.
            Map<String, String> keys = new HashMap<String, String>();
            UnitSetting.UnitSystem system = entry.getKey();
            for (NumericPresentation presentation : entry.getValue()) {
                String resourceId = presentation.getEnumKeyValue().getResourceId();
                // Maps the display key to its resource id, for example "lb" to "pound". If two
                // presentations in one system shared a key, the later one in the list would
                // replace the earlier.
                keys.put(presentation.getEnumKeyValue().getKey(), resourceId);
            }
            // Two systems with the same value() string would collapse into one entry, with the one
            // visited last kept.
            systems.put(system.value(), keys);
        }
        // Any earlier entry for the same category value is replaced wholesale, not merged.
        maps.put(category.value(), systems);
    }

    /**
     * Weight catalogue with four IMPERIAL and three METRIC entries. Its static field initializers
     * and the two static blocks run once, top to bottom in source order, during class
     * initialization.
     */
    public static class WeightUnits {

        /**
         * Must stay declared above both static blocks: they put into it, and if it were declared
         * after them it would still be null when they run, failing class initialization with an
         * ExceptionInInitializerError.
         */
        private static final Map<UnitSetting.UnitSystem, List<NumericPresentation>> PRESENTATIONS_BY_SYSTEM = new TreeMap<UnitSetting.UnitSystem, List<NumericPresentation>>();

        public static Map<UnitSetting.UnitSystem, List<NumericPresentation>> getPresentations() {
            // Returns the shared map itself, not a copy, so any change a caller makes is seen by
            // every later call, buildUnitMaps included.
            return PRESENTATIONS_BY_SYSTEM;
        }

        /**
         * Only this first key is created in its declaration; the rest are created in the block.
         * Either way works because a static final field need only be assigned exactly once before
         * initialization ends, and this initializer runs before the block that calls its setters.
         */
        private static final EnumKeyValue TON_KEY = new EnumKeyValue();
        private static final EnumKeyValue STONE_KEY;
        private static final EnumKeyValue POUND_KEY;
        private static final EnumKeyValue OUNCE_KEY;

        /**
         * Public constants assigned inside the static block below; the compiler requires each to
         * be definitely assigned there exactly once.
         */
        public static final NumericPresentation TON;
        public static final NumericPresentation STONE;
        public static final NumericPresentation POUND;
        public static final NumericPresentation OUNCE;

        static {
            TON_KEY.setResourceId("ton");
            TON_KEY.setKey("t");
            STONE_KEY = new EnumKeyValue();
            STONE_KEY.setResourceId("stone");
            STONE_KEY.setKey("st");
            POUND_KEY = new EnumKeyValue();
            POUND_KEY.setResourceId("pound");
            POUND_KEY.setKey("lb");
            OUNCE_KEY = new EnumKeyValue();
            OUNCE_KEY.setResourceId("ounce");
            OUNCE_KEY.setKey("oz");

            // List order is insertion order: ton, stone, pound, ounce. That order is what
            // getPresentations exposes, though addCategory does not preserve it.
            List<NumericPresentation> imperialList = new ArrayList<NumericPresentation>();
            // Every weight entry places its symbol TRAILING.
            TON = new NumericPresentation(UnitSetting.UnitCategory.WEIGHT, UnitSetting.UnitSystem.IMPERIAL, TON_KEY, UnitSetting.SymbolPosition.TRAILING);
            imperialList.add(TON);
            STONE = new NumericPresentation(UnitSetting.UnitCategory.WEIGHT, UnitSetting.UnitSystem.IMPERIAL, STONE_KEY, UnitSetting.SymbolPosition.TRAILING);
            imperialList.add(STONE);
            POUND = new NumericPresentation(UnitSetting.UnitCategory.WEIGHT, UnitSetting.UnitSystem.IMPERIAL, POUND_KEY, UnitSetting.SymbolPosition.TRAILING);
            imperialList.add(POUND);
            OUNCE = new NumericPresentation(UnitSetting.UnitCategory.WEIGHT, UnitSetting.UnitSystem.IMPERIAL, OUNCE_KEY, UnitSetting.SymbolPosition.TRAILING);
            imperialList.add(OUNCE);
            PRESENTATIONS_BY_SYSTEM.put(UnitSetting.UnitSystem.IMPERIAL, imperialList);

        }

        /**
         * This initializer runs after the first static block and before the second, by source
         * order, so it is already non-null when the second block calls its setters.
         */
        private static final EnumKeyValue TONNE_KEY = new EnumKeyValue();
        private static final EnumKeyValue KILOGRAM_KEY;
        private static final EnumKeyValue GRAM_KEY;

        public static final NumericPresentation TONNE;
        public static final NumericPresentation KILOGRAM;
        public static final NumericPresentation GRAM;

        static {

            TONNE_KEY.setResourceId("tonne");
            // Same key as TON_KEY; the two are stored under different systems, so addCategory
            // keeps both.
            TONNE_KEY.setKey("t");
            KILOGRAM_KEY = new EnumKeyValue();
            KILOGRAM_KEY.setResourceId("kilogram");
            KILOGRAM_KEY.setKey("kg");
            GRAM_KEY = new EnumKeyValue();
            GRAM_KEY.setResourceId("gram");
            GRAM_KEY.setKey("g");


            List<NumericPresentation> metricList = new ArrayList<NumericPresentation>();
            TONNE = new NumericPresentation(UnitSetting.UnitCategory.WEIGHT, UnitSetting.UnitSystem.METRIC, TONNE_KEY, UnitSetting.SymbolPosition.TRAILING);
            metricList.add(TONNE);
            KILOGRAM = new NumericPresentation(UnitSetting.UnitCategory.WEIGHT, UnitSetting.UnitSystem.METRIC, KILOGRAM_KEY, UnitSetting.SymbolPosition.TRAILING);
            metricList.add(KILOGRAM);
            GRAM = new NumericPresentation(UnitSetting.UnitCategory.WEIGHT, UnitSetting.UnitSystem.METRIC, GRAM_KEY, UnitSetting.SymbolPosition.TRAILING);
            metricList.add(GRAM);

            PRESENTATIONS_BY_SYSTEM.put(UnitSetting.UnitSystem.METRIC, metricList);

        }
    }

    /**
     * Length catalogue following the same pattern as WeightUnits: six IMPERIAL and six METRIC
     * entries, all TRAILING, each system filled by its own static block.
     */
    public static class LengthUnits {

        /**
         * Declared before both static blocks for the same reason as in WeightUnits: the blocks
         * write into it during class initialization.
         */
        private static final Map<UnitSetting.UnitSystem, List<NumericPresentation>> PRESENTATIONS_BY_SYSTEM = new TreeMap<UnitSetting.UnitSystem, List<NumericPresentation>>();

        public static Map<UnitSetting.UnitSystem, List<NumericPresentation>> getPresentations() {
            return PRESENTATIONS_BY_SYSTEM;
        }

        private static final EnumKeyValue MILE_KEY = new EnumKeyValue();
        private static final EnumKeyValue FURLONG_KEY;
        private static final EnumKeyValue YARD_KEY;
        private static final EnumKeyValue FOOT_KEY;
        private static final EnumKeyValue INCH_KEY;
        private static final EnumKeyValue THOUSAND_KEY;

        public static final NumericPresentation MILE;
        public static final NumericPresentation FURLONG;
        public static final NumericPresentation YARD;
        public static final NumericPresentation FOOT;
        public static final NumericPresentation INCH;
        public static final NumericPresentation THOUSAND;

        static {

            MILE_KEY.setResourceId("mile");
            MILE_KEY.setKey("mi");
            FURLONG_KEY = new EnumKeyValue();
            FURLONG_KEY.setResourceId("furlong");
            FURLONG_KEY.setKey("fur");
            YARD_KEY = new EnumKeyValue();
            YARD_KEY.setResourceId("yard");
            YARD_KEY.setKey("yd");
            FOOT_KEY = new EnumKeyValue();
            FOOT_KEY.setResourceId("foot");
            FOOT_KEY.setKey("ft");
            INCH_KEY = new EnumKeyValue();
            INCH_KEY.setResourceId("inch");
            INCH_KEY.setKey("in");
            THOUSAND_KEY = new EnumKeyValue();
            THOUSAND_KEY.setResourceId("thousand");
            THOUSAND_KEY.setKey("th");

            // Order here is mile, furlong, yard, foot, inch, thousand.
            List<NumericPresentation> imperialList = new ArrayList<NumericPresentation>();
            MILE = new NumericPresentation(UnitSetting.UnitCategory.LENGTH, UnitSetting.UnitSystem.IMPERIAL, MILE_KEY, UnitSetting.SymbolPosition.TRAILING);
            imperialList.add(MILE);
            FURLONG = new NumericPresentation(UnitSetting.UnitCategory.LENGTH, UnitSetting.UnitSystem.IMPERIAL, FURLONG_KEY, UnitSetting.SymbolPosition.TRAILING);
            imperialList.add(FURLONG);
            YARD = new NumericPresentation(UnitSetting.UnitCategory.LENGTH, UnitSetting.UnitSystem.IMPERIAL, YARD_KEY, UnitSetting.SymbolPosition.TRAILING);
            imperialList.add(YARD);
            FOOT = new NumericPresentation(UnitSetting.UnitCategory.LENGTH, UnitSetting.UnitSystem.IMPERIAL, FOOT_KEY, UnitSetting.SymbolPosition.TRAILING);
            imperialList.add(FOOT);
            INCH = new NumericPresentation(UnitSetting.UnitCategory.LENGTH, UnitSetting.UnitSystem.IMPERIAL, INCH_KEY, UnitSetting.SymbolPosition.TRAILING);
            imperialList.add(INCH);
            THOUSAND = new NumericPresentation(UnitSetting.UnitCategory.LENGTH, UnitSetting.UnitSystem.IMPERIAL, THOUSAND_KEY, UnitSetting.SymbolPosition.TRAILING);
            imperialList.add(THOUSAND);
            PRESENTATIONS_BY_SYSTEM.put(UnitSetting.UnitSystem.IMPERIAL, imperialList);

        }

        /**
         * Unlike the first key of the other groups, KILOMETRE_KEY has no initializer; all six
         * metric keys are created in the block, which the compiler accepts as long as each is
         * assigned once there.
         */
        private static final EnumKeyValue KILOMETRE_KEY;
        private static final EnumKeyValue METRE_KEY;
        private static final EnumKeyValue DECIMETRE_KEY;
        private static final EnumKeyValue CENTIMETRE_KEY;
        private static final EnumKeyValue MILLIMETRE_KEY;
        private static final EnumKeyValue MICROMETRE_KEY;

        public static final NumericPresentation KILOMETRE;
        public static final NumericPresentation METRE;
        public static final NumericPresentation DECIMETRE;
        public static final NumericPresentation CENTIMETRE;
        public static final NumericPresentation MILLIMETRE;
        public static final NumericPresentation MICROMETRE;

        static {
            KILOMETRE_KEY = new EnumKeyValue();
            KILOMETRE_KEY.setResourceId("kilometre");
            KILOMETRE_KEY.setKey("km");
            METRE_KEY = new EnumKeyValue();
            METRE_KEY.setResourceId("metre");
            METRE_KEY.setKey("m");
            DECIMETRE_KEY = new EnumKeyValue();
            DECIMETRE_KEY.setResourceId("decimetre");
            DECIMETRE_KEY.setKey("dm");
            CENTIMETRE_KEY = new EnumKeyValue();
            CENTIMETRE_KEY.setResourceId("centimetre");
            CENTIMETRE_KEY.setKey("cm");
            MILLIMETRE_KEY = new EnumKeyValue();
            MILLIMETRE_KEY.setResourceId("millimetre");
            MILLIMETRE_KEY.setKey("mm");
            MICROMETRE_KEY = new EnumKeyValue();
            MICROMETRE_KEY.setResourceId("micrometre");
            MICROMETRE_KEY.setKey("um");

            // Order here is kilometre, metre, decimetre, centimetre, millimetre, micrometre.
            List<NumericPresentation> metricList = new ArrayList<NumericPresentation>();
            KILOMETRE = new NumericPresentation(UnitSetting.UnitCategory.LENGTH, UnitSetting.UnitSystem.METRIC, KILOMETRE_KEY, UnitSetting.SymbolPosition.TRAILING);
            metricList.add(KILOMETRE);
            METRE = new NumericPresentation(UnitSetting.UnitCategory.LENGTH, UnitSetting.UnitSystem.METRIC, METRE_KEY, UnitSetting.SymbolPosition.TRAILING);
            metricList.add(METRE);
            DECIMETRE = new NumericPresentation(UnitSetting.UnitCategory.LENGTH, UnitSetting.UnitSystem.METRIC, DECIMETRE_KEY, UnitSetting.SymbolPosition.TRAILING);
            metricList.add(DECIMETRE);
            CENTIMETRE = new NumericPresentation(UnitSetting.UnitCategory.LENGTH, UnitSetting.UnitSystem.METRIC, CENTIMETRE_KEY, UnitSetting.SymbolPosition.TRAILING);
            metricList.add(CENTIMETRE);
            MILLIMETRE = new NumericPresentation(UnitSetting.UnitCategory.LENGTH, UnitSetting.UnitSystem.METRIC, MILLIMETRE_KEY, UnitSetting.SymbolPosition.TRAILING);
            metricList.add(MILLIMETRE);
            MICROMETRE = new NumericPresentation(UnitSetting.UnitCategory.LENGTH, UnitSetting.UnitSystem.METRIC, MICROMETRE_KEY, UnitSetting.SymbolPosition.TRAILING);
            metricList.add(MICROMETRE);
            PRESENTATIONS_BY_SYSTEM.put(UnitSetting.UnitSystem.METRIC, metricList);
        }
    }

    /**
     * Volume catalogue following the same pattern: five IMPERIAL and five METRIC entries, all
     * TRAILING.
     */
    public static class VolumeUnits {

        /**
         * Declared before both static blocks so it exists when they put their lists into it.
         */
        private static final Map<UnitSetting.UnitSystem, List<NumericPresentation>> PRESENTATIONS_BY_SYSTEM = new TreeMap<UnitSetting.UnitSystem, List<NumericPresentation>>();

        public static Map<UnitSetting.UnitSystem, List<NumericPresentation>> getPresentations() {
            return PRESENTATIONS_BY_SYSTEM;
        }

        private static final EnumKeyValue GALLON_KEY = new EnumKeyValue();
        private static final EnumKeyValue QUART_KEY;
        private static final EnumKeyValue PINT_KEY;
        private static final EnumKeyValue GILL_KEY;
        private static final EnumKeyValue FLUID_OUNCE_KEY;

        public static final NumericPresentation GALLON;
        public static final NumericPresentation QUART;
        public static final NumericPresentation PINT;
        public static final NumericPresentation GILL;
        public static final NumericPresentation FLUID_OUNCE;

        static {

            GALLON_KEY.setResourceId("gallon");
            GALLON_KEY.setKey("gal");
            QUART_KEY = new EnumKeyValue();
            QUART_KEY.setResourceId("quart");
            QUART_KEY.setKey("qt");
            PINT_KEY = new EnumKeyValue();
            PINT_KEY.setResourceId("pint");
            PINT_KEY.setKey("pt");
            GILL_KEY = new EnumKeyValue();
            GILL_KEY.setResourceId("gill");
            GILL_KEY.setKey("gi");
            FLUID_OUNCE_KEY = new EnumKeyValue();
            FLUID_OUNCE_KEY.setResourceId("fluidOunce");
            // The key contains a space; addCategory uses it unchanged as a map key.
            FLUID_OUNCE_KEY.setKey("fl oz");

            List<NumericPresentation> imperialList = new ArrayList<NumericPresentation>();
            GALLON = new NumericPresentation(UnitSetting.UnitCategory.VOLUME, UnitSetting.UnitSystem.IMPERIAL, GALLON_KEY, UnitSetting.SymbolPosition.TRAILING);
            imperialList.add(GALLON);
            QUART = new NumericPresentation(UnitSetting.UnitCategory.VOLUME, UnitSetting.UnitSystem.IMPERIAL, QUART_KEY, UnitSetting.SymbolPosition.TRAILING);
            imperialList.add(QUART);
            PINT = new NumericPresentation(UnitSetting.UnitCategory.VOLUME, UnitSetting.UnitSystem.IMPERIAL, PINT_KEY, UnitSetting.SymbolPosition.TRAILING);
            imperialList.add(PINT);
            GILL = new NumericPresentation(UnitSetting.UnitCategory.VOLUME, UnitSetting.UnitSystem.IMPERIAL, GILL_KEY, UnitSetting.SymbolPosition.TRAILING);
            imperialList.add(GILL);
            FLUID_OUNCE = new NumericPresentation(UnitSetting.UnitCategory.VOLUME, UnitSetting.UnitSystem.IMPERIAL, FLUID_OUNCE_KEY, UnitSetting.SymbolPosition.TRAILING);
            imperialList.add(FLUID_OUNCE);
            PRESENTATIONS_BY_SYSTEM.put(UnitSetting.UnitSystem.IMPERIAL, imperialList);

        }

        /**
         * As with the metric length keys, none of these has an initializer; each is created in the
         * block that follows.
         */
        private static final EnumKeyValue HECTOLITRE_KEY;
        private static final EnumKeyValue LITRE_KEY;
        private static final EnumKeyValue DECILITRE_KEY;
        private static final EnumKeyValue MILLILITRE_KEY;
        private static final EnumKeyValue MICROLITRE_KEY;

        public static final NumericPresentation HECTOLITRE;
        public static final NumericPresentation LITRE;
        public static final NumericPresentation DECILITRE;
        public static final NumericPresentation MILLILITRE;
        public static final NumericPresentation MICROLITRE;

        static {
            HECTOLITRE_KEY = new EnumKeyValue();
            HECTOLITRE_KEY.setResourceId("hectolitre");
            // The metric volume keys use an upper-case L; HashMap keys are case-sensitive, so "L"
            // and "l" would count as different symbols.
            HECTOLITRE_KEY.setKey("hL");
            LITRE_KEY = new EnumKeyValue();
            LITRE_KEY.setResourceId("litre");
            LITRE_KEY.setKey("L");
            DECILITRE_KEY = new EnumKeyValue();
            DECILITRE_KEY.setResourceId("decilitre");
            DECILITRE_KEY.setKey("dL");
            MILLILITRE_KEY = new EnumKeyValue();
            MILLILITRE_KEY.setResourceId("millilitre");
            MILLILITRE_KEY.setKey("mL");
            MICROLITRE_KEY = new EnumKeyValue();
            MICROLITRE_KEY.setResourceId("microlitre");
            MICROLITRE_KEY.setKey("uL");


            List<NumericPresentation> metricList = new ArrayList<NumericPresentation>();
            HECTOLITRE = new NumericPresentation(UnitSetting.UnitCategory.VOLUME, UnitSetting.UnitSystem.METRIC, HECTOLITRE_KEY, UnitSetting.SymbolPosition.TRAILING);
            metricList.add(HECTOLITRE);
            LITRE = new NumericPresentation(UnitSetting.UnitCategory.VOLUME, UnitSetting.UnitSystem.METRIC, LITRE_KEY, UnitSetting.SymbolPosition.TRAILING);
            metricList.add(LITRE);
            DECILITRE = new NumericPresentation(UnitSetting.UnitCategory.VOLUME, UnitSetting.UnitSystem.METRIC, DECILITRE_KEY, UnitSetting.SymbolPosition.TRAILING);
            metricList.add(DECILITRE);
            MILLILITRE = new NumericPresentation(UnitSetting.UnitCategory.VOLUME, UnitSetting.UnitSystem.METRIC, MILLILITRE_KEY, UnitSetting.SymbolPosition.TRAILING);
            metricList.add(MILLILITRE);
            MICROLITRE = new NumericPresentation(UnitSetting.UnitCategory.VOLUME, UnitSetting.UnitSystem.METRIC, MICROLITRE_KEY, UnitSetting.SymbolPosition.TRAILING);
            metricList.add(MICROLITRE);
            PRESENTATIONS_BY_SYSTEM.put(UnitSetting.UnitSystem.METRIC, metricList);
        }
    }

    /**
     * General catalogue with a single system, NONE, holding five entries.
     */
    public static class GeneralUnits {

        private static final Map<UnitSetting.UnitSystem, List<NumericPresentation>> PRESENTATIONS_BY_SYSTEM = new TreeMap<UnitSetting.UnitSystem, List<NumericPresentation>>();

        public static Map<UnitSetting.UnitSystem, List<NumericPresentation>> getPresentations() {
            return PRESENTATIONS_BY_SYSTEM;
        }

        private static final EnumKeyValue ITEMS_KEY = new EnumKeyValue();
        private static final EnumKeyValue TOKENS_KEY;
        private static final EnumKeyValue PERCENT_KEY;
        private static final EnumKeyValue COUNT_KEY;
        private static final EnumKeyValue INDEX_KEY;

        /**
         * The fields are declared in a different order from the list built below; only the list
         * order (items, tokens, percent, count, index) reaches getPresentations.
         */
        public static final NumericPresentation ITEMS;
        public static final NumericPresentation COUNT;
        public static final NumericPresentation INDEX;
        public static final NumericPresentation TOKENS;
        public static final NumericPresentation PERCENT;

        static {
            ITEMS_KEY.setResourceId("items");
            ITEMS_KEY.setKey("items");
            TOKENS_KEY = new EnumKeyValue();
            TOKENS_KEY.setResourceId("tokens");
            TOKENS_KEY.setKey("tokens");
            PERCENT_KEY = new EnumKeyValue();
            PERCENT_KEY.setResourceId("percent");
            // Here the key is a symbol rather than a word, while the resource id stays a word.
            PERCENT_KEY.setKey("%");
            COUNT_KEY = new EnumKeyValue();
            COUNT_KEY.setResourceId("count");
            COUNT_KEY.setKey("count");
            INDEX_KEY = new EnumKeyValue();
            INDEX_KEY.setResourceId("index");
            INDEX_KEY.setKey("#");


            List<NumericPresentation> list = new ArrayList<NumericPresentation>();
            ITEMS = new NumericPresentation(UnitSetting.UnitCategory.GENERAL, UnitSetting.UnitSystem.NONE, ITEMS_KEY, UnitSetting.SymbolPosition.TRAILING);
            list.add(ITEMS);
            TOKENS = new NumericPresentation(UnitSetting.UnitCategory.GENERAL, UnitSetting.UnitSystem.NONE, TOKENS_KEY, UnitSetting.SymbolPosition.TRAILING);
            list.add(TOKENS);
            PERCENT = new NumericPresentation(UnitSetting.UnitCategory.GENERAL, UnitSetting.UnitSystem.NONE, PERCENT_KEY, UnitSetting.SymbolPosition.TRAILING);
            list.add(PERCENT);
            COUNT = new NumericPresentation(UnitSetting.UnitCategory.GENERAL, UnitSetting.UnitSystem.NONE, COUNT_KEY, UnitSetting.SymbolPosition.TRAILING);
            list.add(COUNT);
            // INDEX is the only presentation in this file placed LEADING; every other entry is
            // TRAILING.
            INDEX = new NumericPresentation(UnitSetting.UnitCategory.GENERAL, UnitSetting.UnitSystem.NONE, INDEX_KEY, UnitSetting.SymbolPosition.LEADING);
            list.add(INDEX);
            // Being the only system here, NONE produces a single system entry when addCategory
            // processes GENERAL.
            PRESENTATIONS_BY_SYSTEM.put(UnitSetting.UnitSystem.NONE, list);
        }

    }

    /**
     * Currency catalogue with twelve entries, all under ISO4217 and all TRAILING.
     */
    public static class CurrencyUnits {

        private static final Map<UnitSetting.UnitSystem, List<NumericPresentation>> PRESENTATIONS_BY_SYSTEM = new TreeMap<UnitSetting.UnitSystem, List<NumericPresentation>>();

        public static Map<UnitSetting.UnitSystem, List<NumericPresentation>> getPresentations() {
            return PRESENTATIONS_BY_SYSTEM;
        }

        private static final EnumKeyValue GBP_KEY = new EnumKeyValue();
        private static final EnumKeyValue AUD_KEY;
        private static final EnumKeyValue USD_KEY;
        private static final EnumKeyValue EUR_KEY;
        private static final EnumKeyValue CHF_KEY;
        private static final EnumKeyValue RUB_KEY;
        private static final EnumKeyValue PLN_KEY;
        private static final EnumKeyValue RON_KEY;
        private static final EnumKeyValue HRK_KEY;
        private static final EnumKeyValue CZK_KEY;
        private static final EnumKeyValue DKK_KEY;
        private static final EnumKeyValue NOK_KEY;

        /**
         * List order is set by the block below (GBP, EUR, AUD, USD, CHF, RUB, PLN, RON, HRK, CZK,
         * DKK, NOK), not by this declaration order or by the order of the keys above.
         */
        public static final NumericPresentation GBP;
        public static final NumericPresentation EUR;
        public static final NumericPresentation AUD;
        public static final NumericPresentation USD;
        public static final NumericPresentation CHF;
        public static final NumericPresentation RUB;
        public static final NumericPresentation PLN;
        public static final NumericPresentation RON;
        public static final NumericPresentation HRK;
        public static final NumericPresentation CZK;
        public static final NumericPresentation DKK;
        public static final NumericPresentation NOK;


        static {
            // For every currency, the resource id and the key are the same string, so the symbol
            // map addCategory builds maps each code to itself.
            GBP_KEY.setResourceId("GBP");
            GBP_KEY.setKey("GBP");
            AUD_KEY = new EnumKeyValue();
            AUD_KEY.setResourceId("AUD");
            AUD_KEY.setKey("AUD");
            USD_KEY = new EnumKeyValue();
            USD_KEY.setResourceId("USD");
            USD_KEY.setKey("USD");
            EUR_KEY = new EnumKeyValue();
            EUR_KEY.setResourceId("EUR");
            EUR_KEY.setKey("EUR");
            CHF_KEY = new EnumKeyValue();
            CHF_KEY.setResourceId("CHF");
            CHF_KEY.setKey("CHF");
            RUB_KEY = new EnumKeyValue();
            RUB_KEY.setResourceId("RUB");
            RUB_KEY.setKey("RUB");
            PLN_KEY = new EnumKeyValue();
            PLN_KEY.setResourceId("PLN");
            PLN_KEY.setKey("PLN");
            RON_KEY = new EnumKeyValue();
            RON_KEY.setResourceId("RON");
            RON_KEY.setKey("RON");
            HRK_KEY = new EnumKeyValue();
            HRK_KEY.setResourceId("HRK");
            HRK_KEY.setKey("HRK");
            CZK_KEY = new EnumKeyValue();
            CZK_KEY.setResourceId("CZK");
            CZK_KEY.setKey("CZK");
            DKK_KEY = new EnumKeyValue();
            DKK_KEY.setResourceId("DKK");
            DKK_KEY.setKey("DKK");
            NOK_KEY = new EnumKeyValue();
            NOK_KEY.setResourceId("NOK");
            NOK_KEY.setKey("NOK");


            List<NumericPresentation> list = new ArrayList<NumericPresentation>();
            GBP = new NumericPresentation(UnitSetting.UnitCategory.CURRENCY, UnitSetting.UnitSystem.ISO4217, GBP_KEY, UnitSetting.SymbolPosition.TRAILING);
            list.add(GBP);
            EUR = new NumericPresentation(UnitSetting.UnitCategory.CURRENCY, UnitSetting.UnitSystem.ISO4217, EUR_KEY, UnitSetting.SymbolPosition.TRAILING);
            list.add(EUR);
            AUD = new NumericPresentation(UnitSetting.UnitCategory.CURRENCY, UnitSetting.UnitSystem.ISO4217, AUD_KEY, UnitSetting.SymbolPosition.TRAILING);
            list.add(AUD);
            USD = new NumericPresentation(UnitSetting.UnitCategory.CURRENCY, UnitSetting.UnitSystem.ISO4217, USD_KEY, UnitSetting.SymbolPosition.TRAILING);
            list.add(USD);
            CHF = new NumericPresentation(UnitSetting.UnitCategory.CURRENCY, UnitSetting.UnitSystem.ISO4217, CHF_KEY, UnitSetting.SymbolPosition.TRAILING);
            list.add(CHF);
            RUB = new NumericPresentation(UnitSetting.UnitCategory.CURRENCY, UnitSetting.UnitSystem.ISO4217, RUB_KEY, UnitSetting.SymbolPosition.TRAILING);
            list.add(RUB);
            PLN = new NumericPresentation(UnitSetting.UnitCategory.CURRENCY, UnitSetting.UnitSystem.ISO4217, PLN_KEY, UnitSetting.SymbolPosition.TRAILING);
            list.add(PLN);
            RON = new NumericPresentation(UnitSetting.UnitCategory.CURRENCY, UnitSetting.UnitSystem.ISO4217, RON_KEY, UnitSetting.SymbolPosition.TRAILING);
            list.add(RON);
            HRK = new NumericPresentation(UnitSetting.UnitCategory.CURRENCY, UnitSetting.UnitSystem.ISO4217, HRK_KEY, UnitSetting.SymbolPosition.TRAILING);
            list.add(HRK);
            CZK = new NumericPresentation(UnitSetting.UnitCategory.CURRENCY, UnitSetting.UnitSystem.ISO4217, CZK_KEY, UnitSetting.SymbolPosition.TRAILING);
            list.add(CZK);
            DKK = new NumericPresentation(UnitSetting.UnitCategory.CURRENCY, UnitSetting.UnitSystem.ISO4217, DKK_KEY, UnitSetting.SymbolPosition.TRAILING);
            list.add(DKK);
            NOK = new NumericPresentation(UnitSetting.UnitCategory.CURRENCY, UnitSetting.UnitSystem.ISO4217, NOK_KEY, UnitSetting.SymbolPosition.TRAILING);
            list.add(NOK);
            // ISO4217 is the only system filled here, so CURRENCY gets one system entry.
            PRESENTATIONS_BY_SYSTEM.put(UnitSetting.UnitSystem.ISO4217, list);


        }


    }

    /**
     * A ColumnObjectMapper whose handler hook also adds a NumericPresentationSerializer. It is
     * declared final, so it cannot be subclassed further.
     */
    public static final class UnitModule extends ColumnObjectMapper {
        @Override
        protected void registerHandlers(SimpleModule module) {
            // Calling the base hook first keeps every handler the base mapper registers; the
            // serializer is then added to the same module.
            super.registerHandlers(module);
            // Jackson's SimpleModule.addSerializer with one argument registers the serializer
            // under the type reported by its handledType().
            module.addSerializer(new NumericPresentationSerializer());
        }

    }
}
