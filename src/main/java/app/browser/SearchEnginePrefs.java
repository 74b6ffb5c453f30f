package app.browser;

import android.content.Context;
import android.content.SharedPreferences;

public final class SearchEnginePrefs {
   public final SharedPreferences prefs;

   public SearchEnginePrefs(Context ctx) {
      prefs = ctx.getSharedPreferences("velvoro_browser", Context.MODE_PRIVATE);
   }

   // The engine whose key is stored under "search_engine", or DuckDuckGo when none matches.
   public final SearchEngine currentEngine() {
      for (Object entry : SearchEngine.entries) {
         SearchEngine engine = (SearchEngine) entry;
         if (engine.key.equals(prefs.getString("search_engine", null))) {
            return engine;
         }
      }
      return SearchEngine.DUCKDUCKGO;
   }
}
