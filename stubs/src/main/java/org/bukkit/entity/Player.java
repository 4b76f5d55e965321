// Stand-in of the Paper API: a player of the stand-in server, who prints what they see and hear.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Prints chat, action-bar text, sounds and opened inventories through the server instead of
 * sending them to a client, and ignores the location a sound is played at.
 */
public class Player implements CommandSender, OfflinePlayer, HumanEntity {

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private volatile boolean online;
    private volatile boolean op;
    private volatile InventoryView openInventory;

    public Player(Server server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.hasPlayedBefore(name);
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
        openInventory = null;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void grant(String permission) {
        permissions.add(permission);
    }

    /** Ops have every node; others have the nodes plugin.yml gives by default and those granted. */
    @Override
    public boolean hasPermission(String permission) {
        return op || permissions.contains(permission) || server.isDefaultPermission(permission);
    }

    @Override
    public void sendMessage(Component message) {
        server.print(name + " chat: " + Server.plain(message));
    }

    public void sendActionBar(Component message) {
        server.print(name + " actionbar: " + Server.plain(message));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print(name + " hears: " + sound + " (volume " + volume + ", pitch " + pitch + ")");
    }

    public Location getLocation() {
        // Unlike Paper, gives a fresh default Location rather than where the player stands.
        return new Location();
    }

    public InventoryView openInventory(Inventory inventory) {
        openInventory = new InventoryView(inventory);
        server.print(name + " opens inventory: " + Server.plain(inventory.getTitle()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                List<Component> lore = item.getItemMeta().lore();
                server.print("  slot " + slot + ": " + item.getType()
                        + " \"" + Server.plain(item.getItemMeta().displayName()) + "\""
                        + (lore == null || lore.isEmpty() ? "" : lore.stream().map(Server::plain).collect(Collectors.joining(" | ", " lore: ", ""))));
            }
        }
        return openInventory;
    }

    public InventoryView getOpenInventory() {
        return openInventory;
    }
}
