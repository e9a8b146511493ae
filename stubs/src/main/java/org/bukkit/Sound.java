// Stand-in for Bukkit's Sound: the one sound that WeChat plays.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_PLING
}
