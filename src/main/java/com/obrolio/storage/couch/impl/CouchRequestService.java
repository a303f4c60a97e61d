/*
 * Creates command-execution requests and flags them as time cheating when the device's automatic
 * time is off. Without an attachment, the request is saved once and marked ready. With an
 * attachment, it is saved not ready, the attachment is stored under its id and revision, and it is
 * reloaded, marked ready and written back.
 */
package com.obrolio.storage.couch.impl;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.requests.CommandExecutionRequest;
import com.talrovik.ag.storage.api.service.EntryService;
import com.talrovik.ag.storage.api.service.FileService;
import com.talrovik.ag.storage.api.service.RequestServiceImpl;
import com.talrovik.ag.storage.couch.attachment.Attachment2;
import com.talrovik.ag.storage.couch.stream.AttachmentSource;
import com.talrovik.ag.storage.couch.repository.AttachmentStore;
import com.talrovik.ag.storage.couch.repository.ModificationRequestRepository;
import com.talrovik.ag.storage.couch.repository.TableRepository;
import com.talrovik.ag.storage.couch.util.MimeTypes;
import com.talrovik.ag.storage.couch.util.StringUtils2;
import com.obrolio.utils.DeviceUtils;

import java.io.IOException;

public class CouchRequestService extends RequestServiceImpl {

	public CouchRequestService(
			ModificationRequestRepository modificationRequestRepository,
			TableRepository tableRepository,
			AttachmentStore attachmentDao, EntryService entries, FileService files, String appId
			) {
		super(modificationRequestRepository, tableRepository,
				attachmentDao, entries, files, appId);
	}

	@Override
	public boolean isTimeCheating() {
		return  !DeviceUtils.isAutoTimeEnabled();
	}

	@Override
	public CommandExecutionRequest addCommandExecution(
			final String siteId, final String category,
			final String command, final AttachmentSource attachmentSource,
			final String fileName, AgUser agUser, String description) {
		// A null user is replaced by a fixed placeholder user, so every request carries one.
		if (agUser == null)
			agUser = new AgUser("-1","mainUser","-");
		CommandExecutionRequest commandExecReq = new CommandExecutionRequest(siteId, category, command, agUser, getDevice(), isTimeCheating());
		commandExecReq.setFileName(fileName);
		// Ready at once only when nothing is to be attached; otherwise readiness waits for the
		// attachment step below.
		commandExecReq.setReady(attachmentSource==null);

		getRequestDao().saveModificationRequest(commandExecReq);
		if (attachmentSource!=null) {
			String attId = StringUtils2.encodeBase32(fileName);
			// An attachment name longer than 200 characters is replaced by a random id.
			if (attId.length() > 200)
				attId = StringUtils2.randomId();
			final String type = MimeTypes.mimeTypeOf(fileName);

			try {
				getAttachmentDao().storeAttachment(
						commandExecReq.getId(),
						commandExecReq.getRevision(),
						new Attachment2(attachmentSource, attId, type));
			} catch (IOException e) {
				// A failed attachment write is only logged; the request is still reloaded and
				// marked ready below.
				logger.error("Can't save attachment", e);
			}
			commandExecReq = (CommandExecutionRequest) getRequestDao().getModificationRequest(commandExecReq.getId());

			commandExecReq.setReady(true);

			// With CouchRequestStore as the repository, this call rewrites the request document's
			// properties from the object instead of removing it, which is how ready=true is
			// stored.
			getRequestDao().deleteModificationRequest(commandExecReq);}
		return commandExecReq;


	}

}
