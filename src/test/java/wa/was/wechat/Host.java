package wa.was.wechat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test's stand-in server, in a folder of its own, with WeChat loaded from the build's classes
 * by a class loader of its own, so every start has fresh plugin state
 */
abstract class Host {

    /**
     * JUnit gives each test a fresh folder; a restart within one test keeps it, so saved state
     * survives.
     */
    @TempDir
    File folder;

    Server server;

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /**
     * Starts a server in the test's folder, with the named stand-ins; returns what the start printed
     */
    String start(String... standins) throws Exception {
        // The buffer keeps everything printed since the test began; each call returns only its own
        // part.
        int from = output.size();
        // Autoflush, so each line is in the buffer before it is read.
        server = new Server(folder, new PrintStream(output, true, "UTF-8"));
        // A path relative to the working directory, so tests run from the project root after a
        // compile.
        server.load(new File("target/classes"), standins);
        return printed(from);
    }

    /**
     * Types the lines into the server; returns what they printed
     */
    String type(String... lines) {
        int from = output.size();
        for (String line : lines) {
            server.line(line);
        }
        return printed(from);
    }

    /**
     * Lets the server run that many ticks; returns what they printed
     */
    String ticks(int count) {
        int from = output.size();
        for (int tick = 0; tick < count; tick++) {
            server.tick();
        }
        return printed(from);
    }

    /**
     * Stops the server as at shutdown, with the players still online; returns what it printed
     */
    String stop() {
        int from = output.size();
        server.disable();
        return printed(from);
    }

    private String printed(int from) {
        return new String(output.toByteArray(), from, output.size() - from, StandardCharsets.UTF_8);
    }

    static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), () -> "missing \"" + part + "\" in:\n" + out);
        }
    }

    static void hasNot(String out, String... parts) {
        for (String part : parts) {
            assertFalse(out.contains(part), () -> "unexpected \"" + part + "\" in:\n" + out);
        }
    }
}
