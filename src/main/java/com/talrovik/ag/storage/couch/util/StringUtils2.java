/*
 * Static string helpers: a Base32 encoding whose padding is written as 0 so the result is
 * alphanumeric, its inverse, a random hex id, an entry name built from a request id, XML schema
 * validation, and picking the shortest string a filter accepts.
 */
package com.talrovik.ag.storage.couch.util;

import com.talrovik.ag.storage.api.entity.requests.CreateEntryRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.codec.binary.Base32;
import org.xml.sax.SAXException;

public class StringUtils2 {


    private static final Pattern alphanumericPattern = Pattern.compile("[a-zA-Z0-9]+");

    public static String encodeBase32(String s) {
        try {
            // Base32 output uses A to Z and 2 to 7 with = padding; since no other 0 can appear,
            // swapping = for 0 lets decodeBase32 restore the padding.
            return new Base32().encodeAsString(s.getBytes("UTF-8")).replaceAll("=","0");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String entryNameFor(CreateEntryRequest entry) {
        // Prefixes e to the id, so id 42 gives e42.
        return  "e" + entry.getId();
    }

    public static String randomId() {
        // A UUID string has four hyphens; removing them leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-","");
    }


    public static String decodeBase32(String s) {
        try {
            // Reverses encodeBase32 by turning every 0 back into = before decoding; the input must
            // come from that encoder.
            return new String(new Base32().decode(s.replaceAll("0","=").getBytes("UTF-8"))
                             , "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A validation failure is thrown as SAXException and an I/O error comes back as a
     * RuntimeException wrapping the cause. The method returns normally only for a document that
     * matches the schema. The streams are not
     * closed here.
     */
    public static void validateXml(InputStream xmlFile, InputStream xsdFile) throws SAXException {
        SchemaFactory factory =
                SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        Schema schema = null;
        try {
            schema = factory.newSchema(new StreamSource(xsdFile));
            Validator validator = schema.newValidator();
            // the validated document may not pull in external DTDs or schemas
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            validator.validate(new StreamSource(xmlFile));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps the first string of least length among those the filter accepts, so ties keep the
     * earlier string in iteration order. A null filter accepts all, and an empty collection or no
     * match returns null.
     */
    public static String shortestMatching(Collection<String> ls, ItemFilter<String> filter) {
        String theOne = null;
        for (String s: ls) {
            if ((filter==null) || (filter.matches(s))) {
                if ((theOne == null) || (s.length() < theOne.length()))
                  theOne = s;
            }
        }
        return theOne;
    }

}
