package app.browser

import android.net.Uri
import android.os.Message
import android.view.View
import android.view.WindowInsets
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import com.velvoro.mobile.BrowserActivity

/** Tab progress and titles, closing windows, the fullscreen video view, a popup becoming the visible tab, and <input type=file> choosers. Methods mirror [WebChromeClient] and run on the UI thread. */
internal class BrowserChromeClient(private val activity: BrowserActivity, private val tab: Tab) : WebChromeClient() {

    /**
     * The closing WebView may belong to any tab, not just this client's tab. If no tab matches,
     * nothing happens.
     */
    override fun onCloseWindow(window: WebView) {
        activity.tabs.firstOrNull { it.webView == window }?.let { activity.closeTab(it) }
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // A background tab also reports its load, but the bar must only track the visible one.
        if (tab != activity.currentTab) return
        activity.progress.progress = newProgress
        // At 100 the bar is INVISIBLE rather than GONE, so it keeps its layout space.
        activity.progress.visibility = if (newProgress < 100) View.VISIBLE else View.INVISIBLE
    }

    override fun onReceivedTitle(view: WebView, title: String?) {
        tab.title = title.orEmpty()
        // The latest history row for this URL gets the title; incognito tabs record nothing.
        val url = view.url
        // Only the newest visit of the URL is retitled; older visits keep their titles.
        if (!tab.incognito && url != null && !title.isNullOrEmpty()) activity.database().writableDatabase.execSQL(
            "UPDATE history SET title = ? WHERE id = (SELECT id FROM history WHERE url = ? ORDER BY visited DESC LIMIT 1)",
            arrayOf(title, url)
        )
        // Same patch for a bookmark saved before the title was known.
        if (!tab.incognito && url != null && !title.isNullOrEmpty()) {
            // Only empty bookmark titles are replaced, so titles that are already set stay
            // unchanged.
            activity.database().writableDatabase.execSQL(
                "UPDATE bookmarks SET title = ? WHERE url = ? AND title = ''",
                arrayOf(title, url)
            )
        }
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Any custom view already showing is torn down first, so at most one is attached.
        activity.hideCustomView()
        activity.customView = view
        activity.customViewCallback = callback
        activity.window.decorView.let {
            (it as FrameLayout).addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        // Fullscreen: the system bars are hidden.
        activity.window.insetsController?.hide(WindowInsets.Type.systemBars())
    }

    override fun onHideCustomView() {
        activity.hideCustomView()
    }

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        // Only popups opened by a user gesture become tabs.
        if (!isUserGesture) return false
        // The popup inherits the opener's incognito state.
        val child = Tab(activity.nextTabId++, tab.incognito)
        activity.tabs.add(child)
        activity.switchTab(child)
        val webView = activity.createWebView(child)
        activity.content.removeAllViews()
        activity.content.addView(webView)
        activity.address.clearFocus()
        activity.hideKeyboard()
        (resultMsg.obj as WebView.WebViewTransport).webView = webView
        resultMsg.sendToTarget()
        return true
    }

    override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
        // A chooser that was never answered gets null, so that page is not left waiting.
        activity.fileChooserCallback?.onReceiveValue(null)
        activity.fileChooserCallback = callback
        return try {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(params.createIntent(), 7)
            true
        } catch (e: Throwable) {
            // When no app can take the intent, the callback is cleared and false reports that no
            // chooser was shown.
            activity.fileChooserCallback = null
            false
        }
    }
}
