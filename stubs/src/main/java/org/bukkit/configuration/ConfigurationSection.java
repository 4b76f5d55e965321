// Stand-in of the Paper API: one map of a YAML document and the keys in it.
package org.bukkit.configuration;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    protected final Map<?, ?> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = values;
    }

    /** The keys of this section; with deep, the dotted paths of nested sections too. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(String.valueOf(key));
            if (deep && value instanceof Map<?, ?> child) {
                new ConfigurationSection(child).getKeys(true).forEach(path -> keys.add(key + "." + path));
            }
        });
        return keys;
    }
}
