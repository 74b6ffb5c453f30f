/*
 * Click action for the lists screen. Types 0 and 1 open the record's URL through openUrl with
 * false. Any other type opens a downloaded file from its content URI with an ACTION_VIEW intent.
 * Any failure on that path, such as no app able to handle the intent, is caught and shown as a
 * long toast instead of propagating.
 */
package app.browser;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.velvoro.mobile.ListsActivity;
import com.velvoro.mobile.R;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ListAction implements Function0 {

    public final ListsActivity activity;

    public final Object item;

    public final int type;

    public ListAction(ListsActivity listsActivity, Object item, int type) {
        this.type = type;
        this.activity = listsActivity;
        this.item = item;
    }

    @Override
    public final Object invoke() {
        ListsActivity listsActivity = this.activity;
        Object item = this.item;
        Unit unit = Unit.INSTANCE;
        switch (this.type) {
            case 0:
                listsActivity.openUrl(((PageRecord) item).url, false);
                return unit;
            case 1:
                listsActivity.openUrl(((PageRecord) item).url, false);
                return unit;
            default:
                String uri = ((DownloadRecord) item).uri;
                Intrinsics.checkNotNullParameter(listsActivity, "ctx");
                Object opened;
                try {
                    Uri parsed = Uri.parse(uri);
                    // The MIME type comes from the content resolver and may be null, in which case
                    // the intent carries only the data URI.
                    String mimeType = listsActivity.getContentResolver().getType(parsed);
                    // FLAG_ACTIVITY_NEW_TASK | FLAG_GRANT_READ_URI_PERMISSION
                    listsActivity.startActivity(new Intent("android.intent.action.VIEW").setDataAndType(parsed, mimeType).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    opened = unit;
                } catch (Throwable th) {
                    opened = new Result.Failure(th);
                }
                // Unit is returned either way, so the toast is the only sign of failure.
                if (opened instanceof Result.Failure) {
                    Toast.makeText(listsActivity, R.string.downloads_open_failed, Toast.LENGTH_LONG).show();
                }
                return unit;
        }
    }
}
