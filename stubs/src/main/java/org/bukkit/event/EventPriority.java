// Stand-in for Bukkit's EventPriority: handlers run in this order, MONITOR last.
package org.bukkit.event;

/**
 * Bukkit's enum also has LOWEST, LOW, HIGH and HIGHEST.
 */
public enum EventPriority {
    NORMAL,
    MONITOR
}
