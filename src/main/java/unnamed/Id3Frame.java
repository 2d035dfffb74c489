/*
 * Base of the ID3 frames: keeps the four-character frame id that each subclass passes in, and is
 * Parcelable so that frames can nest inside one another and travel through a Parcel.
 */
package unnamed;

import android.os.Parcelable;

public abstract class Id3Frame implements Parcelable {

    public final String id;

    public Id3Frame(String id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
