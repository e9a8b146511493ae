// Stand-in for Bukkit's Server and for the game server itself: it loads a plugin jar as a server does,
// keeps the players, runs scheduled tasks on ticks and reads typed lines (see the README).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Server {

    // the other plugins' stand-ins, installed when the start names them
    private static final Map<String, String> STANDINS = new LinkedHashMap<>();

    static {
        STANDINS.put("DiscordSRV", "github.scarsz.discordsrv.DiscordSRV");
        STANDINS.put("ChatLog", "eu.mclive.ChatLog.ChatLog");
    }

    private final File folder;
    private final PrintStream out;
    private final Logger logger;
    private final PluginManager pluginManager = new PluginManager();
    // every player seen, by lower-case name; those online, in the order they joined
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<Player> online = new ArrayList<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long ticks;

    /**
     * A server whose plugins keep their data in folder/plugins; players' lines and the log go to out
     */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.logger = logger("Server");
        Bukkit.server = this;
    }

    public Player getPlayer(UUID uuid) {
        for (Player player : online) {
            if (player.getUniqueId().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public Player getPlayer(String name) {
        // Only the whole name matches here, ignoring case, as with Bukkit's getPlayerExact;
        // Bukkit's getPlayer also accepts the start of an online player's name.
        Player player = players.get(name.toLowerCase());
        return online.contains(player) ? player : null;
    }

    public Collection<Player> getOnlinePlayers() {
        // Bukkit documents getOnlinePlayers as an unmodifiable view that follows later joins and
        // quits; this stub returns a modifiable snapshot copy, fixed at the moment of the call.
        return new ArrayList<>(online);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * A logger whose lines are printed as [name] message
     */
    public Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = (record.getLevel() == Level.INFO) ? "" : record.getLevel() + ": ";
                out.println("[" + name + "] " + level + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public synchronized BukkitTask schedule(Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, ticks + Math.max(delay, 1), period);
        tasks.add(task);
        return task;
    }

    /**
     * One tick: the tasks whose time has come run
     */
    public synchronized void tick() {
        ticks++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (!task.tick(ticks)) {
                tasks.remove(task);
            }
        }
    }

    /**
     * Installs the named stand-ins, then loads the plugin jar (or classes folder) whose plugin.yml names its main class
     */
    public void load(File jar, String... standins) throws Exception {
        for (String name : standins) {
            if (!STANDINS.containsKey(name)) {
                throw new IllegalArgumentException("no stand-in for " + name + "; there are " + STANDINS.keySet());
            }
            Map<String, String> description = new LinkedHashMap<>();
            description.put("name", name);
            enable(Class.forName(STANDINS.get(name)), new PluginDescriptionFile(description));
        }
        URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            PluginDescriptionFile description = new PluginDescriptionFile(new Yaml().load(in));
            enable(Class.forName(description.getMain(), true, loader), description);
        }
    }

    private void enable(Class<?> main, PluginDescriptionFile description) throws Exception {
        JavaPlugin.prepare(this, description, new File(folder, "plugins" + File.separator + description.getName()));
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        pluginManager.addPlugin(plugin);
        plugin.onEnable();
    }

    /**
     * Disables the plugins while the players are still online, as at shutdown
     */
    public synchronized void disable() {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
    }

    /**
     * One typed line; false for stop
     */
    public synchronized boolean line(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "":
                    return true;
                case "stop":
                    return false;
                case "join": {
                    Player player = known(words[1]);
                    if (!online.contains(player)) {
                        online.add(player);
                        pluginManager.callEvent(new PlayerJoinEvent(player));
                    }
                    return true;
                }
                case "quit": {
                    Player player = getPlayer(words[1]);
                    if (player != null) {
                        pluginManager.callEvent(new PlayerQuitEvent(player));
                        online.remove(player);
                    }
                    return true;
                }
                case "op":
                    known(words[1]).setOp(true);
                    return true;
                case "perm":
                    known(words[1]).grant(words[2]);
                    return true;
                default:
                    typed(words[0], line.trim().substring(words[0].length()).trim());
                    return true;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not carry out: " + line, (e.getCause() != null) ? e.getCause() : e);
            return true;
        }
    }

    private Player known(String name) {
        return players.computeIfAbsent(name.toLowerCase(), key -> new Player(name, out));
    }

    /**
     * A player types a command or chats
     */
    private void typed(String name, String text) throws Exception {
        Player player = getPlayer(name);
        if (player == null || text.isEmpty()) {
            logger.warning(name + " is not online, or typed nothing");
            return;
        }
        if (text.startsWith("/")) {
            String[] words = text.substring(1).split("\\s+");
            for (JavaPlugin plugin : pluginManager.getPlugins()) {
                PluginCommand command = plugin.getCommand(words[0].toLowerCase());
                if (command != null) {
                    // The executor's boolean result is dropped here; on Bukkit a false result
                    // makes the command send its usage message to the sender.
                    command.execute(player, words[0], Arrays.copyOfRange(words, 1, words.length));
                    return;
                }
            }
            player.sendMessage("Unknown command.");
            return;
        }
        // Bukkit fires this event on an asynchronous chat thread; this stub fires it synchronously
        // on the thread that reads the typed lines, while holding the server's lock.
        AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(player, text, new LinkedHashSet<>(online));
        pluginManager.callEvent(chat);
        if (!chat.isCancelled()) {
            for (Player recipient : chat.getRecipients()) {
                recipient.sendMessage(String.format(chat.getFormat(), player.getDisplayName(), chat.getMessage()));
            }
        }
    }

    /**
     * java -jar standin-1.0.jar PLUGIN.jar [DiscordSRV] [ChatLog], in the server's folder
     */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.load(new File(args[0]), Arrays.copyOfRange(args, 1, args.length));
        Thread ticker = new Thread(() -> {
            while (true) {
                server.tick();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        ticker.setDaemon(true);
        ticker.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        do {
            line = in.readLine();
        } while (line != null && server.line(line));
        server.disable();
    }
}
