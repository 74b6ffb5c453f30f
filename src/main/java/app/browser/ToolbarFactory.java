/*
 * Builds the toolbar in code and writes its padlock, address field, bridge indicator, reload
 * button and progress bar into the activity's fields, where the activity later updates them. Each
 * clickable view gets a BrowserActionListener with its own action id, from 0 for the padlock to 6
 * for the menu. Enter and focus changes in the address field go to their own listeners. create
 * must run before the activity reads any of those fields, because they stay null until then.
 */
package app.browser;

import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvoro.mobile.BrowserActivity;
import com.velvoro.mobile.R;

/**
 * Builds the browser's toolbar: padlock, address bar, bridge indicator and reload; below them the
 * back, forward, share, tabs and menu buttons; then the progress bar. The views the activity
 * updates are handed to its fields.
 */
public final class ToolbarFactory {
    /**
     * Keeps no state, so one shared instance serves every activity.
     */
    public static final ToolbarFactory INSTANCE = new ToolbarFactory();

    private ToolbarFactory() {
    }

    public final LinearLayout create(BrowserActivity activity) {
        LinearLayout toolbar = new LinearLayout(activity);
        // The outer layout stacks three rows: the address row, the buttons row and the progress
        // bar.
        toolbar.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // No bottom padding, so the address row sits right on the buttons row.
        bar.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), 0);

        TextView padlock = new TextView(activity);
        padlock.setTextSize(18.0f);
        padlock.setPadding(activity.dp(8), 0, activity.dp(8), 0);
        // Action id 0 goes to the padlock.
        padlock.setOnClickListener(new BrowserActionListener(activity, 0));
        activity.padlock = padlock;
        bar.addView(padlock);

        EditText address = new EditText(activity);
        address.setSingleLine(true);
        address.setHint(R.string.address_hint);
        // The URI variation gives the keyboard a layout for addresses, and IME_ACTION_GO gives it
        // a Go key whose press reaches AddressEnterListener.
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setImeOptions(EditorInfo.IME_ACTION_GO);
        address.setOnEditorActionListener(new AddressEnterListener(activity));
        address.setOnFocusChangeListener(new AddressFocusListener(activity));
        activity.address = address;
        // Width 0 with weight 1 gives the address field all the width that the padlock, indicator
        // and reload button leave.
        bar.addView(address, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        TextView bridge = new TextView(activity);
        bridge.setPadding(activity.dp(6), 0, activity.dp(6), 0);
        // Starts hidden; BrowserActivity.updateBridgeIndicator shows it only for the running,
        // starting and failed states.
        bridge.setVisibility(View.GONE);
        activity.bridgeIndicator = bridge;
        bar.addView(bridge);

        ImageButton reload = new ImageButton(activity);
        reload.setImageResource(R.drawable.ic_reload);
        reload.setContentDescription(activity.getString(R.string.toolbar_reload));
        // Action id 1 goes to reload.
        reload.setOnClickListener(new BrowserActionListener(activity, 1));
        activity.reload = reload;
        bar.addView(reload);
        toolbar.addView(bar);

        // The buttons' row steps aside while the keyboard is up.
        LinearLayout buttons = new LinearLayout(activity);
        // The order of this array sets both the order of the buttons and their action ids, so
        // inserting a label shifts the id of every later button.
        int[] labels = {R.string.toolbar_back, R.string.toolbar_forward, R.string.toolbar_share, R.string.toolbar_tabs, R.string.toolbar_menu};
        for (int index = 0; index < labels.length; index++) {
            // borderlessButtonStyle is passed as the default style attribute, so the buttons draw
            // without a background box.
            Button button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
            button.setText(labels[index]);
            button.setAllCaps(false);
            // Action ids 2 to 6: back, forward, share, tabs, overflow menu.
            button.setOnClickListener(new BrowserActionListener(activity, index + 2));
            // Width 0 with weight 1 each splits the row into five equal buttons.
            buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        }
        buttons.setOnApplyWindowInsetsListener(new InsetsListener(0));
        toolbar.addView(buttons);

        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        // INVISIBLE rather than GONE keeps its 3 dp of height, so showing it does not shift the
        // page.
        progress.setVisibility(View.INVISIBLE);
        activity.progress = progress;
        // dp(3) is 3 density-independent pixels, for example 6 px at density 2.0.
        toolbar.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(3)));
        return toolbar;
    }
}
