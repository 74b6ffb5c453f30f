package app.browser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The search engines the address bar can use; `key` is what SearchEnginePrefs stores.
 */
public enum SearchEngine {
   DUCKDUCKGO("duckduckgo", "DuckDuckGo", "https://duckduckgo.com/?q="),
   STARTPAGE("startpage", "Startpage", "https://www.startpage.com/do/search?q="),
   BING("bing", "Bing", "https://www.bing.com/search?q="),
   GOOGLE("google", "Google", "https://www.google.com/search?q=");

   public static final List entries = Collections.unmodifiableList(Arrays.asList(values()));

   public final String key;
   public final String label;
   // The query, URL-encoded, is appended to this address.
   public final String searchUrl;

   SearchEngine(String key, String label, String searchUrl) {
      this.key = key;
      this.label = label;
      this.searchUrl = searchUrl;
   }
}
