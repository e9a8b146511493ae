/*
 * Checks start-up, the rooms and users kept across a restart in the same folder, and what players
 * see on joining and quitting.
 */
package wa.was.wechat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Start-up, a restart that keeps the rooms, players joining and quitting
 */
class StartTest extends Host {

    @Test
    void startUpWritesConfigAndCreatesDefaultRooms() throws Exception {
        String out = start();
        // "\033[0m" is an ANSI reset code printed inside the log line, so it is matched as it
        // stands.
        has(out, "Added default room\033[0m lobby", "[WeChat] WeChat 1.0 has started.");
        assertTrue(new File(folder, "plugins/WeChat/config.yml").isFile());
        assertTrue(new File(folder, "plugins/WeChat/cache").isDirectory());
        has(type("join Bob", "Bob /wcjoin lobby"), "[Bob] Global chat is off.", "[Bob] You joined lobby.", "[Bob] Welcome to the lobby!");
    }

    @Test
    void restartKeepsRoomsAndPutsPlayerBack() throws Exception {
        start();
        // den gets the password "secret", yet after the restart Alice is put back without typing
        // it.
        type("op Alice", "join Alice", "Alice /wc create den secret");
        // stop disables the plugin with players still online; start in the same TempDir then reads
        // back the saved rooms and users.
        has(stop(), "[WeChat] Saved the rooms.", "[WeChat] Saved the users.");
        has(start(), "Restored the cached rooms.", "Restored the cached users.");
        has(type("join Alice", "Alice hi"), "[Alice] You joined den.", "[Alice] [den] Alice: hi");
    }

    @Test
    void joinTellsGlobalStatusAndQuitIsRemembered() throws Exception {
        start();
        // Operators start with global chat on, other players with it off.
        has(type("op Alice", "join Alice", "join Bob"), "[Alice] Global chat is on.", "[Bob] Global chat is off.");
        type("Alice /wc create den", "Bob /wcjoin den");
        // Quitting counts as leaving for the room's members, and joining again puts Bob back in
        // den.
        has(type("quit Bob"), "[Alice] Bob left the room.");
        has(type("join Bob"), "[Bob] You joined den.", "[Alice] Bob joined the room.");
    }
}
