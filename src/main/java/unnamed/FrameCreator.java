/*
 * The Parcelable.Creator of the ID3 chapter frames, chosen by kind: 3 rebuilds a ChapterFrame and
 * any other value (ChapterTocFrame passes 4) a ChapterTocFrame.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class FrameCreator implements Parcelable.Creator {

    public final int kind;

    public FrameCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 3:
                return new ChapterFrame(parcel);
            default:
                return new ChapterTocFrame(parcel);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (this.kind) {
            case 3:
                return new ChapterFrame[size];
            default:
                return new ChapterTocFrame[size];
        }
    }
}
