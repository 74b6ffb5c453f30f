package app.browser;

import android.webkit.WebView;

/**
 * A tab's id and incognito mode are fixed at construction; everything else is mutable.
 */
public final class Tab {
    public final long id;
    public final boolean incognito;
    public String url;
    public String title;
    public WebView webView;
    public byte[] thumbnail;
    public boolean loaded;
    public String mimeType;
    public String referrer;
    public boolean pinned;
    public boolean modified;
    // The WebView state saveTabs wrote, handed to the WebView when the tab is shown again.
    public byte[] savedState;
    // Set when the bridge came up under this tab's page: it reloads when switched to.
    public boolean stale;

    public Tab(long id, boolean incognito) {
        // A blank tab starts with a null URL and an empty title, so readers of url must handle
        // null.
        this(id, incognito, null, "");
    }

    public Tab(long id, boolean incognito, String url, String title) {
        this.id = id;
        this.incognito = incognito;
        this.url = url;
        this.title = title;
    }
}
