// Stand-in of the Paper API: whoever clicks in an inventory; on this server always a Player.
package org.bukkit.entity;

public interface HumanEntity {
}
