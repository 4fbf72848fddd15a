/*
 * Wraps a worker thread with a volatile stop flag. interrupt sets the flag and interrupts the
 * thread, and stopAndWait then joins until the thread ends. The inner WorkerThread renames itself
 * after the enclosing object's runtime class and runs runLoop.
 */
package app.render;

import android.util.Log;

public class StoppableThread {
    public volatile boolean stopped = false;
    public Thread thread;

    public void interrupt() {
        stopped = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void stopAndWait() {
        interrupt();
        // Join is retried after each InterruptedException, so the caller returns only once the
        // worker has exited.
        while (thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void runLoop() {
        throw null;
    }

    public class WorkerThread extends Thread {
        @Override
        public void run() {
            // "app.xxx.SomethingThread" -> "SomethingThread"
            String cls = StoppableThread.this.getClass().getName();
            String[] sp = cls.split("\\.");
            setName(sp[sp.length-1]);
            Log.v("ThreadBase", cls+" has started.");
            runLoop();
        }
    }
}
