/*
 * Runs the plugin's lifecycle. On enable it loads the language, the infection definitions and the
 * patient records from a Store, then builds the engine, stage functions, admin menus and commands,
 * and starts three repeating timers. The definitions and patients maps live here and reach other
 * components through accessors; reloadData swaps in new maps. Player join, quit, death, respawn
 * and milk events are forwarded to the engine. On disable it cancels the timers, releases online
 * players and saves the data, but only if startup got past loading.
 */
package ru.bradedor.vinfectio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

import ru.bradedor.vinfectio.model.Infection;
import ru.bradedor.vinfectio.model.Patient;

public final class VinfectioPlugin extends JavaPlugin implements Listener {
    /**
     * Keyed by infection id, since find tries definitions.get first and delete removes by
     * infection.id. reloadData replaces the whole map, so a reference taken earlier keeps pointing
     * at the old one.
     */
    private Map<String, Infection> definitions = new LinkedHashMap<>();
    /**
     * Keyed by player UUID. Like definitions, the map is replaced on reload.
     */
    private Map<UUID, Patient> patients = new LinkedHashMap<>();
    private Store store;
    private InfectionEngine engine;
    private AdminMenus menus;
    private StageFunctions functions;
    /**
     * Starts as a disabled placeholder so skins is never null, because onDisable calls
     * skins.close() even when onEnable failed before connectSkins ran.
     */
    private Skins skins = Skins.disabled(() -> Messages.text("vinfectio-plugin-skinsrestorer-is-not-connected"));
    /**
     * Set only after definitions and patients have loaded. onDisable saves only when it is true,
     * so a failed startup cannot overwrite the data files with empty maps.
     */
    private boolean loaded;

    @Override
    public void onEnable() {
        try {
            saveDefaultConfig();
            // The catalog is installed first so later log lines and errors, including the failure
            // message in the catch, are already localized.
            Messages.use(loadLanguage());
            // Writes the resolved language back only when config.yml has no language key, leaving
            // an explicit setting untouched.
            if (!getConfig().isSet("language")) {
                getConfig().set("language", Messages.language());
                saveConfig();
            }
            Files.createDirectories(overlayFolder());
            store = new Store(getDataFolder().toPath(), getLogger());
            definitions = store.loadDefinitions();
            // Any definition that fails validation throws, and the catch below disables the plugin
            // before patients are loaded.
            for (var infection : definitions.values()) Validation.runtime(infection);
            patients = store.loadPatients(definitions);
            loaded = true;
            connectSkins();
            engine = new InfectionEngine(this);
            functions = new StageFunctions(this);
            menus = new AdminMenus(this);
            AdminCommands commands = new AdminCommands(this);
            // getCommand returns null for a command plugin.yml does not declare. requireNonNull
            // then throws and the whole enable fails.
            for (String name : new String[]{"vinfectio", "infect", "uninfect"}) {
                Objects.requireNonNull(getCommand(name)).setExecutor(commands);
                getCommand(name).setTabCompleter(commands);
            }
            updateCommandMessages();
            Bukkit.getPluginManager().registerEvents(this, this);
            Bukkit.getPluginManager().registerEvents(menus, this);
            Bukkit.getPluginManager().registerEvents(functions, this);
            // Starts after 1 tick and repeats every 2 ticks.
            Bukkit.getScheduler().runTaskTimer(this, functions::tickMovement, 1, 2);
            // Starts after 20 ticks and repeats every 20 ticks, about once a second at the normal
            // tick rate.
            Bukkit.getScheduler().runTaskTimer(this, () -> {
                engine.tick();
                functions.tickGlobal(System.currentTimeMillis());
                skins.tick(System.currentTimeMillis());
            }, 20, 20);
            // A one-element array lets the lambda update the last save time, because captured
            // locals must be effectively final.
            long[] savedAt = {System.currentTimeMillis()};
            Bukkit.getScheduler().runTaskTimer(this, () -> {
                long now = System.currentTimeMillis();
                // The interval never drops below 5 seconds. For example, autosave-seconds 2 gives
                // 5000 ms and the default 30 gives 30000 ms. The check runs once a second, so a
                // save happens on the first check at or past the interval.
                if (now - savedAt[0] >= Math.max(5, getConfig().getLong("autosave-seconds", 30)) * 1000L) {
                    savePatients();
                    savedAt[0] = now;
                }
                menus.expirePrompts(now);
            }, 20, 20);
            // Players already online at enable are passed to engine.joined after 40 ticks.
            Bukkit.getScheduler().runTaskLater(this,
                    () -> Bukkit.getOnlinePlayers().forEach(engine::joined), 40);
            getLogger().info(Messages.text("vinfectio-plugin-vinfectio-enabled-infections") + definitions.size()
                    + Messages.text("vinfectio-plugin-infected-players") + patients.size());
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE, Messages.text("vinfectio-plugin-could-not-load-vinfectio-original-data-files-were-left-unchang"), exception);
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    private void connectSkins() {
        skins.close();
        skins = Skins.disabled(() -> Messages.text("vinfectio-plugin-skins-are-disabled-in-config-yml"));
        if (!getConfig().getBoolean("skins.enabled", true)) return;
        if (!Bukkit.getPluginManager().isPluginEnabled("SkinsRestorer")) {
            skins = Skins.disabled(() -> Messages.text("vinfectio-plugin-install-skinsrestorer-15-12-6"));
            getLogger().warning(Messages.text("vinfectio-plugin-skinsrestorer-is-missing-infections-work-without-skin-overlays"));
            return;
        }
        try {
            skins = new SkinService(this);
        } catch (RuntimeException | LinkageError exception) {
            skins = Skins.disabled(() -> Messages.text("vinfectio-plugin-skinsrestorer-api-is-unavailable"));
            getLogger().log(Level.WARNING, Messages.text("vinfectio-plugin-could-not-connect-to-the-skinsrestorer-api"), exception);
        }
    }

    /**
     * Flushes the store, then loads and validates into new maps before touching live state. A load
     * or validation exception therefore leaves the current maps, language and menus in place.
     */
    public void reloadData() throws Exception {
        store.flush();
        Map<String, Infection> nextDefinitions = store.loadDefinitions();
        for (var infection : nextDefinitions.values()) Validation.runtime(infection);
        Map<UUID, Patient> nextPatients = store.loadPatients(nextDefinitions);
        // Keep the in-memory patient state when the saved entry describes the same progress
        nextPatients.replaceAll((id, saved) -> {
            Patient live = patients.get(id);
            return live != null && live.infection.equals(saved.infection)
                    && live.stage == saved.stage && live.enteredAt == saved.enteredAt
                    ? live : saved;
        });
        // Config and language reload only after the data loaded without error.
        reloadConfig();
        Messages.Catalog language = loadLanguage();
        menus.closeAll();
        // Every online player is released while the old maps are still installed, before the swap
        // below.
        Bukkit.getOnlinePlayers().forEach(player -> engine.release(player, true));
        definitions = nextDefinitions;
        patients = nextPatients;
        Messages.use(language);
        updateCommandMessages();
        connectSkins();
        for (var player : Bukkit.getOnlinePlayers()) {
            // Online players with a patient record are re-attached through the engine. All others
            // get their skin refreshed with null.
            if (patients.containsKey(player.getUniqueId())) engine.joined(player);
            else skins.refresh(player, null);
        }
    }

    /**
     * Validation runs first; if it throws, neither the save nor the engine notification happens.
     */
    public void definitionChanged(Infection infection) {
        Validation.runtime(infection);
        store.saveDefinitions(definitions);
        engine.changed(infection.id);
    }

    public void delete(Infection infection) {
        // Iterates a copy of the keys, so the loop stays valid if engine.cure removes entries from
        // patients.
        for (UUID id : Set.copyOf(patients.keySet())) {
            if (patients.get(id).infection.equals(infection.id)) engine.cure(id);
        }
        definitions.remove(infection.id);
        store.saveDefinitions(definitions);
    }

    /**
     * An exact id match wins. Otherwise it returns the first name that matches case-insensitively,
     * in insertion order, or null.
     */
    public Infection find(String name) {
        Infection byId = definitions.get(name);
        if (byId != null) return byId;
        return definitions.values().stream().filter(i -> i.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public void ensureUnique(String name, Infection self) {
        Infection existing = find(name);
        // Uses an identity comparison, so an infection keeps its own name without error; pass null
        // as self for a new infection.
        if (existing != null && existing != self) {
            throw new IllegalArgumentException(Messages.text("vinfectio-plugin-an-infection-with-this-name-already-exists"));
        }
    }

    private Messages.Catalog loadLanguage() throws IOException {
        String configured = getConfig().getString("language", "en");
        String code;
        try {
            // An unrecognized configured code logs a warning and falls back to "en".
            code = Messages.normalize(configured);
        } catch (IllegalArgumentException exception) {
            getLogger().warning(Messages.text("language-fallback", configured));
            code = "en";
        }
        return Messages.prepare(getDataFolder().toPath(), code);
    }

    public void changeLanguage(String input) throws IOException {
        // Prepares the catalog before changing anything, so a bad input throws with the config
        // untouched.
        Messages.Catalog next = Messages.prepare(getDataFolder().toPath(), input);
        Object previous = getConfig().get("language");
        getConfig().set("language", next.language());
        try {
            AtomicFiles.write(getDataFolder().toPath().resolve("config.yml"), getConfig().saveToString());
        } catch (IOException exception) {
            // Restores the previous in-memory value so the config still matches the file on disk
            // when the write fails.
            getConfig().set("language", previous);
            throw exception;
        }
        Messages.use(next);
        menus.closeAll();
        updateCommandMessages();
    }

    /**
     * Re-run whenever the language changes, because the permission message is stored as
     * already-translated text.
     */
    private void updateCommandMessages() {
        for (String name : new String[]{"vinfectio", "infect", "uninfect"}) {
            Objects.requireNonNull(getCommand(name))
                    .setPermissionMessage(Messages.text("admin-commands-you-do-not-have-permission"));
        }
    }

    public void savePatients() {
        store.savePatients(patients);
    }

    public Map<String, Infection> definitions() { return definitions; }
    public Map<UUID, Patient> patients() { return patients; }
    public Path overlayFolder() { return getDataFolder().toPath().resolve("overlays"); }
    public InfectionEngine engine() { return engine; }
    public AdminMenus menus() { return menus; }
    public Skins skins() { return skins; }
    StageFunctions functions() { return functions; }

    @EventHandler
    public void join(PlayerJoinEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // The player is looked up again by UUID after 40 ticks and skipped if they have already
        // left.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            Player player = Bukkit.getPlayer(id);
            if (player != null) engine.joined(player);
        }, 40);
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        // Releases and forgets the player, then saves all patients immediately rather than waiting
        // for autosave.
        engine.release(event.getPlayer(), true);
        skins.forget(event.getPlayer());
        menus.forget(event.getPlayer());
        savePatients();
    }

    @EventHandler
    public void death(PlayerDeathEvent event) {
        // Passes false, unlike quit and reload. The respawn handler re-attaches the player through
        // joined.
        engine.release(event.getEntity(), false);
    }

    @EventHandler
    public void respawn(PlayerRespawnEvent event) {
        // Waits 2 ticks and skips the player if they went offline in the meantime.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (event.getPlayer().isOnline()) engine.joined(event.getPlayer());
        }, 2);
    }

    /**
     * MONITOR priority with ignoreCancelled means only milk consumption that actually goes through
     * reaches engine.milk.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void consume(PlayerItemConsumeEvent event) {
        if (event.getItem().getType() == Material.MILK_BUCKET) engine.milk(event.getPlayer());
    }

    @Override
    public void onDisable() {
        // The null checks cover an enable that failed partway. skins needs no check because it is
        // never null.
        Bukkit.getScheduler().cancelTasks(this);
        if (menus != null) menus.closeAll();
        if (engine != null) Bukkit.getOnlinePlayers().forEach(player -> engine.release(player, true));
        if (functions != null) functions.close();
        skins.close();
        if (store != null) {
            if (loaded) { store.saveDefinitions(definitions); savePatients(); }
            store.close();
        }
    }
}
