/*
 * Keeps a child process running from a dedicated guard thread, starting it again after each exit
 * with a delay that doubles on quick failures. The guard and destroy() share the process field
 * under lock and the volatile isDestroyed flag, and each started process gets its own thread to
 * empty its output.
 */
package com.obmetro.kl.tools.vpn;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * A guarded process: runs the command on a guard thread and starts it again whenever it dies,
 * until destroy(). The callback runs after every start, the first one included.
 */
public class GPNew {
    private static final String TAG = "GPNew";
    /**
     * Restart delays in ms are 500, 1000, 2000, 4000, then 8000 for every later quick failure.
     */
    private static final long MIN_BACKOFF = 500;
    private static final long MAX_BACKOFF = 8000;

    private final List<String> cmd;
    /**
     * Held whenever process is set or killed, so destroy() on another thread cannot miss a process
     * the guard has just started.
     */
    private final Object lock = new Object();
    private Thread guardThread;
    private Process process;
    private volatile boolean isDestroyed = false;

    public interface RestartCallback {
        void onRestart();
    }

    public GPNew(List<String> cmd) {
        this.cmd = cmd;
    }

    public GPNew start() throws InterruptedException {
        return start(null);
    }

    /**
     * Returns once the first start was tried (whether or not it succeeded).
     */
    public GPNew start(final RestartCallback callback) throws InterruptedException {
        // start() blocks on this; it is counted down again on the finally path, and extra
        // countdowns do nothing.
        final CountDownLatch firstStart = new CountDownLatch(1);
        guardThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long backoff = MIN_BACKOFF;
                try {
                    while (!isDestroyed) {
                        long startTime = System.nanoTime();
                        Process p = null;
                        try {
                            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                        } catch (Exception e) {
                            Log.e(TAG, "start failed: " + e);
                        }
                        if (p != null) {
                            synchronized (lock) {
                                // If destroy() ran after the loop test, its killProcess found
                                // nothing, so the new process is killed here.
                                if (isDestroyed) {
                                    p.destroy();
                                    return;
                                }
                                process = p;
                            }
                            drain(p);
                        }
                        // Counted down even when launching failed, so start() never waits on a
                        // command that cannot run.
                        firstStart.countDown();
                        if (p != null) {
                            if (callback != null) {
                                try {
                                    // A RuntimeException from the callback is logged so it cannot
                                    // end the guard loop.
                                    callback.onRestart();
                                } catch (RuntimeException e) {
                                    Log.e(TAG, "callback failed: " + e);
                                }
                            }
                            // Ends when the process dies, including when destroy() kills it; an
                            // interrupt here goes to the catch.
                            p.waitFor();
                            Log.w(TAG, cmd.get(0) + " exited " + p.exitValue());
                        }
                        // A process that ran a while is restarted soon; one that keeps dying
                        // waits longer each time.
                        if (System.nanoTime() - startTime > 10000000000L) {
                            // 10000000000 ns is 10 s: a process that crashed after 30 s is retried
                            // after 500 ms, not the built-up 8000 ms.
                            backoff = MIN_BACKOFF;
                        }
                        Thread.sleep(backoff);
                        backoff = Math.min(backoff * 2, MAX_BACKOFF);
                    }
                } catch (InterruptedException e) {
                    // destroy() interrupts the guard
                } finally {
                    // Also reached by the return under the lock, so start() is released and no
                    // process outlives the guard.
                    firstStart.countDown();
                    killProcess();
                }
            }
        }, "GPNew-" + new File(cmd.get(0)).getName());
        guardThread.start();
        firstStart.await();
        return this;
    }

    public void destroy() {
        // Set before the interrupt so a guard that is between blocking calls still stops at its
        // next loop test.
        isDestroyed = true;
        if (guardThread != null) {
            guardThread.interrupt();
        }
        killProcess();
    }

    private void killProcess() {
        synchronized (lock) {
            if (process != null) {
                process.destroy();
                process = null;
            }
        }
    }

    /**
     * Reads the output so the process never blocks on a full pipe.
     */
    private static void drain(final Process p) {
        // One reader thread per process lets the guard block in waitFor; it ends when the stream
        // closes with the process.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        VayLog.d(TAG, line);
                    }
                    reader.close();
                } catch (Exception e) {
                    // stream closed with the process
                }
            }
        }).start();
    }
}
