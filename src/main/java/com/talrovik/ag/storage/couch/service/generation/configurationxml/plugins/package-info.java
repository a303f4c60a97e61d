/**
 * Sets the package XML namespace, with qualified element names and unqualified attribute names.
 */
@XmlSchema(attributeFormDefault = XmlNsForm.UNQUALIFIED, elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://www.schema-host.example/schema/configuration")
package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
