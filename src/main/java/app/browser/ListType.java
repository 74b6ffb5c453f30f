/*
 * Kinds of saved list: bookmarks, history and downloads.
 */
package app.browser;

public enum ListType {
    BOOKMARKS,
    HISTORY,
    DOWNLOADS
}
