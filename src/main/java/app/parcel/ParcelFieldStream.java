/*
 * Reads and writes a parcel as a sequence of tagged fields, each opened by a two-int header: the
 * field's byte size, then its id. A writer calls writeField before each field's data, and that
 * call fills in the previous header's size once the next field begins. A reader calls seekField
 * with ascending ids to skip forward header by header. createNested opens a sub-stream over the
 * current field's bytes that shares the three caches.
 */
package app.parcel;

import android.os.Parcel;
import android.util.ArrayMap;
import android.util.SparseIntArray;

public final class ParcelFieldStream extends FieldStream {
    public final Parcel parcel;
    public final int startPosition;
    public int position;
    public final String prefix;
    public final SparseIntArray fieldOffsets;
    public int lastFieldId;
    public int currentFieldId;
    public final int endPosition;

    /**
     * Covers the parcel from its current data position to its end, with an empty prefix and fresh
     * caches.
     */
    public ParcelFieldStream(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap(), new ArrayMap(), new ArrayMap());
    }

    public ParcelFieldStream(Parcel parcel, int startPosition, int endPosition, String prefix,
                               ArrayMap firstCache, ArrayMap secondCache, ArrayMap thirdCache) {
        super(firstCache, secondCache, thirdCache);
        this.fieldOffsets = new SparseIntArray();
        this.lastFieldId = -1;
        this.currentFieldId = -1;
        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.position = startPosition;
        this.prefix = prefix;
    }

    @Override
    public final ParcelFieldStream createNested() {
        return new ParcelFieldStream(parcel,
                parcel.dataPosition(),
                position == startPosition ? endPosition : position,
                prefix + "  ",
                firstCache, secondCache, thirdCache);
    }

    @Override
    public final boolean seekField(int fieldId) {
        while (position < endPosition && currentFieldId != fieldId) {
            // Ids must be sought in ascending order: having passed a larger id means the wanted
            // one is absent, so the search stops without reading further.
            if (currentFieldId > fieldId) {
                return false;
            }
            int position = this.position;
            parcel.setDataPosition(position);
            // These reads leave the parcel just past the 8-byte header, so on a match the caller
            // can read the field's data straight away.
            int size = parcel.readInt();
            currentFieldId = parcel.readInt();
            // The size counts from the start of the field's header. A header at 100 with size 40
            // puts the next header at 140. The last field written keeps its size placeholder 0
            // and runs to the end.
            this.position = size > 0 ? position + size : endPosition;
        }
        return currentFieldId == fieldId;
    }

    @Override
    public final void writeField(int fieldId) {
        // The first field has nothing to close. Each later call jumps back to the previous header,
        // stores the distance from it to the current position as its size, then returns. A header
        // at 200 with the position now at 232 gets 32.
        if (lastFieldId >= 0) {
            int position = fieldOffsets.get(lastFieldId);
            int currentPosition = parcel.dataPosition();
            parcel.setDataPosition(position);
            parcel.writeInt(currentPosition - position);
            parcel.setDataPosition(currentPosition);
        }

        lastFieldId = fieldId;
        // The header's offset is recorded so that the next call can patch the 0 placeholder
        // written here.
        fieldOffsets.put(lastFieldId, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(fieldId);
    }
}
