/*
 * A Transform whose mode picks one of several unrelated conversions of its argument. Most modes
 * turn a Byte into two hex digits, in lowercase except mode 2, which uses uppercase. Mode 1
 * normalises a regex group to three characters, and modes 8 and 9 pull a Comparable out of a pair
 * nested inside a pair. Any mode above 9 reads a JSON account reply and returns whether it reports
 * an authorised user with an acceptable status. Checked exceptions from the reader leave apply()
 * unwrapped.
 */
package unnamed;

import android.util.JsonReader;
import android.util.JsonToken;

import java.util.HashMap;
import java.util.Objects;

public final class ValueFormatter implements Transform {

    /**
     * Fixed at construction: values 0 to 9 have their own cases, and every other value reaches the
     * JSON branch.
     */
    public final int mode;

    @Override
    public final Object apply(Object value) {
        try {
            switch (this.mode) {
                case 0:
                    Byte value2 = (Byte) value;
                    StringBuilder sb = new StringBuilder();
                    Object[] objArr = new Object[1];
                    // Masking with 255 reads the byte as unsigned, so -1 prints as ff instead of a
                    // sign-extended value, and 10 prints as 0a.
                    Object valueOf = Integer.valueOf(value2 & 255);
                    objArr[0] = valueOf;
                    sb.append(String.format("%02x", objArr));
                    return sb.toString();
                case 1:
                    RegexMatchResult matchResult = (RegexMatchResult) value;
                    // Group 1 of the match is the text to normalise, so the match must have that
                    // group.
                    String text = (String) ((GroupValueList) matchResult.groupValues()).get(1);
                    char padRune = '0';
                    // Keeps at most three characters, then pads on the right with '0': 5 becomes
                    // 500, 12 becomes 120, and 12345 becomes 123.
                    String padded = TextChecks.take(text, 3);

                    CharSequence arg3;

                    if (3 <= padded.length()) {
                        arg3 = padded.subSequence(0, padded.length());
                    } else {
                        StringBuilder sb2 = new StringBuilder(3);
                        sb2.append((CharSequence) padded);
                        // Number of zeros still needed: 1 to 3 here, since padded is shorter than
                        // three characters.
                        int arg1 = 3 - padded.length();
                        int i = 1;

                        if (1 <= arg1) {
                            int i2 = i;

                            while (true) {
                                char arg4 = padRune;
                                sb2.append(arg4);

                                if (i2 == arg1) {
                                    break;
                                }
                                ++i2;
                            }
                        }
                        arg3 = sb2;
                    }

                    String separator = ".";
                    // The three-character text is handed to TextConcat.concat together with the
                    // dot.
                    return TextConcat.concat(separator, arg3.toString());
                case 2:
                    Byte value4 = (Byte) value;
                    StringBuilder sb4 = new StringBuilder();
                    Object[] objArr3 = new Object[1];
                    Object valueOf3 = Integer.valueOf(value4 & 255);
                    objArr3[0] = valueOf3;
                    // Uppercase variant, so -1 gives FF.
                    sb4.append(String.format("%02X", objArr3));
                    return sb4.toString();

                case 3:
                    Byte value5 = (Byte) value;
                    StringBuilder sb5 = new StringBuilder();
                    Object[] objArr4 = new Object[1];
                    Object valueOf4 = Integer.valueOf(value5 & 255);
                    objArr4[0] = valueOf4;
                    sb5.append(String.format("%02x", objArr4));
                    return sb5.toString();
                case 4:
                    Byte value6 = (Byte) value;
                    StringBuilder sb6 = new StringBuilder();
                    Object[] objArr5 = new Object[1];
                    Object valueOf5 = Integer.valueOf(value6 & 255);
                    objArr5[0] = valueOf5;
                    sb6.append(String.format("%02x", objArr5));
                    return sb6.toString();
                case 5:
                    Byte value7 = (Byte) value;
                    StringBuilder sb7 = new StringBuilder();
                    Object[] objArr6 = new Object[1];
                    Object valueOf6 = Integer.valueOf(value7 & 255);
                    objArr6[0] = valueOf6;
                    sb7.append(String.format("%02x", objArr6));
                    return sb7.toString();

                case 6:
                    Byte value8 = (Byte) value;
                    StringBuilder sb8 = new StringBuilder();
                    Object[] objArr7 = new Object[1];
                    Object valueOf7 = Integer.valueOf(value8 & 255);
                    objArr7[0] = valueOf7;
                    sb8.append(String.format("%02x", objArr7));
                    return sb8.toString();
                case 7:
                    Byte value9 = (Byte) value;
                    StringBuilder sb9 = new StringBuilder();
                    Object[] objArr8 = new Object[1];
                    Object valueOf8 = Integer.valueOf(value9 & 255);
                    objArr8[0] = valueOf8;
                    sb9.append(String.format("%02x", objArr8));
                    return sb9.toString();
                case 8:
                    ValuePair pair = (ValuePair) value;
                    // Expects a pair whose first element is itself a pair, and a null pair throws.
                    // Mode 8 returns that inner pair's first value, and mode 9 below returns its
                    // second.
                    Objects.requireNonNull(pair);
                    return (Comparable) ((ValuePair) pair.first).first;
                case 9:
                    ValuePair pair0 = (ValuePair) value;
                    Objects.requireNonNull(pair0);
                    return (Comparable) ((ValuePair) pair0.first).second;
                default:
                    JsonReader reader = (JsonReader) value;
                    Objects.requireNonNull(reader);
                    // A reply that does not start with a JSON object is rejected with
                    // CatalogException.
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        throw new CatalogException("Provider API returned no account information");
                    }

                    // auth and status stay empty unless a user_info object supplies them, so a
                    // reply without one yields false.
                    String str = "";
                    String str0 = "";
                    reader.beginObject();

                    while (reader.hasNext()) {
                        String text0 = reader.nextName();

                        // user_info is read only when it is an object; a user_info of any other
                        // type, and every other name, is skipped.
                        if (Equality.areEqual(text0, "user_info") && reader.peek() == JsonToken.BEGIN_OBJECT) {
                            HashMap values = XtreamCatalog.readFields(reader,
                                    ModelParsing.hashSetOf(new String[]{"auth", "status"}));
                            // readFields is asked only for auth and status; a missing key is
                            // treated as empty text.
                            str = (String) values.get("auth");

                            if (str == null) {
                                str = "";
                            }

                            str0 = (String) values.get("status");
                            if (str0 == null) {
                                str0 = "";
                            }

                        } else {
                            // Skipping the value keeps the reader positioned at the next name.
                            reader.skipValue();
                        }
                    }

                    // Closes the object after all names have been consumed, as JsonReader
                    // requires.
                    reader.endObject();
                    // True when auth is 1 or true and status is blank or Active in any case. Auth
                    // 1 with status Expired gives false, and auth true with no status gives true.
                    return (str.equals("1") || str.equals("true"))
                            && (TextChecks.isBlank(str0) || str0.equalsIgnoreCase("Active"));
            }
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The single int selects the mode for every later apply() call.
     */
    public ValueFormatter(int i) {
        this.mode = i;
    }
}
