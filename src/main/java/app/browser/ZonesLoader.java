/*
 * Function0 whose type 0 asks the core for its zone list, a JSON array of strings, and returns it
 * as a List. It falls back to a fixed default list on any error; other types return Unit.
 */
package app.browser;

import app.browser2.BrowserUtils;
import com.velvoro.core.lopuxcore.Lopuxcore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.IntRange;

import org.json.JSONArray;

public final class ZonesLoader implements Function0 {

    public final int type;

    public ZonesLoader(int type) {
        this.type = type;
    }

    @Override
    public final Object invoke() {
        Object zones;
        switch (this.type) {
            case 0:
                try {
                    JSONArray zoneArray = new JSONArray(Lopuxcore.ipvxZones());
                    IntRange range = BrowserUtils.exclusiveRange(0, zoneArray.length());
                    // Presized to the range length, one slot per array index.
                    ArrayList zoneList = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
                    Iterator iterator = range.iterator();
                    while (iterator.hasNext()) {
                        // An exception while parsing or reading any entry discards the whole list
                        // in favour of the defaults, never a partial list.
                        zoneList.add(zoneArray.getString(((IntIterator) iterator).nextInt()));
                    }
                    zones = zoneList;
                } catch (Throwable th) {
                    zones = new Result.Failure(th);
                }
                // Built-in zones used when the core cannot report its own
                List defaults = CollectionsKt.listOf(new String[]{"ipvx", "velvoro", "rt"});
                // Callers get a List either way, never the Failure itself.
                return zones instanceof Result.Failure ? defaults : zones;
            default:
                return Unit.INSTANCE;
        }
    }
}
