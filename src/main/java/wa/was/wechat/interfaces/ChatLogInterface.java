/*
 * Bridges to the ChatLog plugin. The constructor looks that plugin up by name and stores it in a
 * static field, and the static logMessage passes a player's message to that plugin's Utils. An
 * instance must be constructed before logMessage has any effect.
 */
package wa.was.wechat.interfaces;

import eu.mclive.ChatLog.ChatLog;
import eu.mclive.ChatLog.Utils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import wa.was.wechat.WeChat;

public class ChatLogInterface extends ChatLog {
    /**
     * Vars
     */
    private static ChatLog chatLog;

    /**
     * ChatLog Interface
     */
    public ChatLogInterface() {
        if (WeChat.doChatLog) {
            try {
                // If no plugin named ChatLog is loaded, Bukkit returns null, so null is stored and
                // logMessage then skips logging.
                chatLog = (ChatLog) Bukkit.getServer().getPluginManager().getPlugin("ChatLog");
            } catch (Exception e) {
                // Something's wrong; we shouldn't be here...
                Bukkit.getServer().getLogger().severe(
                        "\033[31m\033[1mUnable to implement with ChatLog! - \033[0m" + e);
            }
        }
    }

    /**
     * ChatLog's Function: logMessage
     *
     * @param p
     *         Player Talking
     * @param msg
     *         Message
     */
    public static void logMessage(Player p, String msg) {
        if (p != null && msg != null && chatLog != null) {
            Utils utils = chatLog.getUtils();

            utils.logMessage(p, msg);
        }
    }
}
