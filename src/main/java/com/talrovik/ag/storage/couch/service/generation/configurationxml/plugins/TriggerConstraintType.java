package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import org.simpleframework.xml.Root;

/**
 * A constraint that triggers a plugin.
 */
@Root(strict = false)
public class TriggerConstraintType {
}
