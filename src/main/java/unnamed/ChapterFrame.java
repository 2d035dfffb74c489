/*
 * Parcelable chapter entry that passes "CHAP" to Id3Frame's constructor and holds an id, start and end
 * times, start and end offsets and an array of nested Id3Frames. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, and the array is stored as a count
 * followed by each element, so the two methods must change together. equals compares every field,
 * while hashCode leaves out the array.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Objects;

public final class ChapterFrame extends Id3Frame {
    public static final Parcelable.Creator<ChapterFrame> CREATOR = new FrameCreator(3);
    public final String chapterId;
    public final int endTime;
    public final long endOffset;
    public final int startTime;
    public final long startOffset;
    public final Id3Frame[] subFrames;

    public ChapterFrame(Parcel parcel) {
        super("CHAP");
        this.chapterId = parcel.readString();
        this.startTime = parcel.readInt();
        this.endTime = parcel.readInt();
        this.startOffset = parcel.readLong();
        this.endOffset = parcel.readLong();
        int readInt = parcel.readInt();
        // A negative count from a malformed parcel makes this allocation throw
        // NegativeArraySizeException.
        this.subFrames = new Id3Frame[readInt];
        for (int i = 0; i < readInt; i++) {
            // Each element is read with Id3Frame's class loader, matching the writeParcelable call in
            // writeToParcel.
            this.subFrames[i] = (Id3Frame) parcel.readParcelable(Id3Frame.class.getClassLoader());
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || ChapterFrame.class != obj.getClass()) {
            return false;
        }
        ChapterFrame chapterFrame = (ChapterFrame) obj;
        // Arrays.equals compares elements with their own equals, so nested frames must implement
        // it for two chapters to match.
        if (this.startTime != chapterFrame.startTime || this.endTime != chapterFrame.endTime || this.startOffset != chapterFrame.startOffset || this.endOffset != chapterFrame.endOffset || !Objects.equals(this.chapterId, chapterFrame.chapterId) || !Arrays.equals(this.subFrames, chapterFrame.subFrames)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The offsets are cut to int and subFrames is left out, which still keeps equal objects at
        // equal hashes. Example: times 1 and 2, offsets 0 and a null id give 487678670.
        int i = (((((((527 + this.startTime) * 31) + this.endTime) * 31) + ((int) this.startOffset)) * 31) + ((int) this.endOffset)) * 31;
        String str = this.chapterId;
        return i + (str != null ? str.hashCode() : 0);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.chapterId);
        parcel.writeInt(this.startTime);
        parcel.writeInt(this.endTime);
        parcel.writeLong(this.startOffset);
        parcel.writeLong(this.endOffset);
        Id3Frame[] subFrameArr = this.subFrames;
        // The count is written first so the Parcel constructor knows how many elements to read.
        parcel.writeInt(subFrameArr.length);
        for (Id3Frame subFrame : subFrameArr) {
            parcel.writeParcelable(subFrame, 0);
        }
    }

    /**
     * Keeps the given array itself, not a copy, so later changes to it show in this frame.
     */
    public ChapterFrame(String str, int i, int i2, long j, long j2, Id3Frame[] subFrameArr) {
        super("CHAP");
        this.chapterId = str;
        this.startTime = i;
        this.endTime = i2;
        this.startOffset = j;
        this.endOffset = j2;
        this.subFrames = subFrameArr;
    }
}
