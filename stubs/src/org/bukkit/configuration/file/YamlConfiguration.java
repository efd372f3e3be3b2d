/* Stand-in for Paper's YamlConfiguration: only what vinfectio and the stand-in console call. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration read from and written as YAML with SnakeYAML. */
public class YamlConfiguration extends ConfigurationSection {
    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(4096);
        options.setDereferenceAliases(true);
        LoaderOptions loading = new LoaderOptions();
        loading.setMaxAliasesForCollections(Integer.MAX_VALUE);
        // SafeConstructor keeps maps with a == key as plain maps, whereas Bukkit's own constructor
        // turns them into ConfigurationSerializable objects such as ItemStack.
        return new Yaml(new SafeConstructor(loading), new Representer(options), options);
    }

    public void loadFromString(String text) throws InvalidConfigurationException {
        Object root;
        try {
            root = yaml().load(text);
        } catch (YAMLException error) {
            throw new InvalidConfigurationException(error.getMessage(), error);
        }
        if (root != null && !(root instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.", null);
        values.clear();
        if (root != null) ((Map<?, ?>) root).forEach((key, value) -> set(String.valueOf(key), value));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        for (int read; (read = reader.read(buffer)) > 0; ) text.append(buffer, 0, read);
        loadFromString(text.toString());
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public String saveToString() {
        // Comments in the loaded text are dropped, whereas current Bukkit keeps them and writes
        // them back on save.
        return values.isEmpty() ? "" : yaml().dump(toMap());
    }

    public void save(File file) throws IOException {
        Files.createDirectories(file.toPath().toAbsolutePath().getParent());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
