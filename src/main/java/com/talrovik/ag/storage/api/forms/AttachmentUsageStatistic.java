/*
 * Accumulates attachment storage use in bytes for four media categories plus a running total. Each
 * add method raises its category and the total by the same amount, so after only add calls the
 * total equals the sum of the four. For example, addUsedBytesForAudio(500) then
 * addUsedBytesForVideo(200) leaves audio at 500, video at 200 and the total at 700.
 * UserLimitsAndroid subtracts these figures from the configured caps.
 */
package com.talrovik.ag.storage.api.forms;

public class AttachmentUsageStatistic {

    private long usedBytesForPictures;
    private long usedBytesForAudio;
    private long usedBytesForVideo;
    private long usedBytesForDocuments;
    private long usedBytesForAll;

    public long getUsedBytesForPictures() {
        return usedBytesForPictures;
    }

    /**
     * Each setter replaces one field only and leaves usedBytesForAll alone, so mixing setters with
     * the add methods can make the total differ from the category sum.
     */
    public void setUsedBytesForPictures(long usedBytesForPictures) {
        this.usedBytesForPictures = usedBytesForPictures;
    }

    /**
     * A negative size lowers both counters, and long addition wraps on overflow without any error.
     */
    public void addUsedBytesForPictures(long size) {
        this.usedBytesForPictures += size;
        this.usedBytesForAll += size;
    }

    public long getUsedBytesForAudio() {
        return usedBytesForAudio;
    }

    public void setUsedBytesForAudio(long usedBytesForAudio) {
        this.usedBytesForAudio = usedBytesForAudio;
    }

    public void addUsedBytesForAudio(long size) {
        this.usedBytesForAudio += size;
        this.usedBytesForAll += size;
    }

    public long getUsedBytesForVideo() {
        return usedBytesForVideo;
    }

    public void setUsedBytesForVideo(long usedBytesForVideo) {
        this.usedBytesForVideo = usedBytesForVideo;
    }

    public void addUsedBytesForVideo(long size) {
        this.usedBytesForVideo += size;
        this.usedBytesForAll += size;
    }

    public long getUsedBytesForDocuments() {
        return usedBytesForDocuments;
    }

    public void setUsedBytesForDocuments(long usedBytesForDocuments) {
        this.usedBytesForDocuments = usedBytesForDocuments;
    }

    public void addUsedBytesForDocuments(long size) {
        this.usedBytesForDocuments += size;
        this.usedBytesForAll += size;
    }

    public long getUsedBytesForAll() {
        return usedBytesForAll;
    }

    /**
     * Overwrites the total directly, independently of the four category counters.
     */
    public void setUsedBytesForAll(long usedBytesForAll) {
        this.usedBytesForAll = usedBytesForAll;
    }

}
