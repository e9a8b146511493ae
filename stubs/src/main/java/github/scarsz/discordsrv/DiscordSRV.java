// Stand-in for the DiscordSRV plugin: it logs the chat line that it would post to Discord.
package github.scarsz.discordsrv;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class DiscordSRV extends JavaPlugin {

    private static DiscordSRV plugin;

    public DiscordSRV() {
        plugin = this;
    }

    public static DiscordSRV getPlugin() {
        return plugin;
    }

    public void processChatMessage(Player player, String message, String channel, boolean cancelled) {
        getLogger().info("to Discord: " + player.getName() + ": " + message);
    }
}
