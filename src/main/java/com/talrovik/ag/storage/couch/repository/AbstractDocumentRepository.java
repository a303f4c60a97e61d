/*
 * Stamps document maps with a creation time, a modification "$timestamp" and an "$info" block
 * about the acting user, then hands them to the subclass's persistDocuments. storeDocuments always
 * restamps and persists with replication set. saveDocuments keeps an existing "$timestamp" unless
 * told to overwrite it, and persists without replication. fillReferences derives each document's
 * sorted "$attachments" ids and its "$references" from the table's file, pointer and assignment
 * columns, serializing referenced values to JSON.
 */
package com.talrovik.ag.storage.couch.repository;

import com.talrovik.ag.storage.api.UserContext;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.changelog.ChangeOrigin;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Base class of the repository layer for storing documents.
 */
public abstract class AbstractDocumentRepository implements DocumentRepository {

    // ----------------------------------------------------------------------
    // CLASS CONSTANTS
    // ----------------------------------------------------------------------

    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Orders references by "id", then by "field", with ObjectUtils.compare putting null before any
     * value. In fillReferences, the TreeSet keeps only the first reference for each id and field,
     * even when a later one has a different value.
     */
    private static final Comparator<Map<String, String>> referenceComparator = new Comparator<Map<String, String>>() {
        @Override
        public int compare(Map<String, String> o1, Map<String, String> o2) {
            return compareReferences(o1, o2);
        }

        /**
         * Compare two references by id, then by field
         *
         * @param o1 Reference 1
         * @param o2 Reference 2
         * @return Comparison value
         */
        public int compareReferences(Map<String, String> o1, Map<String, String> o2) {
            int result = ObjectUtils.compare(o1.get("id"), o2.get("id"));
            if (result == 0) {
                result = ObjectUtils.compare(o1.get("field"), o2.get("field"));
            }
            return result;
        }
    };

    // ----------------------------------------------------------------------
    // PROTECTED VARIABLES
    // ----------------------------------------------------------------------

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Default "platform" for info blocks when the user context has no couch entry.
     */
    protected final ChangeOrigin platform;

    // ----------------------------------------------------------------------
    // PUBLIC METHODS
    // ----------------------------------------------------------------------

    public AbstractDocumentRepository(ChangeOrigin platform) {
        this.platform = platform;
    }

    @Override
    public void storeDocuments(List<Map<String, Object>> documents, UserContext context) {
        if (documents.isEmpty()) {
            return;
        }

        // Unlike saveDocumentsWithFlags, this always overwrites "$timestamp" and always adds the
        // info block before persisting with replication set to true.
        stampDocuments(documents, context);
        persistDocuments(documents, true);
    }

    protected abstract List<String> persistDocuments(List<Map<String, Object>> documents, boolean replication);

    /**
     * Stamps documents with creation time, timestamp and info block.
     *
     * @param documents Documents to be stamped
     * @param context   Current user context
     */
    protected void stampDocuments(List<Map<String, Object>> documents, UserContext context) {
        for (Map<String, Object> document : documents) {
            // Read once per document, so a new document gets equal "$createdOn" and "$timestamp".
            // The info block's "time" is read separately and may be later.
            long currentTimeMillis = System.currentTimeMillis();

            // An existing creation time is kept, so restamping never moves "$createdOn".
            if (document.get("$createdOn") == null) {
                document.put("$createdOn", currentTimeMillis);
            }

            document.put("$timestamp", currentTimeMillis);
            addInfoBlock(document, context);
            onBeforeSave(document);
        }
    }

    protected void addInfoBlock(Map<String, Object> doc, UserContext context) {
        ChangeOrigin platform = this.platform;
        Map<String, Object> info = new HashMap<>();
        // The context's couch entry wins over this repository's platform when it is not null.
        info.put("platform", context.getCouchEntry() != null ? context.getCouchEntry() : platform);
        info.put("actor", context.getUserName());
        info.put("actorId", context.getUserId());
        info.put("comment", context.getValue());
        info.put("time", System.currentTimeMillis());
        doc.put("$info", info);
    }

    /**
     * Processes document before store to database.
     *
     * @param document Document
     */
    protected void onBeforeSave(Map<String, Object> document) {
    }

    @Override
    public Map<String, Object> fetchDocument(String documentId) {
        return getDocument2(documentId);
    }

    @Override
    public boolean saveDocument(Map<String, Object> document, UserContext userContext, boolean forceTimestamp) {
        // True when persistDocuments returns null or an empty list.
        return CollectionUtils.isEmpty(saveDocuments(Collections.singletonList(document), userContext, forceTimestamp));
    }

    @Override
    public List<String> saveDocuments(List<Map<String, Object>> documents, UserContext userContext, boolean forceTimestamp) {
        return saveDocumentsWithFlags(documents, userContext, false, forceTimestamp);
    }

    public List<String> saveDocumentsWithFlags(List<Map<String, Object>> documents, UserContext userContext, boolean suppressInfoBlock,
                                               boolean ignoreDocumentTimestamp) {
        if (documents.isEmpty()) {
            return Collections.emptyList();
        }

        for (Map<String, Object> document : documents) {
            // Each field reads the clock separately here, so a new document's "$createdOn" and
            // "$timestamp" can differ by a millisecond.
            if (document.get("$createdOn") == null) {
                document.put("$createdOn", System.currentTimeMillis());
            }

            // An existing "$timestamp" survives unless ignoreDocumentTimestamp is true;
            // saveDocuments passes its forceTimestamp flag here.
            if (document.get("$timestamp") == null || ignoreDocumentTimestamp) {
                document.put("$timestamp", System.currentTimeMillis());
            }

            if (!suppressInfoBlock) {
                addInfoBlock(document, userContext);
            }

            // Runs after stamping, so an override sees the final timestamps and info block.
            onBeforeSave(document);
        }

        return persistDocuments(documents, false);
    }

    @Override
    public List<Map<String, Object>> fetchDocuments(Collection<String> keys) {
        return getDocuments(keys);
    }

    @Override
    public void fillReferences(Table table, List<Map<String, Object>> documentsToSave) {

        for (Map<String, Object> document : documentsToSave) {
            // Both sets are rebuilt for each document and replace whatever "$attachments" and
            // "$references" it held. The TreeSet sorts the attachment ids and removes duplicates.
            Set<String> attachmentIds = new TreeSet<>();
            Collection<Map<String, String>> references = new TreeSet<>(referenceComparator);

            for (Column column : table.getColumns()) {
                // File columns contribute attachment ids only, never references. Entries without
                // an "id" are skipped, and a missing column value counts as an empty list.
                if ("pictures".equals(column.getDataTypeDefinitionId())
                        || "audio".equals(column.getDataTypeDefinitionId())
                        || "video".equals(column.getDataTypeDefinitionId())
                        || "signature".equals(column.getDataTypeDefinitionId())
                        || "documents".equals(column.getDataTypeDefinitionId())) {
                    List<Map<String, String>> files = ListUtils.emptyIfNull((List) document.get(column.getField()));
                    for (Map<String, String> fileMetadata : files) {
                        if (fileMetadata.get("id") != null) {
                            attachmentIds.add(fileMetadata.get("id"));
                        }
                    }
                } else if ("pointer".equals(column.getDataTypeDefinitionId())) {
                    // The column value must be a map or null; any other type throws
                    // ClassCastException here.
                    Map<String, Object> pointer = (Map<String, Object>) document.get(column.getField());
                    if (pointer != null) {
                        references.add(buildReference((String) pointer.get("id"), column.getField(), pointer.get("value")));
                        // If the column's target type is a file type, each map with an "id" in a
                        // non-empty "original" list adds a reference under "<field>.original"
                        // whose value is the whole entry. For example, field "photo" yields
                        // references with field "photo.original".
                        if (isFileType(resolveDataType(column))  && pointer.get("original") instanceof List
                            && ((List) pointer.get("original")).size() > 0) {
                            for (Object obj : ((List) pointer.get("original"))) {
                                if (obj instanceof Map && ((Map) obj).containsKey("id")) {
                                    references.add(buildReference((String) ((Map) obj).get("id"), column.getField() + ".original", obj));
                                }
                            }
                        }
                    }
                } else if ("assignment".equals(column.getDataTypeDefinitionId())) {
                    // Assignments hold a list of pointer maps; each adds a reference whose value
                    // is its "name" rather than "value", and a missing list adds nothing.
                    Collection<Map<String, Object>> pointers = CollectionUtils.emptyIfNull((List) document.get(column.getField()));
                    for (Map<String, Object> assignmentPointer : pointers) {
                        references.add(buildReference((String) assignmentPointer.get("id"), column.getField(), assignmentPointer.get("name")));
                        if (isFileType(resolveDataType(column)) && assignmentPointer.get("original") instanceof List &&
                            ((List) assignmentPointer.get("original")).size() > 0) {
                            for (Object obj : ((List) assignmentPointer.get("original"))) {
                                if (obj instanceof Map && ((Map) obj).containsKey("id")) {
                                    references.add(buildReference((String) ((Map) obj).get("id"), column.getField() + ".original", obj));
                                }
                            }
                        }
                    }
                }
            }
            // The ArrayList copies keep the sorted order of the sets.
            document.put("$references", new ArrayList<>(references));
            document.put("$attachments", new ArrayList<>(attachmentIds));
        }
    }

    private boolean isFileType(String dataType) {
        return "pictures".equals(dataType)
                || "audio".equals(dataType)
                || "video".equals(dataType)
                || "signature".equals(dataType)
                || "documents".equals(dataType);
    }

    /**
     * Pointer and assignment columns take the type of their target from the settings entry
     * "dataType", which may be null. Other columns return their own type.
     */
    private String resolveDataType(Column column) {
        if ("assignment".equals(column.getDataTypeDefinitionId())) {
            return (String) column.getSettings().get("dataType");
        } else if ("pointer".equals(column.getDataTypeDefinitionId())) {
            return (String) column.getSettings().get("dataType");
        } else {
            return column.getDataTypeDefinitionId();
        }
    }

    private Map<String, String> buildReference(String id, String field, Object value) {
        return serializeReference(id, field, value, logger);
    }

    /**
     * Builds an ordered map of "id", "field" and a JSON "value". "Acme" becomes "\"Acme\"" and a
     * map {id=a1} becomes "{\"id\":\"a1\"}"; a null value becomes the empty string.
     */
    public static Map<String, String> serializeReference(String id, String field, Object value, Logger log) {
        Map<String, String> reference = new LinkedHashMap<>();
        reference.put("id", id);
        reference.put("field", field);

        try {
            reference.put("value", value != null ? objectMapper.writeValueAsString(value) : "");
        } catch (JsonProcessingException e) {
            // After a serialization error the map is still returned, but without a "value" key.
            log.error("Serialization error", e);
        }

        return reference;
    }

}
