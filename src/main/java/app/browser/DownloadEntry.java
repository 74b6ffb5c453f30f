package app.browser;

public final class DownloadEntry {
    public volatile boolean finished;
    public volatile long lastModified;
    public volatile long lastUsed;
    public final String name;
    public final long rowId;

    public DownloadEntry(long rowId, String name, String str) {
        this.rowId = rowId;
        this.name = name;
        // -1 marks lastModified as not yet known. The third argument is not stored.
        this.lastModified = -1L;
    }
}
