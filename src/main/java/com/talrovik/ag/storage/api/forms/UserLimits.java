/*
 * Raw per-user upload settings for four media kinds: whether each kind is enabled, a maximum size
 * for one item, a maximum total per kind, and an account-wide maximum. Boxed types let any setting
 * be absent as null, and UserLimitsAndroid turns such nulls into false or zero.
 */
package com.talrovik.ag.storage.api.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Unknown JSON properties are skipped, so extra fields in the input do not make binding fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)public class UserLimits implements Serializable {

    /**
     * Null means not configured. UserLimitsAndroid treats only Boolean.TRUE as enabled, so null
     * and false behave the same there.
     */
    private Boolean enableVideoUpload;
    private Boolean enableAudioUpload;
    private Boolean enablePictureUpload;
    private Boolean enableDocumentUpload;

    /**
     * Per-item limits; UserLimitsAndroid passes them through unchanged, except that null becomes
     * 0.
     */
    private Long maxSizePerVideo;
    private Long maxSizePerAudio;
    private Long maxSizePerPicture;
    private Long maxSizePerDocument;

    /**
     * Totals per kind. UserLimitsAndroid subtracts the matching used bytes from
     * AttachmentUsageStatistic, so these are set against byte counts.
     */
    private Long maxSizeAllVideos;
    private Long maxSizeAllAudios;
    private Long maxSizeAllPictures;
    private Long maxSizeAllDocuments;
    /**
     * Account-wide cap, set against usedBytesForAll rather than against the sum of the four
     * per-kind totals.
     */
    private Long maxSizeAccount;

    public Boolean getEnableVideoUpload() {
        return enableVideoUpload;
    }

    public void setEnableVideoUpload(Boolean enableVideoUpload) {
        this.enableVideoUpload = enableVideoUpload;
    }

    public Boolean getEnablePictureUpload() {
        return enablePictureUpload;
    }

    public void setEnablePictureUpload(Boolean enablePictureUpload) {
        this.enablePictureUpload = enablePictureUpload;
    }

    public Boolean getEnableAudioUpload() {
        return enableAudioUpload;
    }

    public void setEnableAudioUpload(Boolean enableAudioUpload) {
        this.enableAudioUpload = enableAudioUpload;
    }

    public Boolean getEnableDocumentUpload() {
        return enableDocumentUpload;
    }

    public void setEnableDocumentUpload(Boolean enableDocumentUpload) {
        this.enableDocumentUpload = enableDocumentUpload;
    }

    public Long getMaxSizePerVideo() {
        return maxSizePerVideo;
    }

    public void setMaxSizePerVideo(Long maxSizePerVideo) {
        this.maxSizePerVideo = maxSizePerVideo;
    }

    public Long getMaxSizeAllVideos() {
        return maxSizeAllVideos;
    }

    public void setMaxSizeAllVideos(Long maxSizeAllVideos) {
        this.maxSizeAllVideos = maxSizeAllVideos;
    }

    public Long getMaxSizePerPicture() {
        return maxSizePerPicture;
    }

    public void setMaxSizePerPicture(Long maxSizePerPicture) {
        this.maxSizePerPicture = maxSizePerPicture;
    }

    public Long getMaxSizeAllPictures() {
        return maxSizeAllPictures;
    }

    public void setMaxSizeAllPictures(Long maxSizeAllPictures) {
        this.maxSizeAllPictures = maxSizeAllPictures;
    }

    public Long getMaxSizePerAudio() {
        return maxSizePerAudio;
    }

    public void setMaxSizePerAudio(Long maxSizePerAudio) {
        this.maxSizePerAudio = maxSizePerAudio;
    }

    public Long getMaxSizeAllAudios() {
        return maxSizeAllAudios;
    }

    public void setMaxSizeAllAudios(Long maxSizeAllAudios) {
        this.maxSizeAllAudios = maxSizeAllAudios;
    }

    public Long getMaxSizePerDocument() {
        return maxSizePerDocument;
    }

    public void setMaxSizePerDocument(Long maxSizePerDocument) {
        this.maxSizePerDocument = maxSizePerDocument;
    }

    public Long getMaxSizeAllDocuments() {
        return maxSizeAllDocuments;
    }

    public void setMaxSizeAllDocuments(Long maxSizeAllDocuments) {
        this.maxSizeAllDocuments = maxSizeAllDocuments;
    }

    public Long getMaxSizeAccount() {
        return maxSizeAccount;
    }

    public void setMaxSizeAccount(Long maxSizeAccount) {
        this.maxSizeAccount = maxSizeAccount;
    }
}
