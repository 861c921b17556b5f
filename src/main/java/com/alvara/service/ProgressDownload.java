package com.alvara.service;

import java.io.Serializable;

/**
 * Progress of one file download, sent by DownloadService under "item" in its "message_progress"
 * broadcast; id is the file name, sizes are in bytes and a progress of -1 means the download failed.
 */
public class ProgressDownload implements Serializable {
    /**
     * Default Java serialization carries these fields in the broadcast Intent; with no declared
     * serialVersionUID, the default one changes whenever a field is added or retyped.
     */
    private String id;
    private int progress;
    private long currentFileSize;
    private int totalFileSize;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getCurrentFileSize() {
        return currentFileSize;
    }

    public void setCurrentFileSize(long currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public int getTotalFileSize() {
        return totalFileSize;
    }

    public void setTotalFileSize(int totalFileSize) {
        this.totalFileSize = totalFileSize;
    }
}
