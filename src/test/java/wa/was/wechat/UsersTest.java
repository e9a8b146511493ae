/*
 * Checks the listing commands, invitations, buzzes, messages sent into a room from outside, and
 * the version command. Most commands are typed both as /wcname and as /wc name, and both forms
 * must answer alike. Expected outputs are matched as substrings of what each player received.
 */
package wa.was.wechat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Listing rooms and users, invitations, buzzes, messages to a room, the version
 */
class UsersTest extends Host {

    @Test
    void privateRoomsAreListedOnlyForOperators() throws Exception {
        start();
        type("op Alice", "join Alice", "join Bob", "Alice /wc create den", "Alice /wc create vault pw");
        has(type("Bob /wclist"), "[Bob] You do not have permission.");
        String out = type("perm Bob wechat.list", "Bob /wclist");
        has(out, "[Bob] Rooms (3): ", "den", "lobby");
        // vault has a password and must not appear for Bob, who is not an operator, while Alice,
        // an operator, sees it.
        hasNot(out, "vault");
        has(type("Alice /wc list"), "vault", "den", "lobby");
    }

    @Test
    void operatorsListEveryUserOthersTheirRoom() throws Exception {
        start();
        type("op Alice", "join Alice", "join Bob", "join Carol", "perm Bob wechat.users", "perm Carol wechat.users");
        // Alice is in no room yet, so the operator listing is empty: "Users (0): none".
        has(type("Alice /wcusers"), "[Alice] Users (0): none");
        type("Alice /wc create den", "Bob /wcjoin lobby");
        // An operator sees every player in a room with that room in brackets; Carol, in no room,
        // is left out.
        has(type("Alice /wcusers"), "[Alice] Users (2): ", "Alice (den)", "Bob (lobby)");
        String out = type("Bob /wc users");
        // A non-operator sees only the users of his own room, and one in no room is refused.
        has(out, "[Bob] Users (1): Bob");
        hasNot(out, "Alice");
        has(type("Carol /wcusers"), "[Carol] You are not in a room.");
    }

    @Test
    void invitationsAreSentAcceptedAndDenied() throws Exception {
        start();
        type("op Alice", "join Alice", "join Bob", "join Carol", "Alice /wc create vault pw");
        // The invitation names Alice's current room, vault, and lasts 2 minutes; accepting it
        // needs no password.
        has(type("Alice /wcinvite Bob"), "[Alice] Invitation sent to Bob.",
                "[Bob] Alice invites you to vault; /wcaccept or /wcdeny within 2 minutes.");
        // A player with a pending invitation cannot get a second one.
        has(type("Alice /wc invite Bob"), "[Alice] That player has an invitation for ");
        has(type("Alice /wcinvite Alice"), "[Alice] You cannot invite yourself.");
        has(type("Bob /wcaccept"), "[Bob] You joined vault.", "[Alice] Bob joined the room.");
        has(type("Bob /wc accept"), "[Bob] You have no invitation.");
        type("Alice /wc invite Carol");
        has(type("Carol /wc deny"), "[Carol] Invitation denied.");
        has(type("Carol /wcdeny"), "[Carol] You have no invitation.");
    }

    @Test
    void buzzPlaysThreePlingsThenCoolsDown() throws Exception {
        start();
        type("op Alice", "join Alice", "join Bob", "perm Bob wechat.buzz");
        has(type("Alice /wcbuzz Bob"), "[Alice] You buzzed Bob.", "[Bob] Alice buzzed you!");
        // 40 ticks are two seconds at 20 ticks a second, time for all three plings.
        String sounds = ticks(40);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of plings: three plings give four pieces, 4 - 1 = 3.
        assertEquals(3, sounds.split("\\[Bob\\] sound BLOCK_NOTE_PLING", -1).length - 1, sounds);
        has(type("Alice /wc buzz Bob"), "[Alice] You can buzz again in ");
        // Bob was granted wechat.buzz, so the refusal here is the self check, not a permission
        // one.
        has(type("Bob /wcbuzz Bob"), "[Bob] You cannot buzz yourself.");
    }

    @Test
    void messageReachesARoomFromOutside() throws Exception {
        start();
        type("op Alice", "join Alice", "join Carol", "Alice /wc create den", "perm Carol wechat.directmsg");
        // Carol is in no room, yet her message reaches den; Alice receives it tagged with den and
        // Carol's name.
        has(type("Carol /wcmsg den hi there"), "[Alice] [den] Carol: hi there", "[Carol] Message sent to den.");
        has(type("Carol /wc msg nowhere hi"), "[Carol] Room nowhere does not exist.");
        // A room name with no text is refused in both command forms.
        has(type("Carol /wcmsg den"), "[Carol] There is no message.");
        has(type("Carol /wc msg den"), "[Carol] There is no message.");
    }

    @Test
    void versionIsNamed() throws Exception {
        start();
        // Bob holds no nodes and is in no room, yet may ask for the version.
        has(type("join Bob", "Bob /wcversion"), "[Bob] WeChat version 1.0");
        has(type("Bob /wc version"), "[Bob] WeChat version 1.0");
    }
}
