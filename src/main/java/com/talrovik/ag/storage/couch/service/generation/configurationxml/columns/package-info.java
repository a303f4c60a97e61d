/**
 * Places the column type classes in one XML namespace, qualifying elements with it while leaving
 * attributes unqualified.
 */
@XmlSchema(attributeFormDefault = XmlNsForm.UNQUALIFIED, elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://www.schema-host.example/schema/configuration")
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
