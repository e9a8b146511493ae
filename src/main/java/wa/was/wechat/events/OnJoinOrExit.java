/*
 * Sets each joining player's global chat flag and puts players back into their chat room after
 * they log out and back in. On quit, a player who is in a room has the room name and the room's
 * stored password saved in the shared static cache, and is then removed from the room. On the next
 * join, that saved pair is used to add them back, but only if the room still exists. The join
 * handler clears the cache entry once it has checked it, whatever the outcome.
 */
package wa.was.wechat.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

import wa.was.wechat.db.ChatRooms;
import wa.was.wechat.db.ChatUsers;
import wa.was.wechat.utils.Utilities;

public class OnJoinOrExit implements Listener {
    /**
     * Vars
     */
    private FileConfiguration config;

    /**
     * Keyed by player UUID; each list holds the room name at index 0 and the room's password entry
     * at index 1, in the order onPlayerExit adds them.
     */
    public static HashMap<UUID, List<String>> cache = new HashMap<>();

    /**
     * Class Constructor
     *
     * @param plug
     *         Plugin's main class
     */
    public OnJoinOrExit(JavaPlugin plug) {
        config = plug.getConfig();
    }

    /**
     * Initialization Processes
     *
     * @param e
     *         Player Joining
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();

        // Players who are neither op nor holders of wechat.admin start with global chat off; ops
        // and admins start with it on.
        if (!player.isOp() && !player.hasPermission("wechat.admin")) {
            ChatUsers.addGlobalChatPlayer(player.getUniqueId(), false);

            // Let them know their current global chat status
            player.sendMessage(Utilities.beautify(config.getString("local.toggle-global-chat-false")));
        } else {
            ChatUsers.addGlobalChatPlayer(player.getUniqueId(), true);

            // Let them know their current global chat status
            player.sendMessage(Utilities.beautify(config.getString("local.toggle-global-chat-true")));
        }

        if (cache.containsKey(player.getUniqueId())) {
            // If the saved room no longer exists, the player is not re-added and the stale entry
            // is just dropped.
            if (ChatRooms.roomExists(cache.get(player.getUniqueId()).get(0))) {
                HashMap<Boolean, String> response = ChatRooms
                        .addPlayer(player.getUniqueId(), cache.get(player.getUniqueId()).get(0), cache
                                .get(player.getUniqueId()).get(1), false);

                // The response map carries its message under key true or key false; a non-null
                // true entry is shown, otherwise the false entry is.
                if (response.get(true) != null) {
                    cache.remove(player.getUniqueId());
                    player.sendMessage(Utilities.beautify(response.get(true)));
                } else {
                    cache.remove(player.getUniqueId());
                    player.sendMessage(Utilities.beautify(response.get(false)));
                }
            } else {
                cache.remove(player.getUniqueId());
            }
        }
    }

    /**
     * Remove Player from Chat Rooms
     *
     * @param e
     *         Player Exiting
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerExit(PlayerQuitEvent e) {
        final Player player = e.getPlayer();

        if (ChatUsers.playerInRoom(player.getUniqueId())) {
            List<String> roomInfo = new ArrayList<>();
            roomInfo.add(ChatUsers.getPlayersRoom(player.getUniqueId()));
            roomInfo.add((String) ChatRooms
                    .getRoomEntry(ChatUsers.getPlayersRoom(player.getUniqueId()), "passwd"));

            cache.put(player.getUniqueId(), roomInfo);

            ChatRooms.removePlayer(player.getUniqueId(), false, false);
        }
    }
}
