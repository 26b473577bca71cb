package org.egret.android.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs background tasks one after another, in the order they are added.
 */
public class ExecutorLab {
    private static ExecutorLab instance;

    /**
     * A single worker thread runs tasks one at a time, never overlapping, in the order addTask
     * receives them.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ExecutorLab() {
    }

    public static synchronized ExecutorLab getInstance() {
        if (instance == null) {
            instance = new ExecutorLab();
        }
        return instance;
    }

    public void addTask(Runnable task) {
        executor.execute(task);
    }
}
