/*
 * Checks a ParcelFieldStream round trip on a Robolectric Parcel. One stream writes id markers
 * between values that go straight into the parcel, and a second stream over the same parcel seeks
 * a marker by id, so that the next plain read returns the value written after it.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelFieldStreamTest {
    /**
     * Writes strings under ids 1 and 5 and an int under id 3, then rewinds the parcel to position
     * 0 so that a reading stream starts at the first marker.
     */
    private static Parcel written() {
        Parcel parcel = Parcel.obtain();
        ParcelFieldStream out = new ParcelFieldStream(parcel);
        out.writeField(1);
        parcel.writeString("first");
        out.writeField(3);
        parcel.writeInt(42);
        out.writeField(5);
        parcel.writeString("last");
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void fieldsWrittenAreFoundAgainById() {
        Parcel parcel = written();
        ParcelFieldStream in = new ParcelFieldStream(parcel);
        assertTrue(in.seekField(3));
        assertEquals(42, parcel.readInt());
        assertTrue(in.seekField(5));
        assertEquals("last", parcel.readString());
        // Field 1 lies behind the current position, so the parcel is rewound and a new stream is
        // built before seeking it.
        parcel.setDataPosition(0);
        ParcelFieldStream again = new ParcelFieldStream(parcel);
        assertTrue(again.seekField(1));
        assertEquals("first", parcel.readString());
    }

    @Test
    public void anIdNeverWrittenIsNotFound() {
        ParcelFieldStream in = new ParcelFieldStream(written());
        // Id 4 falls between the written ids 3 and 5, and id 6 falls after the last one; each
        // search runs on its own freshly written parcel.
        assertFalse(in.seekField(4));
        assertFalse(new ParcelFieldStream(written()).seekField(6));
    }

    @Test
    public void aTwoDigitIdIsFoundAfterAOneDigitId() {
        Parcel parcel = Parcel.obtain();
        ParcelFieldStream out = new ParcelFieldStream(parcel);
        // Ids 9 and 10 are written one after the other, so seeking 9 and then 10 must land on each
        // in turn and leave the parcel at the value written under 10.
        out.writeField(9);
        parcel.writeInt(9);
        out.writeField(10);
        parcel.writeInt(10);
        parcel.setDataPosition(0);
        ParcelFieldStream in = new ParcelFieldStream(parcel);
        assertTrue(in.seekField(9));
        assertTrue(in.seekField(10));
        assertEquals(10, parcel.readInt());
    }
}
