// Stand-in of the Paper API: typed reads by dotted path, where the defaults supply missing keys.
package org.bukkit.configuration.file;

import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Reads typed values by dotted path from the loaded map and falls back to the defaults when a path
 * is absent; unlike Paper, this stub has no set or save, so a configuration is only ever read.
 */
public class FileConfiguration extends ConfigurationSection {

    private final Options options = new Options();
    private FileConfiguration defaults;

    protected FileConfiguration(Map<?, ?> values) {
        super(values);
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String fallback) {
        Object value = get(path);
        return value == null ? fallback : value.toString();
    }

    public boolean getBoolean(String path, boolean fallback) {
        return get(path) instanceof Boolean value ? value : fallback;
    }

    public int getInt(String path, int fallback) {
        return get(path) instanceof Number value ? value.intValue() : fallback;
    }

    public long getLong(String path, long fallback) {
        return get(path) instanceof Number value ? value.longValue() : fallback;
    }

    public double getDouble(String path, double fallback) {
        return get(path) instanceof Number value ? value.doubleValue() : fallback;
    }

    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    /**
     * A nested section here offers only getKeys, unlike Paper's, which supports the same typed
     * reads as the whole file.
     */
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public Options options() {
        return options;
    }

    private Object get(String path) {
        Object value = find(values, path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    /** Walks the dotted path; a key may itself hold dots, such as a permission node. */
    private static Object find(Map<?, ?> map, String path) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (key.equals(path)) {
                return entry.getValue();
            }
            if (path.startsWith(key + ".") && entry.getValue() instanceof Map<?, ?> child) {
                Object found = find(child, path.substring(key.length() + 1));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Reads never write, and the stand-in saves no configuration, so copying defaults changes nothing here. */
    public static final class Options {

        public Options copyDefaults(boolean copyDefaults) {
            return this;
        }
    }
}
