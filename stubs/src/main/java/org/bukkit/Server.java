// Stand-in of the Paper server: a small console server that loads one plug-in jar and prints what
// players and the console would see. Not the real server.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {

    private static final String USAGE = "Lines: join <name> | quit <name> | op <name> | perm <name> <node>"
            + " | cmd <console|name> <command> | tab <console|name> <command> | click <name> <slot> | stop";

    private final File root;
    private final PrintStream echo;
    private final List<String> output = new ArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final PluginManager pluginManager;
    /** Every player the server knows, by lower-case name. */
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Set<String> playedBefore = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(Component message) {
            print("CONSOLE chat: " + plain(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /**
     * The server keeps its files under root: plugins/<name>/ and usercache.txt, the names that
     * have joined. placeholderApi reports a plug-in "PlaceholderAPI" as enabled.
     */
    public Server(File root, PrintStream echo, boolean placeholderApi) {
        this.root = root;
        this.echo = echo;
        this.pluginManager = new PluginManager(this, placeholderApi);
        root.mkdirs();
        try {
            File userCache = userCache();
            if (userCache.exists()) {
                // Known names are kept one per line in usercache.txt, not in the vanilla server's
                // usercache.json.
                playedBefore.addAll(Files.readAllLines(userCache.toPath()));
            }
        } catch (IOException exception) {
            print("[WARNING] usercache.txt could not be read: " + exception.getMessage());
        }
        Bukkit.setServer(this);
    }

    /** Start: java -jar server.jar [--placeholderapi] <plugin.jar>, then one line at a time. */
    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("Usage: java -jar paper-stub-server.jar [--placeholderapi] <plugin.jar>");
            return;
        }
        Server server = new Server(new File("run"), System.out, args[0].equals("--placeholderapi"));
        server.loadPlugin(new File(args[args.length - 1]).toURI().toURL());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) {
                // Not trimmed: a trailing space asks tab completion for the next, empty argument.
                server.run(line);
            }
        }
        server.stop();
    }

    /** Loads a plug-in jar (or class folder) the way a server does, from its plugin.yml. */
    public List<String> loadPlugin(URL location) {
        return onMainThread(() -> {
            try {
                URLClassLoader loader = new URLClassLoader(new URL[] {location}, getClass().getClassLoader());
                YamlConfiguration description;
                try (Reader reader = new InputStreamReader(loader.findResource("plugin.yml").openStream(), StandardCharsets.UTF_8)) {
                    description = YamlConfiguration.loadConfiguration(reader);
                }
                String name = description.getString("name");
                JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main"))
                        .getDeclaredConstructor().newInstance();
                plugin.init(this, name, new File(root, "plugins/" + name), loader);

                ConfigurationSection commandSection = description.getConfigurationSection("commands");
                for (String command : commandSection == null ? Set.<String>of() : commandSection.getKeys(false)) {
                    // Only command names are registered; the aliases and permission that
                    // plugin.yml may give a command, which Bukkit's server honours, are ignored
                    // here.
                    commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand());
                }
                ConfigurationSection permissionSection = description.getConfigurationSection("permissions");
                for (String node : permissionSection == null ? Set.<String>of() : permissionSection.getKeys(false)) {
                    // Only a default of true is recorded: a default of op or not op, which Bukkit
                    // grants to operators or to non-operators, reads as false here, and child
                    // permissions are not applied.
                    if (description.getBoolean("permissions." + node + ".default", false)) {
                        defaultPermissions.add(node);
                    }
                }
                pluginManager.enablePlugin(plugin, description.getString("version"));
            } catch (IOException | ReflectiveOperationException exception) {
                throw new IllegalStateException("Plug-in could not be loaded from " + location, exception);
            }
        });
    }

    /** Runs one console line on the main thread and waits for every task it started. */
    public List<String> run(String line) {
        return onMainThread(() -> execute(line));
    }

    public List<String> stop() {
        List<String> lines = onMainThread(pluginManager::disablePlugins);
        scheduler.shutdown();
        return lines;
    }

    private List<String> onMainThread(Runnable task) {
        int start;
        synchronized (output) {
            start = output.size();
        }
        // The start index is taken before the task is queued, so the returned lines are those
        // printed from then until the scheduler is idle, including delayed tasks such as the join
        // notice.
        scheduler.runTask(null, task);
        scheduler.waitIdle();
        synchronized (output) {
            return new ArrayList<>(output.subList(start, output.size()));
        }
    }

    private void execute(String line) {
        String[] words = line.split(" ", 3);
        try {
            switch (words[0]) {
                case "join" -> join(words[1]);
                case "quit" -> quit(words[1]);
                case "op" -> player(words[1]).setOp(true);
                case "perm" -> player(words[1]).grant(words[2]);
                case "cmd" -> withSender(words[1], sender -> dispatchCommand(sender, words[2]));
                case "tab" -> withSender(words[1], sender -> tabComplete(sender, words[2]));
                case "click" -> click(words[1], Integer.parseInt(words[2]));
                default -> print(USAGE);
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException exception) {
            print(USAGE);
        }
    }

    private void join(String name) {
        Player player = player(name);
        if (player.isOnline()) {
            print(name + " is already online");
            return;
        }
        player.setOnline(true);
        print(player.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        if (playedBefore.add(player.getName())) {
            try {
                Files.writeString(userCache().toPath(), player.getName() + System.lineSeparator(),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException exception) {
                print("[WARNING] usercache.txt could not be written: " + exception.getMessage());
            }
        }
    }

    private void quit(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            print(name + " is not online");
            return;
        }
        player.setOnline(false);
        print(player.getName() + " left the game");
    }

    private void click(String name, int rawSlot) {
        Player player = getPlayerExact(name);
        if (player == null || player.getOpenInventory() == null) {
            print(name + " has no inventory open");
            return;
        }
        pluginManager.callEvent(new InventoryClickEvent(player.getOpenInventory(), player, rawSlot));
    }

    private void withSender(String name, Consumer<CommandSender> action) {
        CommandSender sender = name.equalsIgnoreCase("console") ? console : getPlayerExact(name);
        if (sender == null) {
            print(name + " is not online");
            return;
        }
        action.accept(sender);
    }

    private void tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        List<String> completions = command == null
                ? List.of()
                : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        print("tab: " + String.join(", ", completions));
    }

    /** A plug-in command runs its executor; any other command is printed, as there are no vanilla commands. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            print(sender.getName() + " runs command: " + commandLine);
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null ? player : new Player(this, name, offlineUuid(name));
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return players.values().stream()
                .filter(player -> player.getUniqueId().equals(uuid))
                .findFirst()
                .orElse(new Player(this, null, uuid));
    }

    public boolean hasPlayedBefore(String name) {
        return name != null && playedBefore.stream().anyMatch(name::equalsIgnoreCase);
    }

    public boolean isDefaultPermission(String node) {
        return defaultPermissions.contains(node);
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    public void print(String line) {
        synchronized (output) {
            output.add(line);
            if (echo != null) {
                echo.println(line);
            }
        }
    }

    public void printException(Throwable exception) {
        StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));
        print("[SEVERE] " + trace.toString().strip());
    }

    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    private Player player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(this, name, offlineUuid(name)));
    }

    /** The UUID an offline-mode server gives a name, so a player's data stays across restarts. */
    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private File userCache() {
        return new File(root, "usercache.txt");
    }
}
