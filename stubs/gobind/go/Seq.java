// Stand-in for gomobile's Java runtime go.Seq, which no registry here serves: only the members
// that core.Core calls. Loading the class loads the core's native library, libgojni.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    static {
        System.loadLibrary("gojni");
    }

    private static final Map<Integer, Object> goRefs = new HashMap<>();

    private Seq() {}

    public static void touch() {}

    /** A Java object that stands for a Go object by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    public static synchronized void incGoRef(int refnum, Object obj) {
        goRefs.put(refnum, obj);
    }

    public static void trackGoRef(int refnum, Object obj) {
        incGoRef(refnum, obj);
    }
}
