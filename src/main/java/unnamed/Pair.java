/*
 * A value pair of two seek points, compared, hashed and printed by both members.
 */
package unnamed;

import androidx.media3.extractor.SeekPoint;

// Immutable pair of seek points

public final class Pair {

    public final SeekPoint first;  
    public final SeekPoint second;  

    public Pair(SeekPoint first, SeekPoint second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || Pair.class != obj.getClass()) {
            return false;
        }
        Pair other = (Pair) obj;
        // Both members must be non-null, since equals, hashCode and toString call methods on them
        // directly.
        return this.first.equals(other.first) && this.second.equals(other.second);
    }

    @Override
    public int hashCode() {
        // Order matters: swapping the two points usually changes the hash, matching the ordered
        // equals.
        return this.second.hashCode() + (this.first.hashCode() * 31);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(this.first);
        // When both points are equal, only one is printed, as "[p]" instead of "[p, p]".
        if (!this.first.equals(this.second)) {
            sb.append(", ");
            sb.append(this.second);
        }
        sb.append("]");
        return sb.toString();
    }
}
