/*
 * The store of a multimap: map holds each key's collection of values, and totalSize counts the
 * values of all keys. The map starts empty, and whoever adds or drops values updates totalSize.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class Bucket {

    public final Map map = new HashMap();
    public int totalSize;
}
