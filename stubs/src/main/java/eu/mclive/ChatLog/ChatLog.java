// Stand-in for the ChatLog plugin: it hands out the Utils that record chat messages.
package eu.mclive.ChatLog;

import org.bukkit.plugin.java.JavaPlugin;

public class ChatLog extends JavaPlugin {

    private final Utils utils = new Utils(this);

    public Utils getUtils() {
        return utils;
    }
}
