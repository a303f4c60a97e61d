/*
 * Turns nullable UserLimits plus an AttachmentUsageStatistic into primitive upload flags, per-item
 * maxima, and remaining free bytes per media kind and for the whole account. The two-argument
 * constructor does all the derivation once, so later changes to the source objects are not
 * reflected. The setters only overwrite single values. The no-argument constructor leaves every
 * flag false and every number 0.
 */
package com.talrovik.ag.storage.api.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Upload limits and remaining free space of a user, for android.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLimitsAndroid {

    private boolean videoUploadEnabled;
    private boolean pictureUploadEnabled;
    private boolean audioUploadEnabled;
    private boolean documentUploadEnabled;

    private long maxSizePerVideo;
    private long maxSizePerPicture;
    private long maxSizePerAudio;
    private long maxSizePerDocument;

    /**
     * Remaining room per kind; the two-argument constructor never makes it negative, but the
     * setters accept any value.
     */
    private long freeBytesPerVideo;
    private long freeBytesPerPicture;
    private long freeBytesPerAudio;
    private long freeBytesPerDocument;

    private long accountFreeBytes;

    public UserLimitsAndroid() {
    }

    /**
     * Both arguments must be non-null; a null in either throws NullPointerException at the first
     * dereference.
     */
    public UserLimitsAndroid(UserLimits userLimits, AttachmentUsageStatistic attachmentUsageStatistic) {
        // Boolean.TRUE.equals maps null and false alike to false, so an unset flag disables that
        // kind.
        videoUploadEnabled = Boolean.TRUE.equals(userLimits.getEnableVideoUpload());
        pictureUploadEnabled = Boolean.TRUE.equals(userLimits.getEnablePictureUpload());
        audioUploadEnabled = Boolean.TRUE.equals(userLimits.getEnableAudioUpload());
        documentUploadEnabled = Boolean.TRUE.equals(userLimits.getEnableDocumentUpload());

        // defaultIfNull turns an absent limit into 0 before unboxing, avoiding the
        // NullPointerException that unboxing null would throw.
        maxSizePerVideo = ObjectUtils.defaultIfNull(userLimits.getMaxSizePerVideo(), 0L);
        maxSizePerPicture = ObjectUtils.defaultIfNull(userLimits.getMaxSizePerPicture(), 0L);
        maxSizePerAudio = ObjectUtils.defaultIfNull(userLimits.getMaxSizePerAudio(), 0L);
        maxSizePerDocument = ObjectUtils.defaultIfNull(userLimits.getMaxSizePerDocument(), 0L);

        // Free space is the cap minus the bytes used, clamped at zero. A cap of 1000 with 300 used
        // gives 700; with 1200 used it gives -200, clamped to 0. A null cap counts as 0, so any
        // usage leaves 0 free bytes.
        freeBytesPerVideo = Math.max(ObjectUtils.defaultIfNull(userLimits.getMaxSizeAllVideos(), 0L) - attachmentUsageStatistic.getUsedBytesForVideo(), 0);
        freeBytesPerPicture = Math.max(ObjectUtils.defaultIfNull(userLimits.getMaxSizeAllPictures(), 0L) - attachmentUsageStatistic.getUsedBytesForPictures(), 0);
        freeBytesPerAudio = Math.max(ObjectUtils.defaultIfNull(userLimits.getMaxSizeAllAudios(), 0L) - attachmentUsageStatistic.getUsedBytesForAudio(), 0);
        freeBytesPerDocument = Math.max(ObjectUtils.defaultIfNull(userLimits.getMaxSizeAllDocuments(), 0L) - attachmentUsageStatistic.getUsedBytesForDocuments(), 0);

        // Uses the statistic's total counter, which matches the sum of the four kinds only if it
        // was built through the add methods. For example, a cap of 5000 with 4200 used leaves 800.
        accountFreeBytes = Math.max(ObjectUtils.defaultIfNull(userLimits.getMaxSizeAccount(), 0L) - attachmentUsageStatistic.getUsedBytesForAll(), 0);
    }

    public boolean isVideoUploadEnabled() {
        return videoUploadEnabled;
    }

    public void setVideoUploadEnabled(boolean videoUploadEnabled) {
        this.videoUploadEnabled = videoUploadEnabled;
    }

    public boolean isPictureUploadEnabled() {
        return pictureUploadEnabled;
    }

    public void setPictureUploadEnabled(boolean pictureUploadEnabled) {
        this.pictureUploadEnabled = pictureUploadEnabled;
    }

    public boolean isAudioUploadEnabled() {
        return audioUploadEnabled;
    }

    public void setAudioUploadEnabled(boolean audioUploadEnabled) {
        this.audioUploadEnabled = audioUploadEnabled;
    }

    public boolean isDocumentUploadEnabled() {
        return documentUploadEnabled;
    }

    public void setDocumentUploadEnabled(boolean documentUploadEnabled) {
        this.documentUploadEnabled = documentUploadEnabled;
    }

    public long getMaxSizePerVideo() {
        return maxSizePerVideo;
    }

    public void setMaxSizePerVideo(long maxSizePerVideo) {
        this.maxSizePerVideo = maxSizePerVideo;
    }

    public long getMaxSizePerPicture() {
        return maxSizePerPicture;
    }

    public void setMaxSizePerPicture(long maxSizePerPicture) {
        this.maxSizePerPicture = maxSizePerPicture;
    }

    public long getMaxSizePerAudio() {
        return maxSizePerAudio;
    }

    public void setMaxSizePerAudio(long maxSizePerAudio) {
        this.maxSizePerAudio = maxSizePerAudio;
    }

    public long getMaxSizePerDocument() {
        return maxSizePerDocument;
    }

    public void setMaxSizePerDocument(long maxSizePerDocument) {
        this.maxSizePerDocument = maxSizePerDocument;
    }

    public long getFreeBytesPerVideo() {
        return freeBytesPerVideo;
    }

    public void setFreeBytesPerVideo(long freeBytesPerVideo) {
        this.freeBytesPerVideo = freeBytesPerVideo;
    }

    public long getFreeBytesPerPicture() {
        return freeBytesPerPicture;
    }

    public void setFreeBytesPerPicture(long freeBytesPerPicture) {
        this.freeBytesPerPicture = freeBytesPerPicture;
    }

    public long getFreeBytesPerAudio() {
        return freeBytesPerAudio;
    }

    public void setFreeBytesPerAudio(long freeBytesPerAudio) {
        this.freeBytesPerAudio = freeBytesPerAudio;
    }

    public long getFreeBytesPerDocument() {
        return freeBytesPerDocument;
    }

    public void setFreeBytesPerDocument(long freeBytesPerDocument) {
        this.freeBytesPerDocument = freeBytesPerDocument;
    }

    public long getAccountFreeBytes() {
        return accountFreeBytes;
    }

    public void setAccountFreeBytes(long accountFreeBytes) {
        this.accountFreeBytes = accountFreeBytes;
    }
}
