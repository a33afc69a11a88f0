/*
 * Stand-in for the app's native library, which is not in this repository: it keeps what the
 * project's Java code handed to native, one call after another, as [name, arguments...]. The
 * shadows beside it are the native methods; the start and the tests read what was heard here.
 */
package dev.fenleto.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Native {
    /** Every call native heard, oldest first. */
    public static final List<List<Object>> heard = new ArrayList<>();

    private Native() {}

    static void hear(final Object... call) {
        heard.add(Arrays.asList(call));
    }

    /** The latest call of `name`, or null when native heard none. */
    public static List<Object> last(final String name) {
        for (int i = heard.size() - 1; i >= 0; i--)
            if (heard.get(i).get(0).equals(name))
                return heard.get(i);
        return null;
    }
}
