// Stand-in of the Paper API: the materials the plug-in and its bundled config.yml name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    GRAY_STAINED_GLASS_PANE,
    PAPER,
    BOOK,
    CHEST,
    CLOCK,
    LIME_STAINED_GLASS_PANE,
    BARRIER;

    /** Matches a name in any case; null when none matches. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
