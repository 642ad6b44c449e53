/*
 * Keeps one lazily created BaseThread for the process, built on the first getInstance call and
 * returned on every later call.
 */
package us.renlavex.tasker.thread;

import us.renlavex.tasker.thread.base.BaseThread;

public class FirebaseThread extends BaseThread {
    private static FirebaseThread instance = null;
    public static FirebaseThread getInstance() {
        if (instance == null) {
            instance = new FirebaseThread();
        }
        return instance;
    }
    private FirebaseThread() {}
}
