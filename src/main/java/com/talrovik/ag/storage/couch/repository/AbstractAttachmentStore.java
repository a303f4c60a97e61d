/*
 * Splits attachment data into chunks of 19922944 bytes on write and merges them back into one
 * stream on read. Subclasses handle each single chunk through saveAttachment and loadAttachment.
 * writeChunks saves the chunks under the base name and then the base name plus ".N", passing each
 * returned revision into the next save. getAttachment hands an AttachmentChunkEnumeration over the
 * consecutive chunk keys to a SequenceInputStream, which loads the chunks one by one as they are
 * read.
 */
package com.talrovik.ag.storage.couch.repository;

import com.talrovik.ag.storage.api.entity.AgCouchDbDocument;
import com.talrovik.ag.storage.api.entity.Attachment;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.couch.attachment.Attachment2;
import com.talrovik.ag.storage.couch.stream.ByteArrayAttachmentSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of attachment store.
 */
public abstract class AbstractAttachmentStore implements AttachmentStore {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public String storeAttachment(String docId, String revision, Attachment2 attachment) throws IOException {
        // This method owns the opened stream and closes it whether writeChunks returns or throws.
        InputStream stream = attachment.openInputStream();

        try {
            return writeChunks(docId, revision, attachment.getName(), stream, attachment.getContentType());
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }


    /**
     * Writes the stream as consecutive chunks named originalName, originalName.1, originalName.2, ...
     *
     * @param docId        Document ID
     * @param revision     Document revision
     * @param originalName Original attachment name
     * @param inputStream  Source stream
     * @param contentType  Content type of the attachment
     * @return Document revision after the last chunk was saved
     */
    @SneakyThrows
    private String writeChunks(String docId, String revision, String originalName, InputStream inputStream, String contentType) {

        if (StringUtils.isEmpty(docId)) {
            throw new IllegalArgumentException("docId can't be empty");
        }

        // One buffer is reused for every chunk, and ByteArrayAttachmentSource keeps a reference to
        // it rather than a copy. saveAttachment must therefore finish with the chunk before the
        // next IOUtils.read overwrites it.
        byte[] chunk = new byte[19922944];

        int chunkIndex = 0;

        String currentName;
        while (true) {
            // Example: for "scan.pdf" the chunks are "scan.pdf", "scan.pdf.1", "scan.pdf.2", the
            // same keys AttachmentChunkEnumeration probes when reading.
            currentName = chunkIndex == 0 ? originalName : originalName + "." + chunkIndex;
            int bytesRead = IOUtils.read(inputStream, chunk);
            revision = saveAttachment(docId, revision, new Attachment2(new ByteArrayAttachmentSource(chunk, bytesRead), currentName, contentType));
            // Example: 45000000 bytes give two full chunks of 19922944 and a last chunk of
            // 5155112. An empty stream still saves one empty attachment under the base name. A
            // length that is an exact multiple of 19922944 ends with an extra empty chunk.
            if (bytesRead < 19922944) {
                break;
            }
            chunkIndex++;
        }

        return revision;
    }


    @Override
    public NamedInputStream getAttachment(AgCouchDbDocument document, String attachmentId) {
        if (document.getAttachments() == null) {
            return null;
        }

        AttachmentChunkEnumeration e = new AttachmentChunkEnumeration(document, attachmentId);

        if (!e.hasMoreElements()) {
            return null;
        } else {
            SequenceInputStream inputStream;
            try {
                // SequenceInputStream's constructor pulls the first element at once, so the first
                // chunk is loaded here. If loadAttachment returns null, the constructor throws the
                // NullPointerException caught below.
                inputStream = new SequenceInputStream(e);
            } catch (NullPointerException ex) {
                logger.error("No input stream available for attachment ID " + attachmentId + " in Document " + document.getId());
                return null;
            }

            Attachment attachment = document.getAttachments().get(attachmentId);

            // Find out total content length
            long contentLength = 0L;
            // The reported length is the sum of all chunk lengths, so chunks of 19922944 and 1000
            // bytes give 19923944. The content type comes from the base attachment only.
            for (String attId : e.attachmentIds) {
                Attachment a2 = document.getAttachments().get(attId);
                contentLength += a2.getContentLength();
            }

            // Return the total stream
            return new NamedInputStream(attachmentId, inputStream, attachment.getContentType(), contentLength);
        }
    }

    /**
     * Called once per chunk by writeChunks with the revision returned by the previous call; its
     * result becomes the revision for the next chunk.
     */
    protected abstract String saveAttachment(String docId, String revision, Attachment2 attachment2);

    protected abstract NamedInputStream loadAttachment(AgCouchDbDocument document, String attachmentId);

    /**
     * Utility class for merging all source file parts into one stream
     */
    protected class AttachmentChunkEnumeration implements Enumeration {
        private int position = -1;
        private final List<String> attachmentIds;
        private final AgCouchDbDocument document;

        /**
         * Adds the base key unconditionally, then "id.1", "id.2" and so on while each exists in
         * the document's attachment map, stopping at the first gap. With keys "a", "a.1" and
         * "a.3", only "a" and "a.1" are merged.
         */
        public AttachmentChunkEnumeration(AgCouchDbDocument document, String attachmentId) {
            this.document = document;
            attachmentIds = new ArrayList<>();
            attachmentIds.add(attachmentId);
            Set<String> keys = document.getAttachments().keySet();
            int attCounter = 1;

            while (keys.contains(attachmentId + "." + attCounter)) {
                attachmentIds.add(attachmentId + "." + attCounter);
                attCounter++;
            }
        }

        @Override
        public boolean hasMoreElements() {
            return position + 1 < attachmentIds.size();
        }

        @Override
        public Object nextElement() {
            return nextAttachment();
        }

        public NamedInputStream nextAttachment() {
            return loadAttachment(document, attachmentIds.get(++position));
        }
    }
}
