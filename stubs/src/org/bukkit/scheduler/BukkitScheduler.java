/* Stand-in for Paper's BukkitScheduler: only what vinfectio and the stand-in console call. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;

/** Runs the plug-ins' tasks on the server's main thread, one tick at a time. */
public final class BukkitScheduler {
    private static final class Task {
        final JavaPlugin plugin;
        final Runnable runnable;
        final long period;
        long due;

        Task(JavaPlugin plugin, Runnable runnable, long due, long period) { this.plugin = plugin; this.runnable = runnable; this.due = due; this.period = period; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private int tick;

    /**
     * Bukkit returns a BukkitTask from these; here they return nothing.
     */
    public void runTask(JavaPlugin plugin, Runnable task) { runTaskTimer(plugin, task, 0, 0); }
    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) { runTaskTimer(plugin, task, delay, 0); }

    public synchronized void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        // A period of 0 or less makes a one-shot task here, while CraftBukkit's scheduler treats a
        // timer period of 0 as every tick.
        tasks.add(new Task(plugin, task, tick + Math.max(1, delay), period));
    }

    public synchronized void cancelTasks(JavaPlugin plugin) { tasks.removeIf(task -> task.plugin == plugin); }

    public synchronized int getCurrentTick() { return tick; }

    /** Advances one tick and runs the tasks due, in the order they were scheduled. */
    public void tick() {
        List<Task> due;
        synchronized (this) {
            tick++;
            due = tasks.stream().filter(task -> task.due <= tick).toList();
        }
        for (Task task : due) {
            synchronized (this) {
                if (!tasks.contains(task)) continue;
                if (task.period <= 0) tasks.remove(task);
                else task.due = tick + task.period;
            }
            try {
                task.runnable.run();
            } catch (RuntimeException error) {
                task.plugin.getLogger().log(Level.WARNING, "Task of " + task.plugin.getName() + " generated an exception", error);
            }
        }
    }
}
