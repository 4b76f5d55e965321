// Stand-in of the Paper API: a player the server knows by name or UUID, online or not.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    /** Null for a UUID that no known player has. */
    String getName();

    boolean hasPlayedBefore();
}
