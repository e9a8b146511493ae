/*
 * Checks the room commands from creation to removal: creating, joining, leaving, passwords, and
 * the settings an owner controls. Most tests make Alice an operator or grant her wechat.create,
 * then read each player's received lines.
 */
package wa.was.wechat;

import org.junit.jupiter.api.Test;

/**
 * Creating, joining and leaving rooms, and the owners' room settings
 */
class RoomsTest extends Host {

    @Test
    void createRoomJoinsItsCreator() throws Exception {
        start();
        // The creator is joined to the new room at once and gets the room's default welcome text.
        has(type("perm Alice wechat.create", "join Alice", "Alice /wc create den"),
                "[Alice] Room created.", "[Alice] You joined den.", "[Alice] Welcome to the public room den! WeChat Channel");
    }

    @Test
    void createRefusesWithoutNameOrPermissionAndPastTheLimit() throws Exception {
        start();
        type("perm Alice wechat.create", "join Alice", "join Bob", "Alice /wc create den");
        // create with no room name is refused before any permission or name check is reported.
        has(type("Alice /wc create"), "[Alice] Not enough arguments.");
        has(type("Bob /wc create bar"), "[Bob] You do not have permission.");
        has(type("Alice /wc create den"), "[Alice] That room exists already.");
        // Alice already owns den, so two and three bring her to 3 rooms and four is the one
        // refused by the limit.
        has(type("Alice /wc create two", "Alice /wc create three", "Alice /wc create four"), "[Alice] You may own 3 rooms at most.");
    }

    @Test
    void joinRoomWelcomesAndTellsTheMembers() throws Exception {
        start();
        type("op Alice", "join Alice", "join Bob", "Alice /wc create den");
        // The count "2 users" includes the joining Bob and Alice, already in den.
        has(type("Bob /wcjoin den"), "[Bob] You joined den.", "[Bob] Welcome to the public room den! WeChat Channel",
                "[Bob] 2 users in this room.", "[Alice] Bob joined the room.");
        has(type("Bob /wcjoin nowhere"), "[Bob] Room nowhere does not exist.");
    }

    @Test
    void passwordedRoomWantsTheRightPassword() throws Exception {
        start();
        type("op Alice", "join Alice", "join Bob", "Alice /wc create vault pw", "Bob /wcjoin lobby");
        has(type("Bob /wcjoin vault"), "[Bob] Room vault needs its password.");
        // A wrong password leaves Bob where he was, so his next line still goes to lobby.
        has(type("Bob /wcjoin vault nope", "Bob hi"), "[Bob] Wrong password for vault.", "[Bob] [lobby] Bob: hi");
        // Joining with the right password first leaves the current room, then joins vault.
        has(type("Bob /wcjoin vault pw"), "[Bob] You left lobby.", "[Bob] You joined vault.");
    }

    @Test
    void leaveRoomTellsTheMembers() throws Exception {
        start();
        type("op Alice", "join Alice", "join Bob", "Alice /wc create den", "Bob /wcjoin den");
        has(type("Bob /wcleave"), "[Bob] You left den.", "[Alice] Bob left the room.");
        // /wcleave and /wc leave act alike; the second leave finds Bob in no room.
        has(type("Bob /wc leave"), "[Bob] You are not in a room.");
    }

    @Test
    void passwordChangeNeedsTheCurrentOne() throws Exception {
        start();
        type("perm Alice wechat.create", "join Alice", "Alice /wc create den");
        // den has no password yet, so one argument sets it; once one is set, passwd takes the new
        // password then the current one, so "new wrong" is refused and "new" alone lacks the
        // current one.
        has(type("Alice /wc passwd pw"), "[Alice] Password changed.");
        has(type("Alice /wc passwd new wrong"), "[Alice] The current password is wrong.");
        has(type("Alice /wc passwd new"), "[Alice] Not enough arguments.");
        has(type("Alice /wc passwd new pw"), "[Alice] Password changed.");
    }

    @Test
    void ownerSetsFormatAndWelcomeAndRemovesTheRoom() throws Exception {
        start();
        type("perm Alice wechat.create", "join Alice", "join Bob", "Alice /wc create den", "Bob /wcjoin den");
        has(type("Alice /wc format &c"), "[Alice] Room format is now this.");
        // format takes a code such as "&c"; a word like "red" is refused.
        has(type("Alice /wc format red"), "[Alice] That is not a format code.");
        has(type("Alice /wc welcomemsg Hi all"), "[Alice] Welcome message is now: Hi all");
        has(type("Bob /wc format &a", "Bob /wc welcomemsg mine"), "[Bob] You are not an owner of den.");
        // The welcome message set by the owner is shown on the next join.
        has(type("Bob /wcleave", "Bob /wcjoin den"), "[Bob] Hi all");
        // Removing a room tells its members through a line tagged with the room, and the room
        // cannot be joined afterwards.
        has(type("Alice /wc remove den"), "[Alice] Room den removed.", "[Bob] [den] You were removed from den.");
        has(type("Bob /wcjoin den"), "[Bob] Room den does not exist.");
    }
}
