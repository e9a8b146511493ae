package wa.was.wechat.events;

import github.scarsz.discordsrv.DiscordSRV;

import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

import wa.was.wechat.WeChat;
import wa.was.wechat.db.ChatRooms;
import wa.was.wechat.db.ChatUsers;
import wa.was.wechat.interfaces.ChatLogInterface;
import wa.was.wechat.utils.Utilities;

/**
 * Takes over delivery of every chat message: room members' text goes only to their room, and
 * everyone else's goes to the players outside rooms plus room members with global chat on.
 */
public class ChannelMessages implements Listener {
    /**
     * Vars
     */
    private static FileConfiguration config;

    /**
     * Class Constructor
     *
     * @param plug
     *         Plugin's main class
     */
    public ChannelMessages(JavaPlugin plug) {
        // Static, so every instance reads the config of the most recently constructed one.
        config = plug.getConfig();
    }

    /**
     * Handle Chat Messages
     *
     * @param e
     *         Player Chat
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAsyncChat(AsyncPlayerChatEvent e) {
        final Player player = e.getPlayer();
        Set<Player> to = e.getRecipients();

        // Player not in a room; let's broadcast their message globally.
        if (!ChatUsers.playerInRoom(player.getUniqueId())) {

            // Cancelling stops the server's own broadcast; the message is delivered by hand below.
            // Because the handler ignores cancelled events, chat cancelled earlier by another
            // plugin never reaches this point.
            e.setCancelled(true);

            String message = e.getMessage();
            String userName = player.getDisplayName();

            if (config.getBoolean("strip-displayname-format")) {
                userName = ChatColor.stripColor(userName);
            }

            // Check to see if they have permission to use format codes
            if (!player.hasPermission("wechat.format")) {
                message = Utilities.stripFormatCodes(message);
            }

            // Check for chat censoring
            if (config.getBoolean("chat-censor")) {

                if (!player.hasPermission("wechat.bypass.wordcensor") && !player
                        .hasPermission("wechat.admin") && !player.isOp()) {
                    message = Utilities.censorString(message);
                }
            }

            // Check for URL chat censoring
            if (config.getBoolean("url-censor")) {

                if (!player.hasPermission("wechat.bypass.urlcensor") && !player
                        .hasPermission("wechat.admin") && !player.isOp()) {
                    message = Utilities.censorUrls(message);
                }
            }

            // For every recipient, broadcast the message unless they are in a room.
            for (Player recipient : to) {

                // We need to accommodate for Global Chat here.
                // If they are in a room and have global chat on, send the message, otherwise don't send it.
                if (ChatUsers.playerInRoom(recipient.getUniqueId()) && ChatUsers
                        .playerGlobalChatEnabled(recipient.getUniqueId())) {

                    String format = e.getFormat();

                    // The event format takes two %s arguments: the display name first, then the
                    // filtered message.
                    format = String.format(format, userName, message);
                    recipient.sendMessage(format);

                } else {
                    // They aren't in a room, let's send the message
                    if (!ChatUsers.playerInRoom(recipient.getUniqueId())) {
                        String format = e.getFormat();

                        format = String.format(format, userName, message);
                        recipient.sendMessage(format);
                    }
                }
            }

            // Check if DiscordSRV is enabled, and if we want to mirror chat
            if (WeChat.doDiscord) {
                // e.isCancelled() is always true here, because the event was cancelled above.
                DiscordSRV.getPlugin().processChatMessage(player, message, null, e.isCancelled());
            }

            // Check if we are logging our chat messages with ChatLog
            if (WeChat.doChatLog) {
                new ChatLogInterface();
                // The constructor refreshes the static ChatLog handle before each log call.
                // e.getMessage() is the unfiltered text, not the censored message.
                ChatLogInterface.logMessage(player, e.getMessage());
            }

        } else {

            // Player is in a room, we just want to broadcast to everyone in the room
            e.setCancelled(true);

            String roomName = ChatUsers.chatUsers.get(player.getUniqueId());
            // The format and censor steps above apply only to global chat; room text is passed on
            // as typed.
            ChatRooms.sendMessage(roomName, player.getUniqueId(), e.getMessage());
        }
    }
}
