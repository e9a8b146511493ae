// Stand-in for Bukkit's Plugin: what the server knows a loaded plugin as.
package org.bukkit.plugin;

public interface Plugin {
}
