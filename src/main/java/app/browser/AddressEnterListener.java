package app.browser;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.velvoro.mobile.BrowserActivity;

public final class AddressEnterListener implements TextView.OnEditorActionListener {
    public final BrowserActivity activity;

    public AddressEnterListener(BrowserActivity browserActivity) {
        this.activity = browserActivity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Accept the IME "Go" action or a hardware Enter key press (which comes with the Go
        // action too, on both its down and up halves).
        if (actionId != EditorInfo.IME_ACTION_GO || keyEvent != null) {
            // Only the key-down half of Enter counts, so one press navigates once rather than on
            // both down and up.
            if (keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                // Returning false leaves unrelated actions and keys to default handling.
                return false;
            }
        }
        BrowserActivity browserActivity = this.activity;
        EditText editText = browserActivity.address;
        browserActivity.navigate(editText.getText().toString());
        EditText editText2 = browserActivity.address;
        // Clearing focus and hiding the keyboard end editing once navigation has started.
        editText2.clearFocus();
        browserActivity.hideKeyboard();
        return true;
    }
}
