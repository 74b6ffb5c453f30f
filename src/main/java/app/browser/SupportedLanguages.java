/*
 * Holds the fixed set of supported UI language codes and maps the device's first locale to one of
 * them. English and every unsupported language give an empty string.
 */
package app.browser;

import android.app.Activity;

import java.util.LinkedHashSet;

import kotlin.jvm.internal.Intrinsics;

public abstract class SupportedLanguages {
    public static final LinkedHashSet SUPPORTED;

    static {
        String[] supportedLanguages = {"en", "ru", "de", "es", "pl", "cs"};
        // Capacity 6 / 0.75 + 1 = 9, so six entries fit without resizing.
        LinkedHashSet languages = new LinkedHashSet((int) (6 / 0.75F + 1.0F));
        for (int index = 0; index < 6; index++) {
            String element = supportedLanguages[index];
            languages.add(element);
        }
        SUPPORTED = languages;
    }

    // English is the default, so it maps to an empty language code like unsupported ones
    public static String currentLanguage(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "a");
        // Only the first configured locale is considered: "de" returns "de", while "fr" or "en"
        // returns "".
        String language = activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
        if (!SUPPORTED.contains(language) || Intrinsics.areEqual(language, "en")) {
            language = null;
        }
        return language == null ? "" : language;
    }
}
