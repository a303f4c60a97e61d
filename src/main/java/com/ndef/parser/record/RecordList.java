package com.ndef.parser.record;

import java.util.ArrayList;

/**
 * The records of one or more NDEF messages, in order.
 */
public class RecordList extends ArrayList<ParsedRecord> {
}
