package app.parcel;

import android.util.ArrayMap;

/**
 * A stream of numbered fields. The three caches are shared with every nested stream.
 */
public abstract class FieldStream {
    public final ArrayMap firstCache;
    public final ArrayMap secondCache;
    public final ArrayMap thirdCache;

    public FieldStream(ArrayMap firstCache, ArrayMap secondCache, ArrayMap thirdCache) {
        this.firstCache = firstCache;
        this.secondCache = secondCache;
        this.thirdCache = thirdCache;
    }

    // A stream over the rest of the current field.
    public abstract FieldStream createNested();

    // Moves to the field with this id; false when the stream has none.
    public abstract boolean seekField(int fieldId);

    // Starts a field with this id at the current position.
    public abstract void writeField(int fieldId);
}
