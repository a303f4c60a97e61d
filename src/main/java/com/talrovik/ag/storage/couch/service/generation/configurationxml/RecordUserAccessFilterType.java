/*
 * Binds a record filter keyed by a required discriminator attribute and converts it to a
 * RecordUserAccessFilter, copying the shared attributes and building the name map from the
 * localized values of action, predicate and discriminator.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.filter.RecordUserAccessFilter;
import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RecordUserAccessFilterType extends RecordAccessFilterType {

	@Attribute(name = "discriminator", required = true)
	private String discriminator;

	public String getDiscriminator() {
		return discriminator;
	}

	public void setDiscriminator(String discriminator) {
		this.discriminator = discriminator;
	}

    /**
     * The maps are merged in the order action, predicate, discriminator, so for a shared key the
     * discriminator's value wins; for example action k→"x" and discriminator k→"y" leaves k→"y".
     * All three lookups run before the merge, even when a later map overwrites an earlier one's
     * entries.
     */
    public RecordUserAccessFilter toFilter(GenerationConfiguration configuration) {
        RecordUserAccessFilter filter = new RecordUserAccessFilter();
		filter.setMainUserRecordsFiltered(this.mainUserRecordsFiltered);
        filter.setAction(this.action);
        Map<String, String> labelI18nAction = configuration.getLocalizedValues(this.action);
        filter.setPredicate(this.predicate);
        Map<String, String> labelI18nPredicate = configuration.getLocalizedValues(this.predicate);
        filter.setDiscriminator(discriminator);
        Map<String, String> labelI18nDiscriminator = configuration.getLocalizedValues(discriminator);
        Map<String, String> labelI18n = new HashMap<>();
        labelI18n.putAll(labelI18nAction);
        labelI18n.putAll(labelI18nPredicate);
        labelI18n.putAll(labelI18nDiscriminator);
        filter.setNameI18n(labelI18n);
        return filter;
	}

}
