/*
 * Keeps one lazily created BaseThread for the process; getInstance is synchronized, so concurrent
 * first calls build only one instance.
 */
package us.renlavex.tasker.thread;

import us.renlavex.tasker.thread.base.BaseThread;

public class BgThread extends BaseThread {
    private static BgThread instance = null;
    public static synchronized BgThread getInstance() {
        if (instance == null) {
            instance = new BgThread();
        }
        return instance;
    }
    private BgThread() {}
}
