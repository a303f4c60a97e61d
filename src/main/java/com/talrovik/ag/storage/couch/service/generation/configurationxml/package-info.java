/**
 * Sets the JAXB namespace for this package, with elements namespace-qualified and attributes left
 * unqualified.
 */
@XmlSchema(attributeFormDefault = XmlNsForm.UNQUALIFIED, elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://www.appvendor.example/schema/configuration")
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
