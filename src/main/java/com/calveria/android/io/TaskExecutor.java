/*
 * Runs the work built by a RunnableFactory: inlineExecutor runs one runnable on the caller's
 * thread, while the parallel executor asks the factory for one runnable per worker and blocks
 * until all of them finish. Each parallel execute call builds its own thread pool and shuts it
 * down.
 */
package com.calveria.android.io;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Phaser;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public interface TaskExecutor {

    static TaskExecutor createParallelExecutor() {
        // Runs the task once per worker thread and waits until all of them have finished.
        return new TaskExecutor() {
            // One worker per available processor, capped at 32.
            private final int threadCount = Math.min(32, Runtime.getRuntime().availableProcessors());

            @Override
            public final void execute(RunnableFactory task) {
                // A queue that is full makes CallerRunsPolicy run the task on the calling thread
                // instead of rejecting it.
                ExecutorService service = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<>(4), new ThreadPoolExecutor.CallerRunsPolicy());
                // The phaser starts with one party for the caller, and each task registers before
                // it is submitted and deregisters in finally. arriveAndAwaitAdvance therefore
                // returns only after every runnable has ended, even one that threw.
                Phaser phaser = new Phaser(1);
                for (int i = 0; i < threadCount; i++) {
                    Runnable runnable = () -> {
                        try {
                            task.createRunnable().run();
                        } finally {
                            phaser.arriveAndDeregister();
                        }
                    };
                    phaser.register();
                    service.execute(runnable);
                }
                phaser.arriveAndAwaitAdvance();
                service.shutdownNow();
            }
        };
    }

    void execute(RunnableFactory task);

    TaskExecutor inlineExecutor = task -> task.createRunnable().run();

    TaskExecutor parallelExecutor = createParallelExecutor();
}
