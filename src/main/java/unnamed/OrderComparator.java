/*
 * Comparator whose behaviour is picked by kind. 0 orders qq values ascending by b, 1 orders v2
 * values descending by b, and any other value compares strings from the fifth character on.
 */
package unnamed;

import java.util.Comparator;

public final class OrderComparator implements Comparator {
    public final int kind;

    public OrderComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return ((Long) ((qq) obj).b).compareTo(((qq) obj2).b);
            case 1:
                // The arguments are swapped here, which gives descending order.
                return ((Long) ((v2) obj2).b).compareTo(((v2) obj).b);
            default:
                String str = (String) obj;
                String str2 = (String) obj2;
                int min = Math.min(str.length(), str2.length());
                // The first four characters are ignored
                for (int i = 4; i < min; i++) {
                    char charAt = str.charAt(i);
                    char charAt2 = str2.charAt(i);
                    if (charAt != charAt2) {
                        // Only the sign of cn0.r is used, reduced to -1 or 1.
                        return cn0.r(charAt, charAt2) < 0 ? -1 : 1;
                    }
                }
                // When the compared range is equal, the shorter string sorts first, e.g. "abcdX"
                // and "wxyzX" compare as 0.
                int length = str.length();
                int length2 = str2.length();
                if (length == length2) {
                    return 0;
                }
                return length < length2 ? -1 : 1;
        }
    }
}
