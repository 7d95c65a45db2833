package com.calveria.android.io;

/**
 * Makes the Runnable that a TaskExecutor runs.
 */
public interface RunnableFactory {
    Runnable createRunnable();
}
