/*
 * Text helpers for chat: color-code translation, format-code stripping, word and URL censoring,
 * and joining command arguments. Every setting is read from a static config set by the
 * constructor, so an instance must exist before any static method is called. The format character
 * is the first character of chat-format-char, defaulting to &.
 */
package wa.was.wechat.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class Utilities {
    /**
     * Vars
     */
    private static FileConfiguration config;

    /**
     * Class Constructor
     *
     * @param plugin
     */
    public Utilities(JavaPlugin plugin) {
        config = plugin.getConfig();
    }

    /**
     * Beautify Bukkit Text
     *
     * @param text
     *         Text
     * @return Beautified, hopefully
     */
    public static String beautify(String text) {
        // Example: with the default &, "&aHi" has the &a turned into Bukkit's section-sign green
        // color code.
        return ChatColor.translateAlternateColorCodes(config.getString("chat-format-char", "&").charAt(0), text);
    }

    /**
     * Beautify BungeeCord Text
     *
     * @param text
     *         Text
     * @return Beautified, hopefully
     */
    public static String beautifyBungee(String text) {
        return net.md_5.bungee.api.ChatColor.translateAlternateColorCodes(config.getString("chat-format-char", "&")
                .charAt(0), text);
    }

    /**
     * Strip Color Codes
     *
     * @param text
     *         Text
     * @return Stripped String
     */
    public static String stripFormatCodes(String text) {
        // Builds a pattern such as (\Q&\E[0-9abcdefmnlkor]) so the format character is matched
        // literally; with CASE_INSENSITIVE, &A and &a both match.
        String formatPattern = "(" + Pattern.quote(config.getString("chat-format-char", "&").substring(0, 1)) + "[0-9abcdefmnlkor])";
        Pattern pattern = Pattern.compile(formatPattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);

        // The matcher scans the original text while each found code is removed everywhere in the
        // current text and the result is trimmed; trace: "&aHi &lthere" becomes "Hi &lthere", then
        // "Hi there".
        while (matcher.find()) {
            text = text.replaceAll(Pattern.quote(matcher.group()), "").trim();
        }

        return text;
    }

    /**
     * Profanity Filter
     *
     * @param text
     *         Text
     * @return Censored String
     */
    public static String censorString(String text) {
        if (config.getBoolean("chat-censor")) {
            // profanity-exclusive maps each word to its own replacement, and (?i) makes matching
            // case-insensitive, so with darn mapped to d**n, "Darn it" becomes "d**n it"; the
            // words are used as regular expressions.
            if (config.getConfigurationSection("profanity-exclusive").getKeys(false).size() > 0) {
                for (String word : config.getConfigurationSection("profanity-exclusive").getKeys(false)) {
                    text = text.replaceAll("(?i)" + word, config.getString("profanity-exclusive." + word));
                }
            }

            // Each word in profanity-inclusive gets the shared generic-replacement string instead.
            if (config.getStringList("profanity-inclusive").size() > 0) {
                for (String word : config.getStringList("profanity-inclusive")) {
                    text = text.replaceAll("(?i)" + word, config.getString("generic-replacement"));
                }
            }
        }
        return text;
    }

    /**
     * URL Filter
     *
     * @param text
     *         Text
     * @return Censored String
     */
    public static String censorUrls(String text) {
        if (config.getBoolean("url-censor")) {
            // Matches a scheme, a colon, one or more // or \\ separators, then a run of URL
            // characters that ends at whitespace.
            String urlPattern =
                    "((https?|ftp|gopher|telnet|file|Unsure|http):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
            Pattern pattern = Pattern.compile(urlPattern, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text);

            while (matcher.find()) {
                // The matched URL is taken literally, not as a pattern
                text = text.replaceAll(Pattern.quote(matcher.group()), config.getString("generic-replacement")).trim();
            }
        }

        return text;
    }

    /**
     * Generate Chat Message from Args
     *
     * @param args
     *         Args Array
     * @return String
     */
    public static String messageFromArgs(String[] args, int index) {
        // Joins args[index] through the last argument with single spaces, e.g.
        // ["msg","lobby","hi","there"] with index 2 gives "hi there"; an index at or past the end
        // gives an empty string.
        int maxArgs = args.length;
        StringBuilder message = new StringBuilder();

        for (int i = index; i < maxArgs; i++) {
            message.append(args[i]);

            if (i < maxArgs - 1) {
                message.append(" ");
            }
        }

        return message.toString();
    }
}
