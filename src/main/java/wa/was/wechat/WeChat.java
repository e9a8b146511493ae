/*
 * Bukkit plugin entry class that wires the chat plugin together and keeps room and user state
 * across restarts. On enable it prepares the data and cache folders and the default config, routes
 * thirteen command names to Commands executors, registers the chat and join/leave listeners,
 * builds the Utilities, ChatRooms and ChatUsers helpers, then restores state from serialized files
 * in the cache folder. On disable it writes ChatRooms.chatRooms and ChatUsers.chatUsers back to
 * those files. State is shared through static fields of the other classes.
 */
package wa.was.wechat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import wa.was.wechat.db.ChatRooms;
import wa.was.wechat.db.ChatUsers;
import wa.was.wechat.events.ChannelMessages;
import wa.was.wechat.events.Commands;
import wa.was.wechat.events.OnJoinOrExit;
import wa.was.wechat.utils.Utilities;

public class WeChat extends JavaPlugin {

    /**
     * Set only in onEnable, so getPluginName and getPluginVersion throw NullPointerException if
     * called before the plugin is enabled.
     */
    private static PluginDescriptionFile desc;

    /**
     * Static flags filled by the constructor when the matching plugins are present, readable from
     * any class.
     */
    public static boolean doDiscord = false;
    public static boolean doChatLog = false;

    /**
     * DiscordSRV and ChatLog detection
     */
    public WeChat() {
        try {
            // A non-null lookup by plugin name turns the flag on; any exception is printed and
            // leaves both flags at their current values.
            if (getServer().getPluginManager().getPlugin("DiscordSRV") != null) {
                doDiscord = true;
                getLogger().info("");
            }
            if (getServer().getPluginManager().getPlugin("ChatLog") != null) {
                doChatLog = true;
                getLogger().info("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enable plugin
     */
    @Override
    public void onEnable() {

        // manage configuration
        createConfig();

        // plugin info
        desc = getDescription();

        // listen for commands
        getCommand("wechat").setExecutor(new Commands(this));
        // Each command name gets its own Commands instance bound to this plugin; Bukkit's
        // getCommand returns null for a name missing from the plugin description.
        getCommand("wcjoin").setExecutor(new Commands(this));
        getCommand("wcleave").setExecutor(new Commands(this));
        getCommand("wclist").setExecutor(new Commands(this));
        getCommand("wcusers").setExecutor(new Commands(this));
        getCommand("wcinvite").setExecutor(new Commands(this));
        getCommand("wcaccept").setExecutor(new Commands(this));
        getCommand("wcglobal").setExecutor(new Commands(this));
        getCommand("wcdeny").setExecutor(new Commands(this));
        getCommand("wctoggle").setExecutor(new Commands(this));
        getCommand("wcbuzz").setExecutor(new Commands(this));
        getCommand("wcmsg").setExecutor(new Commands(this));
        getCommand("wcversion").setExecutor(new Commands(this));

        // listen to chat
        getServer().getPluginManager().registerEvents(new ChannelMessages(this), this);

        // activity manager
        getServer().getPluginManager().registerEvents(new OnJoinOrExit(this), this);

        // utilities and informations
        new Utilities(this);

        // chat rooms
        new ChatRooms(this);

        // online chat users
        new ChatUsers(this);

        // load cache
        loadCache();

        // startup msg
        getLogger().info(getPluginName() + " "
                + getPluginVersion()
                + " has started.");
    }

    /**
     * Disable plugin
     */
    @Override
    public void onDisable() {
        // save cache
        saveCache();
    }

    /**
     * Returns plugin version
     */
    public static String getPluginVersion() {
        return desc.getVersion();
    }

    /**
     * Returns plugin name
     */
    public static String getPluginName() {
        return desc.getName();
    }

    /**
     * Load cached data
     */
    @SuppressWarnings("unchecked")
    private void loadCache() {
        // Both cache files sit in the cache folder that createConfig makes and saveCache writes
        // into.
        File rooms = new File(getDataFolder() + File.separator + "cache" + File.separator + "rooms.ser");
        File users = new File(getDataFolder() + File.separator + "cache" + File.separator + "users.ser");

        try {

            if (rooms.exists()) {
                FileInputStream is = new FileInputStream(getDataFolder() + File.separator + "cache" + File.separator + "rooms.ser");
                ObjectInputStream ois = new ObjectInputStream(is);

                // Unchecked cast: the file must hold a map of room name to that room's attribute
                // map, or a ClassCastException escapes both catch blocks.
                HashMap<String, HashMap<String, Object>> roomMap = (HashMap<String, HashMap<String, Object>>) ois.readObject();
                ois.close();
                is.close();

                if (roomMap != null) {
                    // Replaces the whole room table rather than merging into it.
                    ChatRooms.chatRooms = roomMap;

                    getLogger().info(getConfig().getString("local.cache-processed")
                            .replace("{TYPE}", "rooms"));
                } else {
                    getLogger().info(getConfig().getString("local.cache-empty")
                            .replace("{TYPE}", "rooms"));
                }
                // The file is deleted once read, so the same snapshot is not applied again on a
                // later start; saveCache writes a fresh one on disable.
                rooms.delete();
            }

            if (users.exists()) {
                FileInputStream is = new FileInputStream(getDataFolder() + File.separator + "cache" + File.separator + "users.ser");
                ObjectInputStream ois = new ObjectInputStream(is);

                // The users file is read back as a map from player UUID to the name of that
                // player's room.
                HashMap<UUID, String> userMap = (HashMap<UUID, String>) ois.readObject();
                ois.close();
                is.close();

                if (userMap != null) {
                    HashMap<UUID, List<String>> userCache = new HashMap<UUID, List<String>>();
                    for (Map.Entry<UUID, String> entry : userMap.entrySet()) {
                        List<String> info = new ArrayList<String>();
                        UUID uuid = entry.getKey();
                        String roomName = entry.getValue();
                        // Reads the password from the rooms just restored, so the rooms block must
                        // run first. For example, a player in room "lobby" whose password is "abc"
                        // gets the list ["lobby", "abc"].
                        String passwd = (String) ChatRooms.chatRooms.get(roomName).get("passwd");

                        info.add(roomName);
                        info.add(passwd);
                        userCache.put(uuid, info);
                    }
                    // The rebuilt map replaces the join/leave listener's static cache outright.
                    OnJoinOrExit.cache = userCache;

                    getLogger().info(getConfig().getString("local.cache-processed")
                            .replace("{TYPE}", "users"));
                } else {
                    getLogger().info(getConfig().getString("local.cache-empty")
                            .replace("{TYPE}", "users"));
                }
                users.delete();
            }
        } catch (IOException e) {
            // An I/O error ends the restore at that point, so rooms may be restored without users,
            // and a file that failed before its delete stays for the next start.
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            getLogger().info(getConfig().getString("local.cache-not-found")
                    + ": "
                    + e.getCause());
            e.printStackTrace();
        }
        // Runs after any restore, including after a caught failure.
        ChatRooms.createDefaultRooms();
    }

    /**
     * Save data cache
     */
    private void saveCache() {
        try {
            // Overwrites rooms.ser each time; the users file below is written only if this step
            // succeeded, since both share one try block.
            FileOutputStream fileOut = new FileOutputStream(getDataFolder() + File.separator + "cache" + File.separator + "rooms.ser");
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(ChatRooms.chatRooms);
            out.close();
            fileOut.close();

            // saved rooms
            getLogger().info(getConfig().getString("local.saved-rooms"));

            fileOut = new FileOutputStream(getDataFolder() + File.separator + "cache" + File.separator + "users.ser");
            out = new ObjectOutputStream(fileOut);
            out.writeObject(ChatUsers.chatUsers);
            out.close();
            fileOut.close();

            // saved users
            getLogger().info(getConfig().getString("local.saved-users"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Default configuration files
     */
    private void createConfig() {
        try {

            // plugin folder
            if (!getDataFolder().exists()) {
                getDataFolder().mkdirs();
            }

            // cache folder
            File cache = new File(getDataFolder() + File.separator + "cache");
            // The cache folder must exist before saveCache opens its output files.
            if (!cache.exists()) {
                cache.mkdirs();
            }

            // config file
            File file = new File(getDataFolder(), "config.yml");
            if (!file.exists()) {
                // default
                getLogger().info("");
                // Copies the bundled config.yml into the data folder; the existence check keeps
                // the log line to first runs.
                saveDefaultConfig();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
