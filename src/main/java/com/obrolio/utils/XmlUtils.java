/*
 * Static helpers that read the app's XML files: layout text is walked with an XmlPullParser to
 * collect attribute references, query schemas, variables and preferences, SAX handlers pull out
 * one named string or string array, and Simple XML's Persister loads styles. Each pull-parser
 * method first runs the text through XmlLayoutInflater.stripComments and then loops over parser
 * events until END_DOCUMENT, doing its work on START_TAG. Variables read by parseVariables have
 * their default and element text turned into typed GnValue objects by parseValue, which for most
 * types tries JSON through the shared application mapper before a plain-text fallback. Most parse
 * failures are printed and swallowed, so callers usually get whatever was collected before the
 * error. resetPersistentVariables edits the running app's variables.xml in place through DOM.
 */
package com.obrolio.utils;

import android.os.Handler;
import android.util.AttributeSet;

import com.talrovik.ag.storage.api.forms.ViewType;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.GnPreference;
import com.obrolio.entities.GnStyle;
import com.obrolio.entities.GnStyleResources;
import com.obrolio.entities.QuerySchema;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtBankDetails;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtFrequency;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtInteger;
import com.obrolio.entities.datatypes.DtLong;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.storage2.AppFiles;
import com.obrolio.files.StorageFile;
import com.obrolio.files.ZipStreams;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.logging.Logger2;
import com.obrolio.resources.ResourceManager;
import com.obrolio.resources.ResourcePaths;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.ValueConverter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Utility class for parsing xmls: layout references, string resources, styles, queries, variables and preferences
 * 
 */
public class XmlUtils extends DefaultHandler {
    /**
     * Tag passed to every Logger2 call in this class; it holds StorageManager's class name, so
     * these log lines appear under that name.
     */
    private static String logTag = StorageManager.class.getName();

    public static HashSet<String> parseLayoutReferences(String layout) {
        HashSet<String> returnSet = new HashSet<String>();
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            if(layout != null) {
                layout = XmlLayoutInflater.stripComments(layout);
                parser.setInput(new StringReader(layout));
                int event = parser.getEventType();
                while(event != XmlPullParser.END_DOCUMENT) {
                    // Both locals are reset per event, which means per tag, not per attribute:
                    // once one attribute sets referedTo, each later attribute of the same tag adds
                    // it again, which the set absorbs.
                    String viewId = null;
                    String referedTo = null;
                    switch(event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            // The AttributeSet reads the parser's current tag, so it is only valid
                            // until parser.next() moves on, which is why all attributes are read
                            // inside this case.
                            AttributeSet set = android.util.Xml.asAttributeSet(parser);
                            for(int i = 0; i < set.getAttributeCount(); i++) {
                                if(set.getAttributeName(i).contains("android:id") && set.getAttributeValue(i).contains("@+id/")) {
                                    viewId = set.getAttributeValue(i);
                                }
                                // Attributes named gn:to, gn:query, android:layout_*, gn:act_*,
                                // gn:data_* or gn:imeActionNext never count as references, nor
                                // does any value containing "]|[".
                                if(!set.getAttributeName(i).contains("gn:to") && !set.getAttributeName(i).contains("gn:query")) {
                                    // The pattern needs an "@", at least one character and then a
                                    // "/", so "@string/title" and "x@a/b" match while "@null" or a
                                    // plain "title" do not.
                                    if(set.getAttributeValue(i).matches(".*@.+?/.*") && !set.getAttributeName(i).contains("android:layout_")) {
                                        if(!set.getAttributeName(i).contains("gn:act_") && !set.getAttributeValue(i).contains("]|[") && !set.getAttributeName(i).contains("gn:data_") && !set.getAttributeName(i).contains("gn:imeActionNext")) {
                                            referedTo = set.getAttributeValue(i);
                                            // Values carrying the variable prefix go through
                                            // ValueConverter.resolveText, so the set holds the
                                            // resolved text rather than the raw variable
                                            // reference.
                                            if(referedTo != null && referedTo.contains(ResourcePaths.variablePrefix)) {
                                                referedTo = ValueConverter.resolveText(referedTo);
                                            }
                                        }
                                    }
                                }
                                if(referedTo != null) {
                                    if(viewId == null) {
                                        viewId = "-1/" + referedTo;
                                    }
                                    returnSet.add(referedTo);
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    event = parser.next();
                }
            } else {
                // A null layout yields null, whereas a layout with no references yields an empty
                // set; callers must handle both.
                returnSet = null;
            }
        } catch(XmlPullParserException e) {
            e.printStackTrace();
            // The message is the default app's localized error string with the parser's message
            // appended; the same dialog is also posted to the main thread below.
            DialogHelper.showErrorDialogWithOptions(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxXmlUtilsErrorParsingException") + e.getMessage(), false, true);
            // The Handler is bound to the main looper of the StorageManager context, so its
            // Runnable runs on the UI thread whatever thread called this method.
            Handler handler = new Handler(StorageManager.getInstance().getContext().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showErrorDialogWithOptions(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxXmlUtilsErrorParsingException") + e.getMessage(), false, true);
                }
            });
        } catch(IOException e) {
            // An I/O failure is only printed; the references collected before it are still
            // returned.
            e.printStackTrace();
        }
        return returnSet;
    }

    /**
     * Reads the whole file into memory and looks up the string named name; if the file cannot be
     * read, the source is null, nothing is parsed and the result is an empty string.
     */
    public static String getStringResource(File xmlFile,final String name) {
        return getStringResourceFromSource(readFileAsSource(xmlFile), name);
    }


    /**
     * The stream becomes the source's byte stream, and getStringResourceFromSource closes it when
     * done, so the caller cannot read it again afterwards.
     */
    public static String getStringResourceFromStream(InputStream is,final String name) {
        return getStringResourceFromSource(new InputSource(is), name);
    }

    /**
     * Loads the file fully into a byte array so the file is not held open during parsing; any
     * exception is printed and null is returned.
     */
    private static InputSource readFileAsSource(File xmlFile) {
        try {
            return new InputSource(new ByteArrayInputStream(FileUtils.readFileToByteArray(xmlFile)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the text of every string element whose name attribute equals name ignoring case,
     * joined together, or "" when none matches or parsing fails. For example, name "Title" matches
     * <string name="title">Hello</string> and returns "Hello".
     */
    public static String getStringResourceFromSource(InputSource inputSource,final String name) {
        final StringBuilder result = new StringBuilder();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {
                // Set when a matching string element opens and cleared by any closing tag, so in
                // <string name="a">x<b>y</b>z</string> the result is "xy": the inner close drops
                // the trailing z.
                boolean found = false;
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, qName, attributes);
                    // The factory's parser is not namespace-aware, so the element name is in qName.
                    if(qName.equals("string")) {
                        // A string element without a name attribute is skipped instead of failing
                        // the comparison.
                        if(attributes.getValue("name") != null) {
                            if(attributes.getValue("name").equalsIgnoreCase(name)) {
                                found = true;
                            }
                        }
                    }
                }
                @Override
                public void characters(char[] ch,int start,int length) throws SAXException {
                    super.characters(ch, start, length);
                    if(found) {
                        // SAX may deliver one text node in several characters calls, so chunks are
                        // appended instead of replacing the result.
                        result.append(ch,start, length);
                    }
                }
                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    super.endElement(uri, localName, qName);
                    // Any end tag stops collection, which also keeps text between elements out of
                    // the result.
                    found = false;
                }
            };
            // A null source, as readFileAsSource returns on a read failure, skips parsing and
            // leaves the result empty.
            if(inputSource != null)
                parser.parse(inputSource, handler);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Closes the byte stream on every path; with a null source the NullPointerException
            // lands in the empty catch, so the method still returns normally.
            inputSource.getByteStream().close();
        } catch (Exception e1) {
        }

        return result.toString();
    }

    /**
     * Returns the items of the string-array whose name matches ignoring case, with items that
     * contain the string prefix looked up in the default app's resources and blank items dropped.
     * Returns null only on IllegalArgumentException; other failures return the items read so far.
     */
    public static String[] readLocalizedStringArray(InputSource source, final String name) {
        final ArrayList<String> result = new ArrayList();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {
                // inArray marks the matching array, inItem marks the inside of an item, and text
                // accumulates one item's characters until it is flushed.
                boolean inArray = false;
                boolean inItem = false;
                String text = "";

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, qName, attributes);

                    if(qName.equals("string-array")) {
                        if(attributes.getValue("name").equalsIgnoreCase(name)) {
                            inArray = true;
                        }
                    } else if(qName.equals("item")) {
                        inItem = true;
                    }

                }

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    super.characters(ch, start, length);

                    if(inArray) {
                        // Text is gathered while inside an item, or when the buffer is empty; the
                        // first whitespace chunk before an item starts the buffer and is removed
                        // later by trim.
                        if(inItem || text.equals("")) {
                            text = text + String.copyValueOf(ch, start, length);
                        } else {
                            // A text chunk inside the array but outside any item, such as the
                            // newline after </item>, flushes the buffer; items are therefore
                            // expected to be separated by whitespace, and that whitespace chunk
                            // itself is discarded after the flush.
                            if(text.trim().length() > 0 && !text.contains(ResourcePaths.stringPrefix)) {
                                result.add(text.trim());
                            } else if(text.contains(ResourcePaths.stringPrefix)) {
                                // Items holding a string reference are replaced by that string
                                // from the default app, for example "@string/yes" becomes its
                                // localized text.
                                result.add(ResourceManager.getInstance().getStringForDefaultApp(text.trim()));
                            }
                            text = "";
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    super.endElement(uri, localName, qName);
                    // Closing the array stops collection, so other string-arrays in the same file
                    // add nothing.
                    if(qName.equals("string-array")) {
                        inArray = false;
                    } else if(qName.equals("item")) {
                        inItem = false;
                    }
                }
            };
            if(source != null)
                parser.parse(source, handler);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // Only this exception changes the return value to null, separating it from an empty
            // array for callers.
            e.printStackTrace();
            return null;
        }

        // Converts to a plain array in document order; no items gives a zero-length array, not
        // null.
        return result.toArray(new String[0]);
    }

    /**
     * Deserializes the whole style file into GnStyleResources and picks the style by name. Returns
     * null when the file is null or missing, when reading fails, or when no style has that name.
     */
    public static GnStyle getStyleByName(File styleFile, String styleName) {
        if (styleFile == null) return null;
        GnStyleResources gnStyleResources = null;
        try {
            Persister serializer = new Persister();
            if (styleFile.exists()) {
                // The Persister maps the XML onto the annotated GnStyleResources class; any
                // mapping error is caught below and leaves the resources null.
                gnStyleResources = serializer.read(GnStyleResources.class, styleFile);
            } else {
                Logger2.logGroup(Logger2.LogGroup.PARSING, logTag, "Style file not found: " + styleFile.getPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only a successfully read file is searched, so a read error and an unknown style name
        // both give null.
        return gnStyleResources != null ? gnStyleResources.getGnStyleByName(styleName) : null;
    }

	/**
	 * Builds one QuerySchema per tag, keyed by its id attribute, from id, type, columns, keys,
	 * appId, table and emitType. Returns null after a dialog on a duplicate id, an empty map for a
	 * null layout, and the schemas read so far on a parse error.
	 */
	public static Map<String,QuerySchema> parseQuerySchemas(String layout) {
        Map<String,QuerySchema> returnMap = new HashMap<String, QuerySchema>();
        if(layout != null) {
            try {
                layout = XmlLayoutInflater.stripComments(layout);
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();
                parser.setInput(new StringReader(layout));
                int event = parser.getEventType();
                while(event != XmlPullParser.END_DOCUMENT) {
                    switch(event) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                        	// A fresh schema is made for every tag, including the root, and filled
                        	// from its attributes; whether it is kept is decided after the loop.
                        	QuerySchema querySchema = new QuerySchema();
                            AttributeSet set =  android.util.Xml.asAttributeSet(parser);
                            for(int i = 0; i < set.getAttributeCount(); i++) {
                                if(set.getAttributeName(i).equals("id")) {
                                	querySchema.setViewName(set.getAttributeValue(i).trim());
                                } else if(set.getAttributeName(i).equals("type")) {
                                	querySchema.setViewType(ViewType.getEnumByValue(set.getAttributeValue(i).trim()));
                                } else if(set.getAttributeName(i).equals("columns")) {
                                    // Columns and keys may be separated by commas or semicolons,
                                    // with tabs removed and each part trimmed, so "a, b;\tc" gives
                                    // the columns a, b and c.
                                    String columns[] = set.getAttributeValue(i).split(",|;");
                                    for(int k=0;k<columns.length;k++) {
                                    	querySchema.addColumn(columns[k].replace("\t", "").trim());
                                    }
                                } else if(set.getAttributeName(i).equals("keys")) {
                                    String keys[] = set.getAttributeValue(i).split(",|;");
                                    for(int k=0;k<keys.length;k++) {
                                    	querySchema.addKey(keys[k].replace("\t", "").trim());
                                    }
                                } else if(set.getAttributeName(i).equals("appId")) {
                                	querySchema.setAppId(set.getAttributeValue(i).trim());
                                } else if(set.getAttributeName(i).equals("table")) {
                                	querySchema.setTableName(set.getAttributeValue(i).trim());
                                } else if(set.getAttributeName(i).equals("emitType")) {
                                	querySchema.setEmitType(set.getAttributeValue(i).trim());
                                }
                            }
                            // The enclosing "xml" and "queries" tags only wrap the schemas and are
                            // not stored.
                            if (!parser.getName().equals("xml") && !parser.getName().equals("queries")) {
                                if(returnMap.containsKey(querySchema.getViewName())) {
                                    // A second tag with an id already seen aborts the whole parse:
                                    // the localized error plus the id is shown and no partial map
                                    // is returned.
                                    DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxXmlUtilsErrorDuplicateDbReq") + querySchema.getViewName());
                                    return null;
                                } else {
                                	returnMap.put(querySchema.getViewName(), querySchema);
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    event = parser.next();
                }
            } catch(XmlPullParserException e) {
                e.printStackTrace();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        return returnMap;
    }

    /**
     * Builds one Variable per element, keyed by its id, from its attributes and its text content.
     * The element's text becomes the variable's data through parseValue, and a variable is stored
     * when its end tag is reached.
     */
    public static Map<String,Variable> parseVariables(String layout) {
        Map<String,Variable> returnMap = new HashMap<String, Variable>();
        try {
            layout = XmlLayoutInflater.stripComments(layout);
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(new StringReader(layout));
            int event = parser.getEventType();
            // var and id live across events because attributes arrive on START_TAG, data on TEXT
            // and storing happens on END_TAG.
            Variable var = null;
            String id = null;
            while(event != XmlPullParser.END_DOCUMENT) {
                switch(event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Each start tag replaces var, so an enclosing root element's Variable is
                        // dropped when its first child opens and is never stored.
                        var = new Variable();
                        AttributeSet set =  android.util.Xml.asAttributeSet(parser);
                        // Keeps the raw defaultValue so it can be converted when the type
                        // attribute comes after it; conversion needs the type.
                        String defaultStringVal = null;

                        for(int i = 0; i < set.getAttributeCount(); i++) {
                            if(set.getAttributeName(i).equals("id")) {
                                id = set.getAttributeValue(i);
                                var.setId(id);
                            }
                            // Checked on every attribute once id is known: the localized duplicate
                            // message is shown and the remaining attributes are skipped, but the
                            // Variable is still stored at its end tag under the same id.
                            if(returnMap.containsKey(id)) {
                                DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxXmlUtilsErrorDuplicateVariable") + id);
                                break;
                            }
                            if(set.getAttributeName(i).equals("type")) {
                                // An unknown type shows a dialog and stops reading attributes,
                                // leaving the type null, so the element's text is never parsed
                                // into data.
                                if(DataType.getDataTypeByValue(set.getAttributeValue(i)) == null) {
                                    DialogHelper.showErrorDialogWithOptions(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxXmlUtilsNonExistingDatatype") + id, true, true);
                                    break;
                                }
                                var.setType(DataType.getDataTypeByValue(set.getAttributeValue(i)));
                                // Covers defaultValue written before type: the remembered string
                                // is converted now that the type is known.
                                if(var.getDefaultValue()==null&&defaultStringVal!=null) {
                                    var.setDefaultValue(parseValue(var.getType(), defaultStringVal));
                                }
                            }
                            if(set.getAttributeName(i).equals("columnType")) {
                                var.setColumnType(DataType.getDataTypeByValue(set.getAttributeValue(i)));
                            }
                            if(set.getAttributeName(i).equals("defaultValue")) {
                                defaultStringVal = set.getAttributeValue(i);
                                // Covers type written before defaultValue; the null check keeps a
                                // default that is already set.
                                if(var.getDefaultValue()==null&&var.getType()!=null) {
                                    var.setDefaultValue(parseValue(var.getType(), set.getAttributeValue(i)));
                                }
                            }
                            if(set.getAttributeName(i).equals("getPointerValue")) {
                                // Boolean.valueOf gives true only for "true" in any case; every
                                // other value gives false.
                                var.setGetPointerValue(Boolean.valueOf(set.getAttributeValue(i)));
                            }
                            if(set.getAttributeName(i).equals("keepOnAppUpdate")) {
                                // Only the exact value "true" marks the variable persistent;
                                // "TRUE" or "yes" leave it unchanged.
                                if(set.getAttributeValue(i).equals("true")) {
                                    var.setPersistent(true);
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // A variable without an id attribute is discarded; resetting both fields
                        // keeps text after this end tag from reaching an element already stored.
                        if(var != null) {
                            if(id != null)
                                returnMap.put(id, var);
                        }
                        var = null;
                        id = null;
                        break;
                    // Whitespace between tags also arrives as TEXT, but it is ignored there
                    // because var is null after an end tag or has no type on the root.
                    case XmlPullParser.TEXT:
                        if(var != null) {
                            if(var.getType() != null) var.setData(parseValue(var.getType(), parser.getText()));
                        }
                        break;
                }
                event = parser.next();
            }
        } catch(IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
        return returnMap;
    }

	/**
	 * Converts a raw string into a GnValue of the given type; the datatype is always set, but the
	 * value stays unset when data is null, the type has no case here, or a fallback rejects the
	 * input.
	 */
	public static GnValue parseValue(DataType type, String data) {
        GnValue retVal = new GnValue();
        retVal.setDatatype(type);
        if(data != null) {
            switch(type) {
            case INTEGER:
                // No JSON attempt for integers: a non-numeric string makes Integer.valueOf throw
                // NumberFormatException to the caller.
                DtInteger dtInteger = new DtInteger(Integer.valueOf(data));
                retVal.setValue(dtInteger);
                break;
            case NUMBER:
                try {
                    // JSON is tried first; when it fails, a numeric string such as "3.5" becomes a
                    // DtNumber of 3.5, and any other text leaves the value unset.
                    DtNumber dtNumber = ObrolioLauncherApplication.mapper.readValue(data, DtNumber.class);
                    retVal.setValue(dtNumber);
                } catch (JsonProcessingException e1) {
                    if (NumberUtils2.isNumeric(data)) {
                        DtNumber dtNumber = new DtNumber(Double.parseDouble(data));
                        retVal.setValue(dtNumber);
                    }
                }
                break;
            case STATUS:
                DtStatus dtStatus;
                try {
                    dtStatus = ObrolioLauncherApplication.mapper.readValue(data, DtStatus.class);
                } catch (JsonProcessingException e) {
                    // BooleanUtils.toBoolean treats "true", "yes" and "on" in any case as true and
                    // everything else as false, so an unrecognized status becomes false rather
                    // than an error.
                    dtStatus = new DtStatus(BooleanUtils.toBoolean(data));
                }
                retVal.setValue(dtStatus);
                break;
            case TEXT:
                DtText dtText;
                try {
                    dtText = ObrolioLauncherApplication.mapper.readValue(data, DtText.class);
                } catch (JsonProcessingException e) {
                    // Plain text that is not valid JSON, such as hello without quotes, is wrapped
                    // as is.
                    dtText = new DtText(data);
                }
                retVal.setValue(dtText);
                break;
            case DATE:
                DtDate dtDate;
                try {
                    dtDate = ObrolioLauncherApplication.mapper.readValue(data, DtDate.class);
                } catch (JsonProcessingException e) {
                    // The fallback expects a number of type long, here and for DATETIME and TIME;
                    // non-numeric text throws NumberFormatException to the caller.
                    dtDate = new DtDate(Long.valueOf(data));
                }
                retVal.setValue(dtDate);
                break;
            case DATETIME:
                DtDateTime dtDateTime;
                try {
                    dtDateTime = ObrolioLauncherApplication.mapper.readValue(data, DtDateTime.class);
                } catch (JsonProcessingException e) {
                    dtDateTime = new DtDateTime(Long.valueOf(data));
                }
                retVal.setValue(dtDateTime);
                break;
            case TIME:
                DtTime dtTime;
                try {
                    dtTime = ObrolioLauncherApplication.mapper.readValue(data, DtTime.class);
                } catch (JsonProcessingException e) {
                    dtTime = new DtTime(Long.valueOf(data));
                }
                retVal.setValue(dtTime);
                break;
            case COUNTER:
                DtCounter dtCounter;
                try {
                    dtCounter = ObrolioLauncherApplication.mapper.readValue(data, DtCounter.class);
                } catch (JsonProcessingException e) {
                    // Long.parseLong throws NumberFormatException for text that is neither JSON
                    // nor a long, and it is not caught here.
                    dtCounter = new DtCounter(Long.parseLong(data));
                }
                retVal.setValue(dtCounter);
                break;
            case POINTER:
                try { // an empty string stands for an empty pointer
                    DtPointer dtPointer = new DtPointer();
                    if (!data.equals("")) {
                        // A non-empty value must be a JSON object; its entries are copied into the
                        // pointer.
                        Map<String,String> mp = ObrolioLauncherApplication.mapper.readValue(data, HashMap.class);
                        dtPointer.putAll(mp);
                    }
                    retVal.setValue(dtPointer);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } 
                break;
            case GPS:
                DtGps dtGps;
                try {
                    dtGps = ObrolioLauncherApplication.mapper.readValue(data, DtGps.class);
                } catch (JsonProcessingException e) {
                	// The fallback accepts "latitude,longitude" with exactly two numeric parts, so
                	// "52.1,4.3" gives latitude 52.1 and longitude 4.3.
                	if (data.contains(",") && data.split(",").length == 2) {
                		String coordinates[] =  data.split(",");
                		if(NumberUtils2.isNumeric(coordinates[0]) && NumberUtils2.isNumeric(coordinates[1])){
                			dtGps = new DtGps();
                			dtGps.setLatitude(Double.valueOf(coordinates[0]));
                			dtGps.setLongitude(Double.valueOf(coordinates[1]));
                		} else {
                			// This break leaves the switch, so a malformed coordinate pair leaves
                			// the value unset.
                			break;
                		}
                	} else {
                		break;
                	}
                }
                retVal.setValue(dtGps);
                break;
            case ENUM:
                DtEnum dtEnum;
                try {
                    dtEnum = ObrolioLauncherApplication.mapper.readValue(data, DtEnum.class);
                } catch (JsonProcessingException e) {
                    dtEnum = new DtEnum(data);
                }
                retVal.setValue(dtEnum);
                break;
            case WEEKDAY:
                DtWeekDay dtWeekDay;
                try {
                    dtWeekDay = ObrolioLauncherApplication.mapper.readValue(data, DtWeekDay.class);
                } catch (JsonProcessingException e) {
                    // The fallback reads a comma-separated list of weekday names; every name must
                    // pass isInEnum for any of them to be used.
                    dtWeekDay = new DtWeekDay();
                    if (!data.equals("")) {
                        List<String> weekdays = new ArrayList<>(Arrays.asList(data.split(",")));
                        boolean isOkay = true;
                        for (String weekday : weekdays) {
                            isOkay = isOkay && DtWeekDay.WeekDays.isInEnum(weekday);
                        }
                        if (isOkay) {
                            dtWeekDay.setWeekdays(DtWeekDay.WeekDays.getSelectedWeekdaysSetFromStringList(weekdays));
                        } else {
                            // With one unknown name the whole list is rejected, and an empty
                            // DtWeekDay is still stored as the value.
                            Logger2.logGroup(Logger2.LogGroup.ACTION, logTag, "Invalid weekday value provided in weekdays set: " + data);
                        }
                    } else {
                        // An empty string leaves the value unset instead of storing an empty
                        // weekday set.
                        break;
                    }
                }
                retVal.setValue(dtWeekDay);
                break;
            case FREQUENCY:
                DtFrequency dtFrequency;
                try {
                    dtFrequency = ObrolioLauncherApplication.mapper.readValue(data, DtFrequency.class);
                } catch (JsonProcessingException e) {
                    if (!data.equals("")) {
                        // Non-JSON text is taken as a frequency name; an empty string leaves the
                        // value unset.
                        DtFrequency.Frequencies frequency = DtFrequency.Frequencies.getFrequencyByName(data);
                        dtFrequency = new DtFrequency(frequency);
                    } else {
                        break;
                    }
                }
                retVal.setValue(dtFrequency);
                break;
            case ASSIGNMENT:
                DtAssignment dtAssignment = null;
                try {
                    // The types from here to IBEACON accept JSON only; on failure the exception is
                    // printed and null is stored as the value.
                    dtAssignment = ObrolioLauncherApplication.mapper.readValue(data, DtAssignment.class);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                retVal.setValue(dtAssignment);
                break;
            case EMAIL:
                DtEmail dtEmail = null;
                try {
                	dtEmail = ObrolioLauncherApplication.mapper.readValue(data, DtEmail.class);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                retVal.setValue(dtEmail);
                break;
            case ROWS:
                DtRows dtRows = null;
                try {
                	dtRows = ObrolioLauncherApplication.mapper.readValue(data, DtRows.class);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                retVal.setValue(dtRows);
                break;
            case ROWSCOLUMN:
                DtRowsColumn dtRowsColumn = null;
                try {
                	dtRowsColumn = ObrolioLauncherApplication.mapper.readValue(data, DtRowsColumn.class);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                retVal.setValue(dtRowsColumn);
                break;
            case BANKDETAILS:
                DtBankDetails dtBankDetails = null;
                try {
                	dtBankDetails = ObrolioLauncherApplication.mapper.readValue(data, DtBankDetails.class);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                retVal.setValue(dtBankDetails);
                break;
            case PHONENUMBERS:
                DtPhoneNumbers dtPhoneNumbers = null;
                try {
                    dtPhoneNumbers = ObrolioLauncherApplication.mapper.readValue(data, DtPhoneNumbers.class);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                retVal.setValue(dtPhoneNumbers);
                break;
            case IBEACON:
                DtIBeacon dtIBeacon = null;
                try {
                    dtIBeacon = ObrolioLauncherApplication.mapper.readValue(data, DtIBeacon.class);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                retVal.setValue(dtIBeacon);
                break;
            case LONG:
                try {
                    // A plain numeric string is used directly. Otherwise, a map such as
                    // {"longNumber":5} is read. A longNumber that Jackson reads as Integer,
                    // because it is small, is widened to long.
                    if (NumberUtils2.isNumeric(data)) {
                        DtLong dtLong = new DtLong(Long.valueOf(data));
                        retVal.setValue(dtLong);
                    } else if (!data.trim().equals("")) { // long values may also be given as a map: "{"longNumber":...}"
                        HashMap hashedData = ObrolioLauncherApplication.mapper.readValue(data, HashMap.class);
                        if (hashedData.get("longNumber") != null && (hashedData.get("longNumber") instanceof Long || hashedData.get("longNumber") instanceof Integer)) {
                            long number = ((Number) hashedData.get("longNumber")).longValue();
                            DtLong dtLong = new DtLong(number);
                            retVal.setValue(dtLong);
                        }
                    }
                } catch (JsonParseException e) {
                    // Text that is neither numeric nor valid JSON, or a map whose longNumber is
                    // missing or not a whole number, leaves the value unset.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            // Any type without its own case gets a GnValue carrying only the datatype.
            default:
                break;
            }
        }
        return retVal;
    }

    /**
     * Returns a map of Preference elements keyed by their gn:key, each with its visibility. Gives
     * null when the file content cannot be read, an empty map when the file is missing, and the
     * entries so far on a parse error.
     */
    public static Map<String,GnPreference> parsePreferences(File file) {
        Map<String,GnPreference> returnMap = new HashMap<String, GnPreference>();
        if(file.exists()) {

            // ZipStreams.readAsString returns the file as text; a null result is passed on as
            // null, unlike a missing file.
            String fileContent = ZipStreams.readAsString(file);
            if(fileContent == null){
                return null;
            }

            try {
                fileContent = XmlLayoutInflater.stripComments(fileContent);
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();
                parser.setInput(new StringReader(fileContent));
                int event = parser.getEventType();
                String id = null;
                while(event != XmlPullParser.END_DOCUMENT) {
                    switch(event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Only elements named exactly Preference are read; every other tag is
                        // passed over.
                        if(parser.getName().equals("Preference")) {
                            GnPreference gnPref = new GnPreference(StorageManager.getInstance().getContext());
                            // The type is always "Preference" here, since only that tag name
                            // reaches this line.
                            gnPref.setType(parser.getName());
                            AttributeSet set =  android.util.Xml.asAttributeSet(parser);
                            for(int i = 0; i < set.getAttributeCount(); i++) {
                                if(set.getAttributeName(i).equals("gn:key")) {
                                    id = set.getAttributeValue(i);
                                    gnPref.setKey(id);
                                } else if(set.getAttributeName(i).equals("gn:isVisible")) {
                                    gnPref.setIsVisible(Boolean.valueOf(set.getAttributeValue(i)));
                                }
                            }
                            // A later Preference with the same key replaces the earlier one.
                            returnMap.put(gnPref.getKey(), gnPref);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                    }
                    event = parser.next();
                }
            } catch(XmlPullParserException e) {
                e.printStackTrace();
            } catch(IOException e) {
                e.printStackTrace();
            }
        } else {
            // A missing file is logged under the GNVALUE group and gives an empty map, not null.
            Logger2.logGroup(Logger2.LogGroup.GNVALUE, logTag, "File " + file.getName() + " not present!");
        }
        return returnMap;
    }

    /**
     * Same item-collecting scheme as readLocalizedStringArray, including the need for whitespace
     * after each item to flush it, but the items are kept verbatim instead of being resolved
     * through the default app's resources.
     */
    public static String[] readStringArray(InputSource source,final String name) {
        final ArrayList<String> result = new ArrayList();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {
                boolean inArray = false;
                boolean inItem = false;
                String text = "";

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, qName, attributes);

                    if(qName.equals("string-array")) {
                        if(attributes.getValue("name").equalsIgnoreCase(name)) {
                            inArray = true;
                        }
                    } else if(qName.equals("item")) {
                        inItem = true;
                    }

                }

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    super.characters(ch, start, length);

                    if(inArray) {
                        if(inItem || text.equals("")) {
                            text = text + String.copyValueOf(ch, start, length);
                        } else {
                            // Blank items are dropped; any other text is added trimmed, including
                            // text that looks like a string reference.
                            if(text.trim().length() > 0) {
                                result.add(text.trim());
                            }
                            text = "";
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    super.endElement(uri, localName, qName);
                    if(qName.equals("string-array")) {
                        inArray = false;
                    } else if(qName.equals("item")) {
                        inItem = false;
                    }
                }
            };
            if(source != null)
                parser.parse(source, handler);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }

        return result.toArray(new String[0]);
    }

    /**
     * Clears the stored value of every variable element in the running app's variables.xml that
     * has a keepOnAppUpdate attribute, then writes the document back to the same file with
     * indentation.
     */
    public static void resetPersistentVariables(){
        try {
            StorageFile varXml = AppFiles.INSTANCE.getRunningAppFolder().child("variables.xml");
            // Returns quietly when the running app folder gives no variables.xml entry.
            if(varXml == null) return;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(varXml);
            NodeList nList = doc.getElementsByTagName("variable");
            for(int i = 0; i < nList.getLength(); i++) {
                // Only the presence of keepOnAppUpdate is checked, so even keepOnAppUpdate="false"
                // clears the value, unlike parseVariables, which only treats "true" as persistent.
                if(nList.item(i).getAttributes().getNamedItem("keepOnAppUpdate") != null) {
                    // Setting empty text content removes all child nodes of the element, leaving
                    // only its attributes.
                    nList.item(i).setTextContent("");
                }
            }
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            // Indentation only changes the layout of the rewritten file; attributes and element
            // order come from the parsed document.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(varXml);
            DOMSource source = new DOMSource(doc);
            // Writes over the file the document was read from; any failure along the way is
            // printed and the file is left as it was before the transform.
            transformer.transform(source, result);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
