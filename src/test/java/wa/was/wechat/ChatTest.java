/*
 * Checks where each chat line ends up once WeChat is running, by matching what every player
 * received, since each received message is printed as "[name] text" with colour codes stripped.
 * Each test first builds the same scene through den, then types more lines and asserts which
 * players' prefixes appear or stay absent. Room chat, "*" actions and "!" lines, /wcglobal, the
 * global chat toggle, censoring, a muting listener, and the relay to DiscordSRV and ChatLog are
 * covered.
 */
package wa.was.wechat;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.junit.jupiter.api.Test;

/**
 * Room chat, global chat, global messages from a room, the global chat toggle,
 * and the DiscordSRV and ChatLog stand-ins
 */
class ChatTest extends Host {

    /**
     * Alice (operator) and Bob in den; Carol in no room
     */
    private void den(String... standins) throws Exception {
        start(standins);
        // Alice is an operator, so she holds every permission node; Bob holds none, so the
        // permission tests grant nodes to him one by one.
        type("op Alice", "join Alice", "join Bob", "join Carol", "Alice /wc create den", "Bob /wcjoin den");
    }

    @Test
    void roomChatReachesOnlyTheRoom() throws Exception {
        den();
        String out = type("Bob hello");
        has(out, "[Alice] [den] Bob: hello", "[Bob] [den] Bob: hello");
        // "[Carol]" absent means Carol received no line at all during this typing, not merely not
        // this one.
        hasNot(out, "[Carol]");
    }

    @Test
    void actionAndGlobalLinesFromARoomNeedTheirPermissions() throws Exception {
        den();
        // Both "*" actions and "!" lines are refused until Bob gets the matching node.
        has(type("Bob *waves"), "[Bob] You do not have permission.");
        has(type("Bob !hi all"), "[Bob] You do not have permission.");
        has(type("perm Bob wechat.action", "Bob *waves"), "[Alice] *Bob waves", "[Bob] *Bob waves");
        // Once wechat.global is granted, a "!" line also reaches Carol outside the room, still
        // tagged with the room's name.
        has(type("perm Bob wechat.global", "Bob !hi all"), "[Carol] [den] Bob: hi all", "[Alice] [den] Bob: hi all", "[Bob] [den] Bob: hi all");
    }

    @Test
    void globalChatReachesThoseInNoRoomOrWithGlobalChatOn() throws Exception {
        den();
        // Dave is not an operator and joins no room, so he gets Carol's line as a player in no
        // room; Alice gets it because operators start with global chat on, while Bob, in den with
        // it off, must not. No plugin names were passed to den, so no DiscordSRV or ChatLog lines
        // may appear.
        String out = type("join Dave", "Carol hello");
        has(out, "[Carol] <Carol> hello", "[Dave] <Carol> hello", "[Alice] <Carol> hello");
        hasNot(out, "[Bob] <Carol>", "[DiscordSRV]", "[ChatLog]");
    }

    /**
     * Another plugin, that mutes everyone
     */
    public static class Mute implements Listener {

        /**
         * Default priority NORMAL and ignoreCancelled false; registerEvents sorts handlers by
         * priority, so this one runs before any MONITOR handler and its cancel is seen by those.
         */
        @EventHandler
        public void onChat(AsyncPlayerChatEvent e) {
            e.setCancelled(true);
        }
    }

    @Test
    void chatCancelledByAnotherPluginReachesNoOne() throws Exception {
        den();
        // registerEvents ignores its plugin argument, so null is accepted here.
        server.getPluginManager().registerEvents(new Mute(), null);
        // Neither Carol's global line nor Bob's room line may print "hello" for anyone.
        hasNot(type("Carol hello", "Bob hello"), "hello");
    }

    @Test
    void globalChatIsCensoredAndLosesFormatCodes() throws Exception {
        den();
        // "darn" must become "d*rn", and "crud" and the URL each "***"; "&c" is dropped unless the
        // sender holds wechat.format, and Alice, an operator out of any room, keeps "darn"
        // unchanged.
        has(type("Carol darn that crud at http://example.com"), "[Carol] <Carol> d*rn that *** at ***");
        has(type("Carol &cred"), "[Carol] <Carol> red");
        has(type("perm Carol wechat.format", "Carol &cred"), "[Carol] <Carol> &cred");
        has(type("Alice /wcleave", "Alice darn"), "[Alice] <Alice> darn");
    }

    @Test
    void globalMessageFromARoom() throws Exception {
        den();
        has(type("Bob /wcglobal hi"), "[Bob] You do not have permission.");
        has(type("Carol /wc global hi"), "[Carol] You are not in a room.");
        String out = type("perm Bob wechat.global", "Bob /wcglobal hi there");
        has(out, "[Carol] [den] Bob: hi there", "[Alice] [den] Bob: hi there");
        // The sender gets no "[den]" echo of his own global message.
        hasNot(out, "[Bob] [den]");
    }

    @Test
    void toggleDecidesWhetherGlobalChatReachesTheRoom() throws Exception {
        den();
        // Bob is not an operator, so global chat starts off for him and the first toggle turns it
        // on; /wctoggle and /wc toggle act alike.
        has(type("Bob /wctoggle"), "[Bob] Global chat is on.");
        has(type("Carol hey"), "[Bob] <Carol> hey");
        has(type("Bob /wc toggle"), "[Bob] Global chat is off.");
        hasNot(type("Carol again"), "[Bob]");
    }

    @Test
    void discordRelaysGlobalChat() throws Exception {
        den("DiscordSRV");
        String out = type("Carol hello there");
        has(out, "[DiscordSRV] to Discord: Carol: hello there");
        hasNot(out, "[ChatLog]");
        // Only global chat is relayed; Bob's line in den must not reach DiscordSRV.
        hasNot(type("Bob in the room"), "[DiscordSRV]");
    }

    @Test
    void chatLogLogsGlobalChat() throws Exception {
        den("ChatLog");
        String out = type("Carol hello there");
        // The record holds a timestamp from the clock, so only the parts around it are matched:
        // the count "#1" for the first message, then " Carol: hello there".
        has(out, "[ChatLog] logged #1: ", " Carol: hello there");
        hasNot(out, "[DiscordSRV]");
    }
}
