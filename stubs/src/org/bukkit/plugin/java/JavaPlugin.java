/* Stand-in for Paper's JavaPlugin: only what vinfectio and the stand-in console call. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;

/** A plug-in: the server sets its name, data folder, logger and commands from its plugin.yml before enabling it. */
public abstract class JavaPlugin {
    private String name;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;
    private YamlConfiguration config;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    public final void init(String name, File dataFolder, Logger logger) {
        this.name = name; this.dataFolder = dataFolder; this.logger = logger;
    }

    public void onEnable() {}
    public void onDisable() {}

    public final String getName() { return name; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return logger; }
    public final boolean isEnabled() { return enabled; }
    public final Map<String, PluginCommand> commands() { return commands; }
    public PluginCommand getCommand(String name) { return commands.get(name); }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public YamlConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Unlike Bukkit, no defaults are read from the bundled config.yml here, so keys missing from
     * the file stay absent.
     */
    public void reloadConfig() {
        config = new YamlConfiguration();
        File file = new File(dataFolder, "config.yml");
        try {
            if (file.exists()) config.load(file);
        } catch (Exception error) {
            logger.log(Level.SEVERE, "Cannot load " + file, error);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException error) {
            logger.log(Level.SEVERE, "Could not save config.yml", error);
        }
    }

    /**
     * A missing bundled config.yml is only logged here, where Bukkit's saveResource throws
     * IllegalArgumentException.
     */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream resource = getClass().getResourceAsStream("/config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(resource, file.toPath());
        } catch (IOException | NullPointerException error) {
            logger.log(Level.SEVERE, "Could not save the default config.yml", error);
        }
    }
}
