// Stand-in for Bukkit's FileConfiguration: a YAML file read with snakeyaml, over the jar's defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {

    /**
     * Reads file when it exists; keys missing from it come from the defaults stream, if any
     */
    public FileConfiguration(File file, InputStream defaults) throws IOException {
        // Bukkit's FileConfiguration is abstract; this stub reads the file itself.
        super(file.exists() ? read(new FileInputStream(file)) : new HashMap<>(),
                (defaults == null) ? null : new ConfigurationSection(read(defaults), null));
    }

    private static Map<?, ?> read(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Map<?, ?> map = new Yaml().load(reader);
            return (map == null) ? new HashMap<>() : map;
        }
    }
}
