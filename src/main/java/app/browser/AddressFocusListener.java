package app.browser;

import android.view.View;
import android.widget.EditText;

import com.velvoro.mobile.BrowserActivity;

import kotlin.text.StringsKt;
import app.browser2.BrowserUtils;

import java.net.URI;
import java.util.Locale;

public final class AddressFocusListener implements View.OnFocusChangeListener {
    public final BrowserActivity activity;

    public AddressFocusListener(BrowserActivity browserActivity) {
        this.activity = browserActivity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        BrowserActivity browserActivity = this.activity;
        EditText editText = browserActivity.address;
        // Defaults to empty, so a missing tab or a null URL shows a blank field.
        String text = "";
        Tab tab = browserActivity.currentTab;
        String url;
        if (hasFocus) {
            // While editing, show the full URL.
            url = tab != null ? tab.url : null;
            if (url != null) {
                text = url;
            }
        } else {
            // Otherwise show only the host without a leading "www.".
            url = tab != null ? tab.url : null;
            // Empty URLs skip parsing and leave the field blank.
            if (url != null && url.length() != 0) {
                URI uri = BrowserUtils.parseUriSafe(url);
                String host;
                String lowerHost;
                if (uri != null && (host = uri.getHost()) != null) {
                    // Locale.ROOT keeps lowercasing independent of the device locale.
                    lowerHost = host.toLowerCase(Locale.ROOT);
                } else {
                    lowerHost = null;
                }
                if (lowerHost != null) {
                    text = StringsKt.removePrefix(lowerHost, "www.");
                } else {
                    // URLs that fail to parse or have no host are shown in full.
                    text = url;
                }
            }
        }
        editText.setText(text);
        if (hasFocus) {
            EditText editText2 = browserActivity.address;
            // Everything is selected on focus so typing replaces the URL.
            editText2.selectAll();
        }
    }
}
