// Stand-in for ChatLog's Utils: records each message with the player's name and the time, and logs it.
package eu.mclive.ChatLog;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class Utils {

    private final ChatLog plugin;
    private final List<String> messages = new ArrayList<>();

    public Utils(ChatLog plugin) {
        this.plugin = plugin;
    }

    public void logMessage(Player player, String message) {
        String record = LocalDateTime.now().withNano(0) + " " + player.getName() + ": " + message;
        messages.add(record);
        plugin.getLogger().info("logged #" + messages.size() + ": " + record);
    }
}
