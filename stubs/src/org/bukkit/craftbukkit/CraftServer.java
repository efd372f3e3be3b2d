/* Stand-in for the Paper server itself: loads plug-ins from their plugin.yml, runs the main thread at 20 ticks a second,
   keeps the players and the flat world, and dispatches commands. Not the game: no mobs, physics or network. */
package org.bukkit.craftbukkit;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.skinsrestorer.bukkit.SkinsRestorerPlugin;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Runs a main thread that takes queued work from other threads and otherwise ticks world time, the
 * scheduler and the players every 50 ms, and keeps players, known names, permission defaults and
 * plug-in commands; unlike Paper's server, it has no vanilla commands, only those of its plug-ins.
 */
public final class CraftServer {
    public final Path folder;
    public final PluginManager pluginManager = new PluginManager();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final World world = new World("world");
    private final Consumer<String> out;
    private final Map<String, CraftPlayer> online = new LinkedHashMap<>();
    private final Set<String> known = new LinkedHashSet<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private volatile boolean running;
    private Thread main;

    /**
     * This console grants every permission, even one whose default is false, where Paper's console
     * only counts as op.
     */
    public final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print("[console] " + plain(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
    };

    public CraftServer(Path folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
    }

    /** Starts the main thread, then loads and enables SkinsRestorer (unless left out) and the plug-in of the plugin.yml on the class path. */
    public void start(boolean skinsRestorer) throws Exception {
        Files.createDirectories(folder.resolve("plugins"));
        Path cache = folder.resolve("usercache.txt");
        if (Files.exists(cache)) known.addAll(Files.readAllLines(cache));
        Bukkit.setServer(this);
        running = true;
        main = new Thread(this::loop, "Server thread");
        main.start();
        run(() -> {
            if (skinsRestorer) enable(new SkinsRestorerPlugin(folder.resolve("textures")), "SkinsRestorer", new YamlConfiguration());
            YamlConfiguration description = new YamlConfiguration();
            try (InputStream stream = CraftServer.class.getResourceAsStream("/plugin.yml")) {
                description.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
                JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main")).getConstructor().newInstance();
                enable(plugin, description.getString("name"), description);
            } catch (Exception error) {
                throw new IllegalStateException("Could not load plugin.yml", error);
            }
        });
    }

    private void enable(JavaPlugin plugin, String name, YamlConfiguration description) {
        Logger logger = Logger.getLogger("stand-in." + name + "." + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                Throwable error = record.getThrown();
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage() + (error == null ? "" : ": " + error));
                for (Throwable cause = error == null ? null : error.getCause(); cause != null; cause = cause.getCause()) print("  caused by " + cause);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        plugin.init(name, folder.resolve("plugins").resolve(name).toFile(), logger);
        ConfigurationSection section = description.getConfigurationSection("commands");
        for (String command : section == null ? Set.<String>of() : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(command);
            PluginCommand pluginCommand = new PluginCommand(command, plugin, entry.getString("usage", "/" + command),
                    entry.getString("permission"), entry.getStringList("aliases"));
            plugin.commands().put(command, pluginCommand);
            commands.put(command, pluginCommand);
            pluginCommand.aliases.forEach(alias -> commands.putIfAbsent(alias, pluginCommand));
        }
        section = description.getConfigurationSection("permissions");
        for (String permission : section == null ? Set.<String>of() : section.getKeys(false))
            permissionDefaults.put(permission, section.getString(permission + ".default", "op"));
        pluginManager.add(plugin);
        logger.info("Enabling " + name);
        try {
            pluginManager.enablePlugin(plugin);
        } catch (RuntimeException error) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + name, error);
            pluginManager.disablePlugin(plugin);
        }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            try {
                Runnable action = queue.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (action != null) {
                    action.run();
                    continue;
                }
            } catch (InterruptedException stop) {
                return;
            }
            next += 50_000_000L;
            world.setTime(world.getTime() + 1);
            scheduler.tick();
            onlinePlayers().forEach(CraftPlayer::tick);
        }
    }

    /** Runs the action on the main thread and waits for its result. */
    public <T> T call(Callable<T> action) {
        FutureTask<T> task = new FutureTask<>(action);
        if (!running) throw new IllegalStateException("The server has stopped");
        if (Thread.currentThread() == main) task.run();
        else queue.add(task);
        try {
            return task.get();
        } catch (ExecutionException error) {
            if (error.getCause() instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException(error.getCause());
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(error);
        }
    }

    public void run(Runnable action) { call(() -> { action.run(); return null; }); }

    /** Waits on the calling thread until the main thread has run this many more ticks. */
    public void waitTicks(int ticks) {
        int until = scheduler.getCurrentTick() + ticks;
        while (running && scheduler.getCurrentTick() < until) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public boolean isRunning() { return running; }

    /** Disables the plug-ins in the reverse order of their start, then stops the main thread. */
    public void stop() {
        if (!running) return;
        run(() -> {
            List<JavaPlugin> plugins = new ArrayList<>(pluginManager.getPlugins());
            for (int index = plugins.size() - 1; index >= 0; index--) pluginManager.disablePlugin(plugins.get(index));
        });
        running = false;
        try {
            main.join();
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
        print("Server stopped");
    }

    public void print(String line) {
        synchronized (out) {
            out.accept(line);
        }
    }

    public static String plain(String text) { return text.replaceAll("§.", ""); }

    public Collection<CraftPlayer> onlinePlayers() { return List.copyOf(online.values()); }

    public CraftPlayer player(String name) {
        CraftPlayer player = online.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new IllegalArgumentException("No player online named " + name);
        return player;
    }

    /**
     * A name never seen gives null here, where Bukkit.getOfflinePlayer(String) always returns a
     * player.
     */
    public OfflinePlayer offlinePlayer(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player != null) return player;
        return known.stream().filter(name::equalsIgnoreCase).findFirst().map(CraftOfflinePlayer::new).orElse(null);
    }

    public CraftPlayer join(String name, boolean op, List<String> permissions) {
        if (online.containsKey(name.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException(name + " is already online");
        CraftPlayer player = new CraftPlayer(this, name, op, Set.copyOf(permissions));
        online.put(name.toLowerCase(Locale.ROOT), player);
        if (known.add(name)) {
            try {
                Files.writeString(folder.resolve("usercache.txt"), name + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException error) {
                print("Could not save usercache.txt: " + error);
            }
        }
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(CraftPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        player.leave();
        print(player.getName() + " left the game");
    }

    /** A death: health 0 and dead until respawn; PlayerDeathEvent, then effects and fire are gone. */
    public void die(CraftPlayer player) {
        if (player.isDead()) throw new IllegalArgumentException(player.getName() + " is already dead");
        player.die();
        pluginManager.callEvent(new PlayerDeathEvent(player));
        // The inventory stays and nothing drops, unlike a real death without keepInventory.
        player.afterDeath();
        print(player.getName() + " died");
    }

    /** Back at the spawn with full health. */
    public void respawn(CraftPlayer player) {
        if (!player.isDead()) throw new IllegalArgumentException(player.getName() + " is not dead");
        player.respawn();
        pluginManager.callEvent(new PlayerRespawnEvent(player));
        print(player.getName() + " respawned");
    }

    boolean hasPermission(CraftPlayer player, String permission) {
        // Permissions match by exact name only; children declared in plugin.yml grant nothing
        // here, unlike Bukkit.
        if (player.permissions.contains(permission)) return true;
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !player.isOp();
            default -> player.isOp();
        };
    }

    private PluginCommand command(String label) {
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        return command == null || !command.plugin.isEnabled() ? null : command;
    }

    /** Runs a command line (without the slash) as the sender, as the server does for a typed command. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = command(words[0]);
        // Any command not registered by an enabled plug-in gets this reply, vanilla ones such as
        // /help included.
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        if (command.permission != null && !sender.hasPermission(command.permission)) {
            sender.sendMessage(command.permissionMessage == null ? "§cI'm sorry, but you do not have permission to perform this command." : command.permissionMessage);
            return;
        }
        try {
            if (!command.executor.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length)))
                sender.sendMessage(command.usage.replace("<command>", words[0]));
        } catch (RuntimeException error) {
            command.plugin.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + words[0] + "'", error);
        }
    }

    /** Completes the last word of a command line (without the slash). */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        if (words.length == 1) {
            return commands.keySet().stream().filter(name -> command(name) != null && name.startsWith(words[0].toLowerCase(Locale.ROOT))).sorted().toList();
        }
        PluginCommand command = command(words[0]);
        if (command == null || command.completer == null || command.permission != null && !sender.hasPermission(command.permission)) return List.of();
        // A null from the completer is returned as is, where Bukkit replaces it with the names of
        // online players.
        return command.completer.onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
