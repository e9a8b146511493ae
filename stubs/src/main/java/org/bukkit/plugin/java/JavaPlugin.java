// Stand-in for Bukkit's JavaPlugin: a plugin's server, plugin.yml, logger, data folder, config and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public class JavaPlugin implements Plugin {

    private static Server nextServer;
    private static PluginDescriptionFile nextDescription;
    private static File nextDataFolder;

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;

    /**
     * Takes what the loader prepared for it; with nothing prepared it is a plain object
     */
    public JavaPlugin() {
        // Bukkit's constructor throws IllegalStateException when the class was not loaded by its
        // plugin class loader; here the fields simply stay null.
        server = nextServer;
        description = nextDescription;
        dataFolder = nextDataFolder;
        nextServer = null;
        nextDescription = null;
        nextDataFolder = null;
        logger = (server == null) ? null : server.logger(description.getName());
        if (description != null) {
            for (Map.Entry<?, ?> entry : description.getCommands().entrySet()) {
                PluginCommand command = new PluginCommand(entry.getKey().toString());
                commands.put(command.getName(), command);
                Object aliases = (entry.getValue() instanceof Map) ? ((Map<?, ?>) entry.getValue()).get("aliases") : null;
                if (aliases instanceof List) {
                    for (Object alias : (List<?>) aliases) {
                        commands.put(alias.toString(), command);
                    }
                }
            }
        }
    }

    /**
     * The loader's part: what the next plugin constructed gets
     */
    public static void prepare(Server server, PluginDescriptionFile description, File dataFolder) {
        nextServer = server;
        nextDescription = description;
        nextDataFolder = dataFolder;
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    /**
     * The data folder's config.yml, over the jar's config.yml
     */
    public FileConfiguration getConfig() {
        if (config == null) {
            try {
                config = new FileConfiguration(new File(dataFolder, "config.yml"),
                        getClass().getClassLoader().getResourceAsStream("config.yml"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }

    /**
     * Copies config.yml out of the jar when the data folder has none
     */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (!file.exists()) {
            // When the jar has no config.yml, the stream is null and Files.copy fails with a
            // NullPointerException, where Bukkit's saveResource throws IllegalArgumentException.
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                dataFolder.mkdirs();
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * The plugin.yml command of that name or alias, or null
     */
    public PluginCommand getCommand(String name) {
        // The name is looked up exactly as given, whereas Bukkit lower-cases it first; the keys
        // are the plugin.yml names and aliases as they are written.
        return commands.get(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
