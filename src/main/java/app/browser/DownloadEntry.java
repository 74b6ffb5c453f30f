package app.browser;

public final class DownloadEntry {
    public volatile boolean cancelled;
    public volatile long total;
    public volatile long transferred;
    public final String name;
    public final long rowId;

    public DownloadEntry(long rowId, String name, String url) {
        this.rowId = rowId;
        this.name = name;
        // -1 marks total as not yet known. The third argument is not stored.
        this.total = -1L;
    }
}
