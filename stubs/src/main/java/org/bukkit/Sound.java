// Stand-in of the Paper API: the sounds the plug-in and its bundled config.yml name.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP
}
