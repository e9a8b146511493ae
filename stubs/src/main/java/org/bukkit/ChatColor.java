// Stand-in for Bukkit's ChatColor: the colour codes are handed on to BungeeCord's ChatColor.
package org.bukkit;

/**
 * Bukkit's ChatColor is an enum; this stub has no colour constants.
 */
public final class ChatColor {

    /**
     * The given char followed by a colour or format code becomes § and that code
     */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return net.md_5.bungee.api.ChatColor.translateAlternateColorCodes(altColorChar, text);
    }

    /**
     * Removes each § and code pair
     */
    public static String stripColor(String text) {
        return net.md_5.bungee.api.ChatColor.stripColor(text);
    }
}
