package com.torleno.commonandroid.db;

/**
 * Metadata of the newest content bundle, as the content service describes it.
 */
public class ContentUpdateInfo {
    String contentId;
    String bundleId;
    String name;
    long publishedTimeStamp;
    long sizeInBytes;

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Milliseconds since the epoch; a larger value is a newer bundle.
     */
    public long getFormattedPublishedTimeStamp() {
        return publishedTimeStamp;
    }

    public void setPublishedTimeStamp(long publishedTimeStamp) {
        this.publishedTimeStamp = publishedTimeStamp;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public void setSizeInBytes(long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }
}
