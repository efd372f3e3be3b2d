/* Stand-in for Paper's ConfigurationSection: only what vinfectio and the stand-in console call. */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values under dotted paths; a nested map is a section. Keys keep the order they were set or read in. */
public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String path) { return get(path, null); }

    public Object get(String path, Object fallback) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.getOrDefault(path, fallback);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child ? child.get(path.substring(dot + 1), fallback) : fallback;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            ConfigurationSection child = getConfigurationSection(path.substring(0, dot));
            if (child == null && value == null) return;
            if (child == null) child = createSection(path.substring(0, dot));
            child.set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else {
            // A Map becomes a section here, whereas Bukkit's set stores the map itself, so there
            // getConfigurationSection on that path gives null until the config is saved and loaded
            // again.
            values.put(path, value instanceof Map<?, ?> map ? section(map) : value);
        }
    }

    public ConfigurationSection createSection(String path) { return createSection(path, Map.of()); }

    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        set(path, section(map));
        return getConfigurationSection(path);
    }

    private static ConfigurationSection section(Map<?, ?> map) {
        ConfigurationSection section = new ConfigurationSection();
        map.forEach((key, value) -> section.values.put(String.valueOf(key), value instanceof Map<?, ?> inner ? section(inner) : value));
        return section;
    }

    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection section ? section : null; }
    public boolean isConfigurationSection(String path) { return getConfigurationSection(path) != null; }
    public boolean isSet(String path) { return get(path) != null; }
    /**
     * deep is ignored, so only this section's own keys come back, where Bukkit with true also
     * lists nested paths such as a.b.
     */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(values.keySet()); }
    /**
     * deep is ignored here too.
     */
    public Map<String, Object> getValues(boolean deep) { return new LinkedHashMap<>(values); }

    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String fallback) { Object value = get(path); return value == null || value instanceof ConfigurationSection ? fallback : value.toString(); }
    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int fallback) { return get(path) instanceof Number number ? number.intValue() : fallback; }
    public long getLong(String path) { return getLong(path, 0); }
    public long getLong(String path, long fallback) { return get(path) instanceof Number number ? number.longValue() : fallback; }
    public double getDouble(String path) { return getDouble(path, 0); }
    public double getDouble(String path, double fallback) { return get(path) instanceof Number number ? number.doubleValue() : fallback; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean fallback) { return get(path) instanceof Boolean value ? value : fallback; }

    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().filter(item -> item != null).map(String::valueOf).toList() : List.of();
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return map;
    }
}
