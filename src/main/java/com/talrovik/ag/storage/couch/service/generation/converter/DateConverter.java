/*
 * Converts between XML node text and java.util.Date for the Simple XML framework using the
 * yyyy-MM-dd pattern. read returns null for missing or empty text and otherwise gives midnight of
 * that day in the default time zone. write expects a non-null Date and prints only its day in that
 * zone, so the time of day is lost.
 */
package com.talrovik.ag.storage.couch.service.generation.converter;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;
import org.xmlpull.v1.XmlPullParserException;

public class DateConverter implements Converter {
    private static final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

    @Override
    public Object read(InputNode node) throws Exception {
        String value = node.getValue();

        return StringUtils.isEmpty(value) ? null : formatter.parseDateTime(value).toDate();
    }

    @Override
    public void write(OutputNode node, Object value) {
        node.setValue(formatter.print(new DateTime(((Date) value).getTime())));
    }
}
