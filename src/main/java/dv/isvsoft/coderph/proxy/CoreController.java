/*
 * Gives the whole process one shared ProxyCore, so that whoever starts it and whoever stops it
 * reach the same listener.
 */
package dv.isvsoft.coderph.proxy;

/** Holds the process's one proxy core. */
public final class CoreController {
    private static final CoreController instance = new CoreController();
    private final ProxyCore core = new ProxyCore();

    private CoreController() {
    }

    public static CoreController getInstance() {
        return instance;
    }

    public ProxyCore getCore() {
        return core;
    }
}
