package app.threads;

import android.os.Process;

// Runs the wrapped task after lowering the current thread to background priority.
class PriorityRunnable implements Runnable {
    final ThreadPools.PriorityThreadFactory outer;
    final Runnable runnable;

    @Override
    public void run()
    {
        // Affects whichever thread calls run(); the priority stays lowered after the task returns.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        runnable.run();
    }

    PriorityRunnable(ThreadPools.PriorityThreadFactory factory, final Runnable task)
    {
        outer = factory;
        runnable = task;

    }
}
