/*
 * Helpers for work across threads: a checker that pins callers to one thread, a call that runs a
 * Runnable on a Handler's thread and waits for it, and a join. Both waits keep waiting through
 * interrupts and set the interrupt flag again once they are done, so the caller can still see it.
 */
package com.ixtavan.baijiashilian.liveplayer.tools;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;

public class ThreadUtils {

    /**
     * Binds to the first thread that checks (after construction or detachThread) and refuses every
     * other one.
     */
    public static class ThreadChecker {
        /**
         * Bound at first to the thread that constructs the checker.
         */
        private Thread thread = Thread.currentThread();

        public synchronized void checkIsOnValidThread() {
            // After detachThread, the next thread to check becomes the owner.
            if (thread == null) {
                thread = Thread.currentThread();
            }
            if (Thread.currentThread() != thread) {
                throw new IllegalStateException("Wrong thread");
            }
        }

        public synchronized void detachThread() {
            thread = null;
        }
    }

    /**
     * Runs the runnable at the front of the handler's queue and waits for it, uninterrupted; what
     * it throws is thrown here.
     */
    public static void invokeAtFrontUninterruptibly(Handler handler, final Runnable runnable) {
        // Already on the handler's looper thread, the runnable runs at once; posting and then
        // waiting there would block the only thread that could run it.
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            runnable.run();
            return;
        }
        final CountDownLatch barrier = new CountDownLatch(1);
        // A one-element array lets the posted Runnable hand a RuntimeException back, and the
        // latch's await makes that write visible to this thread.
        final RuntimeException[] thrown = new RuntimeException[1];
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    thrown[0] = e;
                } finally {
                    // Counted down in finally, so the caller is released even when the runnable
                    // throws.
                    barrier.countDown();
                }
            }
        });
        awaitUninterruptibly(barrier);
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    public static void joinUninterruptibly(Thread thread) {
        boolean interrupted = false;
        while (true) {
            try {
                thread.join();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private static void awaitUninterruptibly(CountDownLatch latch) {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        // The interrupt that was absorbed while waiting is restored here.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
