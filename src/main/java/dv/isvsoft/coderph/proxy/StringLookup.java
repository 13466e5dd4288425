package dv.isvsoft.coderph.proxy;

/**
 * Stand-in. The app's own strings are hidden behind numeric ids; this returns a placeholder made
 * from the id alone, so distinct ids stay distinct. It decodes nothing.
 */
public final class StringLookup {
    private StringLookup() {
    }

    public static String lookup(long id) {
        return "#" + id;
    }
}
