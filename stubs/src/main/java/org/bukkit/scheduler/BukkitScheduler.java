// Stand-in of the Paper API: tasks on the one main thread (delayed by ticks of 50 ms) or on worker
// threads, counted so the console can wait until every task a line started has run.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on one main thread or on workers, but unlike Paper the methods return no task handle,
 * so nothing can be cancelled, and delays are wall-clock time, as 20 ticks become 1000 ms.
 */
public final class BukkitScheduler {

    private final Server server;
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private int pending;

    public BukkitScheduler(Server server) {
        this.server = server;
    }

    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0L);
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        mainThread.schedule(track(task), delayTicks * 50L, TimeUnit.MILLISECONDS);
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        workers.execute(track(task));
    }

    public synchronized void waitIdle() {
        while (pending > 0) {
            try {
                wait();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void shutdown() {
        mainThread.shutdown();
        workers.shutdown();
    }

    private synchronized Runnable track(Runnable task) {
        pending++;
        return () -> {
            try {
                task.run();
            } catch (Throwable exception) {
                server.printException(exception);
            } finally {
                synchronized (this) {
                    if (--pending == 0) {
                        notifyAll();
                    }
                }
            }
        };
    }
}
