// Stand-in for Bukkit's PluginDescriptionFile: the values of a plugin's plugin.yml.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public class PluginDescriptionFile {

    private final Map<?, ?> values;

    public PluginDescriptionFile(Map<?, ?> values) {
        this.values = values;
    }

    public String getName() {
        return String.valueOf(values.get("name"));
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    public String getMain() {
        return String.valueOf(values.get("main"));
    }

    /**
     * Command name -> its entries (aliases, description)
     */
    public Map<?, ?> getCommands() {
        Object commands = values.get("commands");
        return (commands instanceof Map) ? (Map<?, ?>) commands : new HashMap<>();
    }
}
