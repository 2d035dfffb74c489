/*
 * A multimap: backingMap holds each key's collection of values, and totalSize counts the values of
 * all keys. The map starts empty, and whoever adds or drops values updates totalSize.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class ValueMultimap {

    public final Map backingMap = new HashMap();
    public int totalSize;
}
