/*
 * Models a table-of-contents frame: an element id, root and ordered flags, child element ids and
 * nested Id3Frames, carried across processes through Parcel. The Parcel constructor must read
 * values in exactly the order writeToParcel writes them. equals compares every field, while
 * hashCode mixes in only the flags and elementId; that stays consistent because those fields are a
 * subset of what equals checks.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

// ID3 CTOC frame

public final class ChapterTocFrame extends Id3Frame {

    /**
     * Parcelable requires this static creator to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ChapterTocFrame> CREATOR 
            = new FrameCreator(4);

    public final String[] childElementIds;
    public final String elementId;
    public final boolean isOrdered;
    public final boolean isRoot;
    public final Id3Frame[] subFrames;

    public ChapterTocFrame(String elementId, boolean isRoot, boolean isOrdered, 
            String[] childIds, Id3Frame[] subFrames) {
        super("CTOC");
        this.elementId = elementId;
        this.isRoot = isRoot;
        this.isOrdered = isOrdered;
        this.childElementIds = childIds;
        this.subFrames = subFrames;
    }

    /**
     * Reads in write order: elementId, two flag bytes, the child id array, the subframe count,
     * then each subframe.
     */
    public ChapterTocFrame(Parcel parcel) {
        super("CTOC");
        String elementId = parcel.readString();
        int hash = StreamUtils.sdkInt; 
        this.elementId = elementId;
        this.isRoot = parcel.readByte() != 0;
        this.isOrdered = parcel.readByte() != 0;
        this.childElementIds = parcel.createStringArray();
        int subFrameCount = parcel.readInt();
        this.subFrames = new Id3Frame[subFrameCount];
        for (int i = 0; i < subFrameCount; i++) {
            // Resolves each nested frame's concrete class through Id3Frame's class loader.
            this.subFrames[i] = (Id3Frame) parcel.readParcelable(
                    Id3Frame.class.getClassLoader());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || ChapterTocFrame.class != obj.getClass()) {
            return false;
        }
        ChapterTocFrame other = (ChapterTocFrame) obj;
        // The boolean flags are checked first, before the string and array comparisons.
        if (this.isRoot != other.isRoot 
                || this.isOrdered != other.isOrdered) {
            return false;
        }
        String otherElementId = other.elementId;
        int hash = StreamUtils.sdkInt; 
        // Arrays.equals compares elements pairwise, so subframes must match in order and by their
        // own equals.
        return Objects.equals(this.elementId, otherElementId)
                && Arrays.equals(this.childElementIds, other.childElementIds)
                && Arrays.equals(this.subFrames, other.subFrames);
    }

    @Override
    public int hashCode() {
        // Example: isRoot true and isOrdered false give (1 + 527) * 31 + 0 = 16368. That value is
        // then multiplied by 31 and added to elementId's hash, or to 0 when elementId is null.
        int hash = ((this.isRoot ? 1 : 0) + 527) * 31 
                + (this.isOrdered ? 1 : 0);
        int elementHash;
        if (this.elementId != null) {
            elementHash = this.elementId.hashCode();
        } else {
            elementHash = 0;
        }
        return hash * 31 + elementHash;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.elementId);
        parcel.writeByte((byte) (this.isRoot ? 1 : 0));
        parcel.writeByte((byte) (this.isOrdered ? 1 : 0));
        parcel.writeStringArray(this.childElementIds);
        // The count goes before the frames so the Parcel constructor can size its array. subFrames
        // must be non-null here.
        parcel.writeInt(this.subFrames.length);
        Id3Frame[] frames = this.subFrames;
        int len = frames.length;
        for (int i = 0; i < len; i++) {
            parcel.writeParcelable(frames[i], 0);
        }
    }
}
