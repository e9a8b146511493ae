// Stand-in for Bukkit's Player: a named player of the stand-in server; what he receives is printed.
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final String name;
    private final UUID uuid;
    private final PrintStream out;
    private final Set<String> permissions = new HashSet<>();
    private boolean op;

    /**
     * The UUID comes from the name, as on an offline-mode server
     */
    public Player(String name, PrintStream out) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.out = out;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public boolean isOnline() {
        return Bukkit.getServer().getPlayer(uuid) == this;
    }

    public Location getLocation() {
        return new Location();
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /**
     * Operators have every node; other players the nodes granted to them
     */
    public boolean hasPermission(String node) {
        return op || permissions.contains(node);
    }

    public void grant(String node) {
        permissions.add(node);
    }

    @Override
    public void sendMessage(String text) {
        out.println("[" + name + "] " + ChatColor.stripColor(text));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        out.println("[" + name + "] sound " + sound.name());
    }
}
