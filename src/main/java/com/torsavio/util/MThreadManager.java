package com.torsavio.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on a shared pool of background threads. Several threads, so a long download does not
 * hold up the others.
 */
public class MThreadManager {

    private static final MThreadManager threadManager = new MThreadManager();
    private final ExecutorService mPool = Executors.newCachedThreadPool();

    private MThreadManager() {
    }

    public static MThreadManager getInstant() {
        return threadManager;
    }

    /**
     * Returns at once; r runs on a pool thread, never on the caller's.
     */
    public void run(Runnable r) {
        mPool.execute(r);
    }

}
