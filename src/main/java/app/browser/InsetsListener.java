package app.browser;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final int kind;

    public InsetsListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        switch (this.kind) {
            case 0:
                // Hide the view while the on-screen keyboard is shown.
                view.setVisibility(windowInsets.isVisible(WindowInsets.Type.ime()) ? View.GONE : View.VISIBLE);
                // Insets are returned unconsumed so child views still receive them.
                return windowInsets;
            default:
                Insets mergeInsets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets insetsIme = windowInsets.getInsets(WindowInsets.Type.ime());
                // Bottom padding takes the larger of bars and keyboard. Content stays above the
                // keyboard without adding both heights.
                view.setPadding(mergeInsets.left, mergeInsets.top, mergeInsets.right, Math.max(mergeInsets.bottom, insetsIme.bottom));
                return windowInsets;
        }
    }
}
