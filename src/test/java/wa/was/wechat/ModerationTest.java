/*
 * Checks the powers that owning or moderating a room gives: kicking, banning, unbanning, and
 * appointing mods and owners. den makes Alice the owner without operator status, so every power
 * she shows comes from the room rather than from holding all nodes; Bob and Carol are plain
 * members until promoted. Each test asserts the messages sent to the actor, the target and the
 * remaining members.
 */
package wa.was.wechat;

import org.junit.jupiter.api.Test;

/**
 * Kicking, banning and unbanning, and the room's mods and owners
 */
class ModerationTest extends Host {

    /**
     * Alice owns den (not an operator); Bob and Carol are in it
     */
    private void den() throws Exception {
        start();
        // Alice gets only wechat.create, so as owner of den she still has to pass the room's own
        // checks.
        type("perm Alice wechat.create", "join Alice", "join Bob", "join Carol",
                "Alice /wc create den", "Bob /wcjoin den", "Carol /wcjoin den");
    }

    @Test
    void kickBanAndUnban() throws Exception {
        den();
        has(type("Alice /wc kick Bob"), "[Alice] Player kicked.", "[Bob] You were removed from den.", "[Carol] Bob was kicked from the room.");
        has(type("Bob /wcjoin den", "Alice /wc ban Bob"), "[Alice] Player banned.", "[Bob] You were banned from den.",
                "[Carol] Bob was banned from the room.");
        // The refusal is the same text for a missing room and for a ban, so it does not tell which
        // applies.
        has(type("Bob /wcjoin den"), "[Bob] That room does not exist, or you are banned from it.");
        has(type("Alice /wc unban Bob"), "[Alice] Bob may join den again.");
        // Unbanning twice is answered with "is not banned" the second time.
        has(type("Alice /wc unban Bob"), "[Alice] Bob is not banned.");
        has(type("Bob /wcjoin den"), "[Bob] You joined den.");
    }

    @Test
    void kickAndBanNeedStaffAndSpareOwners() throws Exception {
        den();
        has(type("Alice /wc kick Alice"), "[Alice] You cannot kick yourself from den.");
        has(type("Alice /wc ban Alice"), "[Alice] You cannot ban yourself.");
        has(type("Carol /wc kick Bob"), "[Carol] You do not have permission.");
        has(type("Carol /wc ban Bob"), "[Carol] You do not have permission.");
        has(type("Carol /wc unban Bob"), "[Carol] You do not have permission.");
        type("Alice /wc mod add Carol");
        // Being a mod lets Carol kick a member but not act against Alice, an owner.
        has(type("Carol /wc ban Alice"), "[Carol] You do not have permission.");
        has(type("Carol /wc kick Bob"), "[Carol] Player kicked.");
    }

    @Test
    void aPlayerInNoRoomIsBannedFromTheBannersRoom() throws Exception {
        den();
        type("Bob /wcleave");
        // Kick needs the target to be in a room, while unban needs the caller to be in one.
        has(type("Alice /wc kick Bob"), "[Alice] That player is not in a room.");
        has(type("Bob /wc unban Carol"), "[Bob] You are not in a room.");
        // Bob is in no room, yet the ban applies to den, the room of Alice who bans him; a second
        // ban reports he is banned already.
        has(type("Alice /wc ban Bob"), "[Alice] Player banned.", "[Bob] You were banned from den.");
        has(type("Alice /wc ban Bob"), "[Alice] Bob is banned already.");
        // has ignores order, so which command prints the refusal is not fixed here; Bob's later
        // line landing in lobby shows the accepted invitation did not place him in den.
        has(type("perm Alice wechat.invite", "Bob /wcjoin lobby", "Alice /wc invite Bob", "Bob /wcaccept", "Bob hi"),
                "[Bob] That room does not exist, or you are banned from it.", "[Bob] [lobby] Bob: hi");
    }

    @Test
    void ownersAppointModsAndOwners() throws Exception {
        den();
        // Only an owner appoints mods; each add, remove and addowner repeated answers the second
        // time that nothing changed, and Bob, once an owner, may change the format.
        has(type("Carol /wc mod add Bob"), "[Carol] You are not an owner of den.");
        has(type("Alice /wc mod add Bob"), "[Alice] Bob is now a mod of den.");
        has(type("Alice /wc mod add Bob"), "[Alice] Bob is a mod of den already.");
        has(type("Alice /wc mod remove Bob"), "[Alice] Bob is no longer a mod of den.");
        has(type("Alice /wc mod remove Bob"), "[Alice] Bob is not a mod of den.");
        has(type("Alice /wc addowner Bob"), "[Alice] Bob is now an owner of den.");
        has(type("Alice /wc addowner Bob"), "[Alice] Bob is an owner of den already.");
        has(type("Bob /wc format &a"), "[Bob] Room format is now this.");
    }
}
