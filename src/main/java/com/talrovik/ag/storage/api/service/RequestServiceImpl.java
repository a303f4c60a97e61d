/*
 * Turns entry creation, update and deletion, command executions, report requests and remote
 * confirmations into modification-request records saved through the request repository, after
 * checking that the acting user has a company and a user id. Tables come from the table
 * repository, entries and reference checks from the entry service, and file values in entries are
 * saved by the file service before the request is stored. Entry creation and command executions
 * with an attachment take two steps: the request is saved first, files or the attachment are
 * linked to its id, then the stored copy is reloaded, marked ready and passed to
 * deleteModificationRequest. Every request built here gets the subclass's isTimeCheating value.
 */
package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.requests.CommandExecutionRequest;
import com.talrovik.ag.storage.api.entity.requests.CreateEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.DeleteEntryRequest;
import com.talrovik.ag.storage.api.entity.requests.RemoteConfirmRequest;
import com.talrovik.ag.storage.api.entity.requests.ReportGeneratorRequest;
import com.talrovik.ag.storage.api.entity.requests.UpdateEntryRequest;
import com.talrovik.ag.storage.api.error.DetailedException;
import com.talrovik.ag.storage.api.error.GenericException;
import com.talrovik.ag.storage.api.error.MissingItemsException;
import com.talrovik.ag.storage.api.error.NullArgumentException;
import com.talrovik.ag.storage.api.error.ProcessException;
import com.talrovik.ag.storage.api.error.StorageException;
import com.talrovik.ag.storage.api.error.ValidationError;
import com.talrovik.ag.storage.couch.attachment.Attachment2;
import com.talrovik.ag.storage.couch.stream.AttachmentSource;
import com.talrovik.ag.storage.couch.changelog.ChangeLog;
import com.talrovik.ag.storage.couch.repository.AttachmentStore;
import com.talrovik.ag.storage.couch.repository.ModificationRequestRepository;
import com.talrovik.ag.storage.couch.repository.TableRepository;
import com.talrovik.ag.storage.couch.util.MimeTypes;
import com.talrovik.ag.storage.couch.util.StringUtils2;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RequestServiceImpl implements RequestService {

    /**
     * Together with the two constants below, this builds the placeholder user that
     * addCommandExecution uses when no actor is given; both the company and the id are non-empty,
     * so that user passes validate.
     */
    protected static final String ID_OF_UNKNOWN_USER = "-1";

    protected static final String COMPANY_OF_UNKNOWN_USER = "mainUser";

    protected static final String NAME_OF_UNKNOWN_USER = "-";

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private final ModificationRequestRepository requestDao;

    private final TableRepository tableDao;

    private final AttachmentStore attachmentDao;

    private final EntryService entryService;

    private final FileService fileService;

    /**
     * Used as the device for requests built without a caller-supplied device, and reported in
     * MissingItemsException by validate.
     */
    private final String device;

    public RequestServiceImpl(ModificationRequestRepository requestDao, TableRepository tableDao,
            AttachmentStore attachmentDao, EntryService entryService, FileService fileService, String device) {

        this.requestDao = requestDao;
        this.tableDao = tableDao;
        this.attachmentDao = attachmentDao;
        this.entryService = entryService;
        this.fileService = fileService;
        this.device = device;
    }

    @Override
    public String addEntry(String tableId, Map<String, Object> entry, AgUser actor)
            throws StorageException, DetailedException, ProcessException {

        // An empty id is rejected the same way as null.
        if (tableId == null || tableId.isEmpty()) {
            throw new IllegalArgumentException("tableId is null");
        }

        Table table = getTableDao().getTable(tableId);
        if (table == null) {
            throw new ProcessException("table with id=" + tableId + " doesn't exist");
        }

        // Uses the configured device, not a caller's, and hands back only the generated document
        // id.
        CreateEntryRequest entryRequest = addEntry(table, entry, actor, getDevice());
        return entryRequest.getDocId();
    }

    @Override
    public CreateEntryRequest addEntry(Table table, Map<String, Object> entry, AgUser actor, String device)
            throws StorageException, DetailedException {
        // Throws the runtime NullArgumentException or MissingItemsException before anything is
        // validated or saved.
        validate(actor);

        // validation
        getEntryService().addEntryValidate(table, entry, actor, false, new ChangeLog());

        // saving files
        List<FileContainer> files = getFileService().saveFiles(null, entry, table);

        // preparing new entry
        CreateEntryRequest entryRequest = new CreateEntryRequest(entry, table, actor, device, isTimeCheating());
        // The request is saved before the files are linked to its id, and the files were saved
        // before the request.
        getRequestDao().saveModificationRequest(entryRequest);

        // assigning proper files to entry
        getFileService().addEntryIdToFilesSecurityFields(files, entryRequest.getId());

        // Reloads the stored copy; the cast throws ClassCastException if the repository returns
        // another request type.
        entryRequest = (CreateEntryRequest) getRequestDao().getModificationRequest(entryRequest.getId());
        entryRequest.setDocId(StringUtils2.entryNameFor(entryRequest));
        entryRequest.setReady(true);
        // The ready copy goes to deleteModificationRequest, and that same object is returned.
        getRequestDao().deleteModificationRequest(entryRequest);
        return entryRequest;
    }

    @Override
    public UpdateEntryRequest updateEntryValues(String entryId, String tableId, Map<String, Object> data, AgUser actor,
            String device) throws StorageException, GenericException, DetailedException, ProcessException {

        if (data == null) {
            throw new IllegalArgumentException("entry is null");
        }

        if (StringUtils.isEmpty(entryId)) {
            throw new IllegalArgumentException("missing entry id");
        }

        if (StringUtils.isEmpty(tableId)) {
            throw new IllegalArgumentException("missing table id");
        }

        Table table = getTableDao().getTable(tableId);
        if (table == null) {
            throw new ProcessException("table with id=" + tableId + " doesn't exist");
        }

        Map<String, Object> oldEntry = getEntryService().getEntryById(entryId, table);

        if (oldEntry == null) {
            throw new GenericException("missing entry in table");
        }

        // updating old data from entry with new values passed
        validate(actor);

        // Snapshot of the caller's keys, taken before addMissingColumns fills in other fields, so
        // that only these are kept after validation.
        Set<String> providedFields = new HashSet<>(data.keySet());

        // key fields added for validation only
        addMissingColumns(table, data, oldEntry);

        // Validation sees a full row: the caller's values, old values for columns not supplied,
        // plus _id and $tableId.
        getEntryService().updateEntryValidate(table, data, false, new ChangeLog());

        // removing key fields for validation
        Iterator<Map.Entry<String, Object>> iterator = data.entrySet().iterator();
        // Drops every key the caller did not send. Example: columns a, b, c and data {b=5}; before
        // the loop data holds b, a, c, _id and $tableId, after it only {b=5}.
        while (iterator.hasNext()) {
            if (!providedFields.contains(iterator.next().getKey())) {
                iterator.remove();
            }
        }
        // If validation removed a provided key that is still a table column, it is put back as
        // null, so the update clears that field.
        for (String field : providedFields) {
            if (!data.containsKey(field) && table.getColumnByFieldName(field) != null) {
                data.put(field, null);
            }
        }

        // save files
        getFileService().saveFiles(entryId, data, table);

        // storing update to entry
        UpdateEntryRequest modification = new UpdateEntryRequest(entryId, data, table, actor, device, isTimeCheating());

        // Links the new update to all requests already stored for this entry.
        modification.setPreviousRequests(getRequestDao().getModificationRequests(entryId));

        // Unlike creation, an update is marked ready and saved in one step.
        modification.setReady(true);
        getRequestDao().saveModificationRequest(modification);

        return modification;
    }

    /**
     * Fills in old values only for columns absent from newData; a column the old entry lacks stays
     * absent. _id and $tableId are always overwritten with the old entry's values, even if the
     * caller sent them.
     */
    private void addMissingColumns(Table table, Map<String, Object> newData, Map<String, Object> oldEntry) {
        for (Column column : table.getColumns()) {
            String field = column.getField();
            if (!newData.containsKey(field)) {
                if (oldEntry.containsKey(field)) {
                    newData.put(field, oldEntry.get(field));
                }
            }
        }
        newData.put("_id", oldEntry.get("_id"));
        newData.put("$tableId", oldEntry.get("$tableId"));
    }

    @Override
    public void deleteEntryById(String entryId, AgUser actor) throws GenericException, ValidationError {

        // Null or empty ids raise GenericException here, not IllegalArgumentException as in the
        // other methods.
        if (entryId == null || entryId.isEmpty()) {
            throw new GenericException("missing entry in table");
        }

        Map<String, Object> oldEntry;
        validate(actor);
        oldEntry = getEntryService().getEntryById(entryId);

        if (oldEntry == null) {
            throw new GenericException("missing entry in table");
        }

        // The stored entry must carry $tableId, or this throws NullPointerException.
        String tableId = oldEntry.get("$tableId").toString();

        // ValidationError from a referring entry passes through; StorageException is turned into
        // IllegalStateException.
        try {
            deleteEntry(oldEntry, getTableDao().getTable(tableId), actor);
        } catch (StorageException e) {
            throw new IllegalStateException("AgValidation should not be thrown because validation is disabled");
        }
    }

    private void deleteEntry(Map<String, Object> oldEntry, Table table, AgUser actor) throws ValidationError, StorageException {

        if (table == null) {
            throw new IllegalArgumentException("table is null");
        }

        // Rejects an entry whose _id equals the table's id.
        if (table.getId().equals(oldEntry.get("_id"))) {
            throw new IllegalArgumentException("incorrect table");
        }

        String docId = (String) oldEntry.get("_id");

        // Any referring id other than the entry's own stops the delete. Example: docId e1 with
        // referred ids {e1, e7} throws ValidationError naming e7; {e1} alone is allowed.
        Set<String> referredToIds = getEntryService().getReferredToIds(docId);
        for (String referredId : referredToIds) {
            if (!docId.equals(referredId)) {
                throw new ValidationError(docId, referredId, referredToIds,
                        MessageFormat.format("entry with id {0} is referred by entry {1}", docId, referredId));
            }
        }

        // storing update to entry
        DeleteEntryRequest deleteRequest = new DeleteEntryRequest(docId, actor, getDevice(), isTimeCheating());

        // A delete is marked ready and saved in one step.
        deleteRequest.setReady(true);
        getRequestDao().saveModificationRequest(deleteRequest);
    }

    @Override
    public CommandExecutionRequest addCommandExecution(String command, String message, String subject,
            final AttachmentSource stream, String mimeType, AgUser actor, String device) {

        AgUser agUserTemp;
        // A null actor becomes the placeholder user instead of failing validation.
        if (actor == null) {
            agUserTemp = new AgUser(ID_OF_UNKNOWN_USER, COMPANY_OF_UNKNOWN_USER, NAME_OF_UNKNOWN_USER);
        } else {
            agUserTemp = actor;
        }

        final AgUser agUser = agUserTemp;

        validate(agUser);

        CommandExecutionRequest commandExecution = new CommandExecutionRequest(command, message, subject, agUser,
                device, isTimeCheating());
        // The mimeType argument is stored as the file name, and below it also yields the
        // attachment name and, through MimeTypes, the content type.
        commandExecution.setFileName(mimeType);

        boolean hasAttachment = stream != null;
        // A request with an attachment starts not ready and becomes ready only after the
        // attachment step below.
        commandExecution.setReady(!hasAttachment);

        // temporary delivery mean, below an attachment is stored:
        getRequestDao().saveModificationRequest(commandExecution);

        if (hasAttachment) {

            // The attachment name is the Base32 form of the value; a result longer than 200
            // characters is replaced by a random id.
            String attachmentName = StringUtils2.encodeBase32(mimeType);
            if (attachmentName.length() > 200) {
                attachmentName = StringUtils2.randomId();
            }

            String contentType = MimeTypes.mimeTypeOf(mimeType);

            try {
                // Needs the id and revision that the saved request now carries.
                getAttachmentDao().storeAttachment(commandExecution.getId(), commandExecution.getRevision(),
                        new Attachment2(stream, attachmentName, contentType));
            } catch (IOException ex) {
                // A failed attachment save is only logged; the request is still reloaded, marked
                // ready and returned.
                logger.error("Can't save attachment", ex);
            }

            // The cast throws ClassCastException if the stored request is of another type.
            commandExecution = (CommandExecutionRequest) getRequestDao().getModificationRequest(commandExecution
                    .getId());
            commandExecution.setReady(true);
            getRequestDao().deleteModificationRequest(commandExecution);
        }

        return commandExecution;
    }

    /**
     * Collects all missing items first, so one MissingItemsException can report both company and
     * userId, together with the device.
     */
    private void validate(AgUser actor) {

        if (actor == null) {
            throw new NullArgumentException("actor");
        }

        List<String> missingItems = new ArrayList<>();
        if (StringUtils.isEmpty(actor.getCompany())) {
            missingItems.add("company");
        }

        if (StringUtils.isEmpty(actor.getUserId())) {
            missingItems.add("userId");
        }

        if (missingItems.size() > 0) {
            throw new MissingItemsException(device, missingItems);
        }
    }

    @Override
    public void addReport(String reportName, String templateMimeType, AgUser actor) {

        validate(actor);
        ReportGeneratorRequest request = new ReportGeneratorRequest(
                reportName, templateMimeType, actor, getDevice(), isTimeCheating());
        // Report requests are marked ready and saved in one step.
        request.setReady(true);
        getRequestDao().saveModificationRequest(request);
    }

    @Override
    public void addRemoteConfirmRequest(String title, String subject, String message, String redirectUrl,
            String contentSubject, String confirmSuccessText, String confirmNoLongerPossibleText,
            String confirmRetryText, AgUser actor) {

        validate(actor);

        RemoteConfirmRequest request = new RemoteConfirmRequest(title, subject, message, redirectUrl, contentSubject,
                actor, getDevice(), isTimeCheating());
        // The three confirmation texts are not constructor arguments and are set before saving.
        request.setConfirmNoLongerPossibleText(confirmNoLongerPossibleText);
        request.setConfirmRetryText(confirmRetryText);
        request.setConfirmSuccessText(confirmSuccessText);

        request.setReady(true);
        getRequestDao().saveModificationRequest(request);
    }

    public String getDevice() {
        return device;
    }

    /**
     * Called once for each request built, so its result can differ between requests.
     */
    public abstract boolean isTimeCheating();

    public ModificationRequestRepository getRequestDao() {
        return requestDao;
    }

    public TableRepository getTableDao() {
        return tableDao;
    }

    public AttachmentStore getAttachmentDao() {
        return attachmentDao;
    }

    public EntryService getEntryService() {
        return entryService;
    }

    public FileService getFileService() {
        return fileService;
    }
}
