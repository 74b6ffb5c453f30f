// Stand-in for gomobile's go.Seq; nothing to load here.
package go;

/**
 * gomobile's loader: the real one loads the native library behind the generated bindings. The Go
 * core is a stand-in here (a Robolectric shadow), so there is no library and touch() does nothing.
 */
public final class Seq {
    private Seq() {
    }

    public static void touch() {
    }
}
