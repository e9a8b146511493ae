/*
 * Routes players' chat-room commands to the ChatUsers and ChatRooms stores and answers with text
 * read from the plugin configuration, passed through Utilities.beautify before it is sent. The
 * standalone commands (wcaccept, wcjoin, wcmsg and others) and the "wc" command with a subcommand
 * word make the same store calls, so most behaviours exist twice and a change to one usually needs
 * the same change in the other. Store calls answer with a HashMap keyed by Boolean: a value under
 * true is the success text, and otherwise the value under false is shown. Returning false makes
 * Bukkit print the command's usage, which happens for non-player senders and missing arguments,
 * while refusals and errors return true after sending their own message.
 */
package wa.was.wechat.events;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import wa.was.wechat.WeChat;
import wa.was.wechat.db.ChatRooms;
import wa.was.wechat.db.ChatUsers;
import wa.was.wechat.utils.Utilities;

/**
 * Commands - Class for command handling in WeChat
 */
public class Commands implements CommandExecutor {

    /**
     * Static, so every Commands instance reads the same configuration, and each new Commands
     * replaces it for all of them. Reply templates and switches such as strip-displayname-format,
     * chat-censor and global-chat-format are read from it each time a command runs, not cached.
     */
    private static FileConfiguration config;

    /**
     * Stores the plugin's FileConfiguration in the static field. onCommand reads that field on
     * nearly every path, so it needs at least one Commands to have been constructed before any
     * command is handled.
     */
    public Commands(JavaPlugin plug) {
        config = plug.getConfig();
    }

    /**
     * Dispatches on the registered command name rather than the alias the player typed, so tag is
     * never read. Each branch works with the sender's UUID, which is why only players get past the
     * first check.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String tag, String[] args) {
        String command = cmd.getName();
        // Console and command-block senders stop here, before any config lookup, and Bukkit shows
        // the usage text instead of a WeChat message.
        if (!(sender instanceof Player)) return false;
        Player player = (Player) sender;
        // "wechat" is folded into "wc" so both names share the subcommand switch below. The
        // comparison ignores case, but the switch cases are exact lowercase strings, and any name
        // that matches no case ends at the final return true with no reply.
        if (command.equalsIgnoreCase("wechat")) command = "wc";
        switch (command) {
            case "wcaccept": {
                // Any pending invite is held by ChatUsers, which also supplies the reply text for
                // both outcomes.
                HashMap<Boolean, String> response = ChatUsers.acceptInvite(player.getUniqueId());
                if (response.get(true) != null) {
                    sender.sendMessage(Utilities.beautify(response.get(true)));
                    // The room is read back after acceptance rather than taken from the invite, so
                    // the welcome text and the count belong to whichever room ChatUsers now
                    // records for the player.
                    String roomName = ChatUsers.getPlayersRoom(player.getUniqueId());
                    // getRoomEntry returns Object, and the cast assumes the room's "msg" entry is
                    // stored as a String.
                    sender.sendMessage(Utilities.beautify((String) ChatRooms.getRoomEntry(roomName, "msg")));
                    // The count is taken after acceptance, and the + "" turns the int into the
                    // String that replace needs.
                    sender.sendMessage(Utilities.beautify(config.getString("local.users-in-room")
                            .replace("{COUNT}", ChatUsers.playersInRoom(roomName) + "")));
                } else {
                    sender.sendMessage(Utilities.beautify(response.get(false)));
                }
                break;
            }

            case "wcbuzz": {
                // Only the first argument is used as the target name; any later words are ignored.
                if (args.length > 0 && args[0] != null) {
                    // A null lookup and a player who is found but not online both produce the same
                    // user-not-online reply below.
                    Player target = Bukkit.getServer().getPlayer(args[0]);
                    if (target != null) {
                        if (target.isOnline()) {
                            // Any rules about who may buzz whom are applied inside
                            // ChatUsers.buzzPlayer; only its reply text is passed on here.
                            HashMap<Boolean, String> response = ChatUsers.buzzPlayer(player.getUniqueId(), target.getUniqueId());
                            if (response.get(true) != null) {
                                sender.sendMessage(Utilities.beautify(response.get(true)));
                            } else {
                                sender.sendMessage(Utilities.beautify(response.get(false)));
                            }
                        } else {
                            sender.sendMessage(Utilities.beautify(config.getString("local.user-not-online")));
                        }
                    } else {
                        sender.sendMessage(Utilities.beautify(config.getString("local.user-not-online")));
                    }
                } else {
                    // Returning false after this message makes Bukkit also print the usage, so the
                    // player sees both lines.
                    sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                    return false;
                }
                break;
            }

            case "wcdeny": {
                // Declining takes no arguments; whether an invite is pending is decided by
                // ChatUsers, which supplies the reply either way.
                HashMap<Boolean, String> response = ChatUsers.denyInvite(player.getUniqueId());
                if (response.get(true) != null) {
                    sender.sendMessage(Utilities.beautify(response.get(true)));
                } else {
                    sender.sendMessage(Utilities.beautify(response.get(false)));
                }
                break;
            }

            case "wcglobal": {
                // Every word from index 0 onward forms the message; a bare /wcglobal falls to the
                // else branch and returns false for the usage.
                if (args.length > 0) {
                    // The checks run in a fixed order, a null first word, then room membership,
                    // then permission, so a player in no room is told not-in-room even when they
                    // also lack wechat.global. Each refusal returns true, so no usage text
                    // follows.
                    if (args[0] == null) {
                        sender.sendMessage(Utilities.beautify(config.getString("local.message-null")));
                        return true;
                    }
                    // Global messages are tagged with the sender's room name, so only players in a
                    // room can send them.
                    if (!ChatUsers.playerInRoom(player.getUniqueId())) {
                        sender.sendMessage(Utilities.beautify(config.getString("local.not-in-room")));
                        return true;
                    }
                    // Any one of wechat.global, wechat.admin or operator status is enough to send
                    // global chat.
                    if (!player.hasPermission("wechat.global") && !player.hasPermission("wechat.admin") && !player.isOp()) {
                        sender.sendMessage(Utilities.beautify(config.getString("local.no-permission")));
                        return true;
                    }
                    String roomName = ChatUsers.getPlayersRoom(player.getUniqueId());
                    // The message is built from the arguments starting at index 0, because
                    // /wcglobal has no subcommand word in front of the text.
                    String message = Utilities.messageFromArgs(args, 0);
                    // A null display name falls back to the account name, so the {PLAYER}
                    // replacement below never receives null.
                    String userName = (player.getDisplayName() == null) ? player.getName() : player.getDisplayName();
                    // When strip-displayname-format is true, colour codes are removed from the
                    // name, so it takes the colours of global-chat-format instead of its own.
                    if (config.getBoolean("strip-displayname-format")) {
                        userName = ChatColor.stripColor(userName);
                    }
                    // Recipients are chosen for each online player. Players in a room receive the
                    // message only while their global chat toggle is on, players in no room always
                    // receive it, and the sender gets a copy under the same rules.
                    for (Player recipient : Bukkit.getOnlinePlayers()) {
                        if (ChatUsers.playerInRoom(recipient.getUniqueId()) && ChatUsers.playerGlobalChatEnabled(recipient.getUniqueId())) {
                            // {MSG} is substituted last, so placeholder text typed into the
                            // message, such as "{ROOM}", stays as written. For example, room
                            // "lobby", name "Bob", text "hi" and format "[{ROOM}] {PLAYER}: {MSG}"
                            // give "[lobby] Bob: hi".
                            recipient.sendMessage(Utilities.beautify(config.getString("global-chat-format")
                                    .replace("{ROOM}", roomName)
                                    .replace("{PLAYER}", userName)
                                    .replace("{MSG}", message)
                            ));
                        } else if (!ChatUsers.playerInRoom(recipient.getUniqueId())) {
                            // Uses the same format string as the branch above; the two branches
                            // differ only in which condition admitted the recipient.
                            recipient.sendMessage(Utilities.beautify(config.getString("global-chat-format")
                                    .replace("{ROOM}", roomName)
                                    .replace("{PLAYER}", userName)
                                    .replace("{MSG}", message)
                            ));
                        }
                    }
                } else {
                    sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                    return false;
                }
                break;
            }

            case "wcinvite": {
                // args[0] names the player to invite, while the room always comes from the
                // inviter, so a player in no room cannot invite anyone.
                if (args.length > 0 && args[0] != null) {
                    if (ChatUsers.playerInRoom(player.getUniqueId())) {
                        Player target = Bukkit.getServer().getPlayer(args[0]);
                        String roomName = ChatUsers.getPlayersRoom(player.getUniqueId());
                        if (target != null) {
                            if (target.isOnline()) {
                                // Arguments are passed as room name, invitee UUID, then inviter
                                // UUID; any further rules about who may invite are applied inside
                                // ChatUsers.invitePlayer.
                                HashMap<Boolean, String> response = ChatUsers.invitePlayer(roomName, target.getUniqueId(), player.getUniqueId());
                                if (response.get(true) != null) {
                                    sender.sendMessage(Utilities.beautify(response.get(true)));
                                } else {
                                    sender.sendMessage(Utilities.beautify(response.get(false)));
                                }
                            } else {
                                sender.sendMessage(Utilities.beautify(config.getString("local.user-not-online")));
                            }
                        } else {
                            // Unlike buzz, a null lookup here is reported as user-does-not-exist
                            // rather than user-not-online.
                            sender.sendMessage(Utilities.beautify(config.getString("local.user-does-not-exist")));
                        }
                    } else {
                        sender.sendMessage(Utilities.beautify(config.getString("local.not-in-room")));
                    }
                } else {
                    sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                    return false;
                }
                break;
            }

            case "wclist": {
                // Operator status, wechat.admin or wechat.list each allow the room listing.
                if (player.isOp() || player.hasPermission("wechat.admin") || player.hasPermission("wechat.list")) {
                    sender.sendMessage(Utilities.beautify(ChatRooms.listRooms(player.getUniqueId())));
                } else {
                    sender.sendMessage(Utilities.beautify(config.getString("local.no-permission")));
                }
                break;
            }

            case "wcjoin": {
                // Holds whichever reply arrived last: the leave reply when the player switches
                // rooms, then the join reply.
                HashMap<Boolean, String> response;
                if (args.length > 0 && args[0] != null) {
                    // The room map is fetched before the join and reused for the welcome text, so
                    // the message shown is the one stored at that moment; a null map means no room
                    // by that name.
                    HashMap<String, Object> room = ChatRooms.getRoom(args[0]);
                    if (room != null) {
                        // The player leaves their current room only when already in one and
                        // canJoin approves the target room with the typed password, or null when
                        // none was typed. A refused join therefore leaves the player where they
                        // were, and short-circuiting means canJoin is not called for a player in
                        // no room.
                        if (ChatUsers.playerInRoom(player.getUniqueId()) && ChatRooms.canJoin(player.getUniqueId(), args[0], (args.length > 1) ? args[1] : null, false)) {
                            // The leave reply is sent before the join reply, so a player who
                            // switches rooms sees two messages; both flags are false, the same
                            // values /wcleave uses.
                            response = ChatRooms.removePlayer(player.getUniqueId(), false, false);
                            if (response.get(true) != null) {
                                sender.sendMessage(Utilities.beautify(response.get(true)));
                            } else {
                                sender.sendMessage(Utilities.beautify(response.get(false)));
                            }
                        }
                        // args[1], when present, is the room password; any words after it are
                        // ignored.
                        if (args.length > 1 && args[1] != null) {
                            // addPlayer is called even when canJoin refused above, so in that case
                            // the player sees addPlayer's own reply.
                            response = ChatRooms.addPlayer(player.getUniqueId(), args[0], args[1], false);
                        } else {
                            response = ChatRooms.addPlayer(player.getUniqueId(), args[0], null, false);
                        }
                        if (response.get(true) != null) {
                            sender.sendMessage(Utilities.beautify(response.get(true)));
                            // The cast assumes the room's "msg" entry is a String.
                            sender.sendMessage(Utilities.beautify((String) room.get("msg")));
                            // The count is taken after the join and for the room named in args[0].
                            sender.sendMessage(Utilities.beautify(config.getString("local.users-in-room")
                                    .replace("{COUNT}", ChatUsers.playersInRoom(args[0]) + "")));
                        } else {
                            sender.sendMessage(Utilities.beautify(response.get(false)));
                        }
                    } else {
                        // The typed room name is placed into the room-does-not-exist template
                        // through {ROOM}.
                        sender.sendMessage(Utilities.beautify(config.getString("local.room-does-not-exist")
                                .replace("{ROOM}", args[0])));
                    }
                } else {
                    sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                    return false;
                }
                break;
            }

            case "wcleave": {
                // Checking membership first lets the not-in-room reply come from config rather
                // than from removePlayer.
                if (ChatUsers.playerInRoom(player.getUniqueId())) {
                    // Both flags are false for a voluntary leave, while kick passes true for the
                    // first flag.
                    HashMap<Boolean, String> response = ChatRooms.removePlayer(player.getUniqueId(), false, false);
                    if (response.get(true) != null) {
                        sender.sendMessage(Utilities.beautify(response.get(true)));
                    } else {
                        sender.sendMessage(Utilities.beautify(response.get(false)));
                    }
                } else {
                    sender.sendMessage(Utilities.beautify(config.getString("local.not-in-room")));
                }
                break;
            }

            case "wcmsg": {
                // args[0] is the room name and the text starts at args[1]; the sender does not
                // need to be a member of that room.
                if (args.length > 0 && args[0] != null) {
                    // Sending to a room from outside requires wechat.directmsg, wechat.admin or
                    // operator status.
                    if (player.hasPermission("wechat.directmsg") || player.isOp() || player.hasPermission("wechat.admin")) {
                        if (ChatRooms.roomExists(args[0])) {
                            // A room name with no text after it gets message-null and returns
                            // true, so no usage text follows.
                            if (args.length < 2) {
                                sender.sendMessage(Utilities.beautify(config.getString("local.message-null")));
                                return true;
                            } else {
                                String message = Utilities.messageFromArgs(args, 1);
                                // Censoring applies only when chat-censor is true and the sender
                                // is neither an operator nor a wechat.admin holder; the room
                                // receives the censored text.
                                if (config.getBoolean("chat-censor") && !player.isOp() && !player.hasPermission("wechat.admin")) {
                                    message = Utilities.censorString(message);
                                }
                                // Delivery to the room's members is handled by
                                // ChatRooms.sendMessage; the confirmation below is sent without
                                // checking any result from that call.
                                ChatRooms.sendMessage(args[0], player.getUniqueId(), message);
                                player.sendMessage(Utilities.beautify(config.getString("local.direct-msg-sent")
                                        .replace("{ROOM}", args[0])));
                            }
                        } else {
                            sender.sendMessage(Utilities.beautify(config.getString("local.room-does-not-exist")
                                    .replace("{ROOM}", args[0])));
                            return true;
                        }
                    } else {
                        sender.sendMessage(Utilities.beautify(config.getString("local.no-permission")));
                        return true;
                    }
                } else {
                    sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                    return false;
                }
                break;
            }

            case "wcusers": {
                // Operators and wechat.admin holders get the full listing (null room, true flag);
                // wechat.users holders see only their own room and must be in one.
                if (player.isOp() || player.hasPermission("wechat.admin")) {
                    sender.sendMessage(Utilities.beautify(ChatUsers.listUsers(null, true)));
                } else if (player.hasPermission("wechat.users")) {
                    if (ChatUsers.playerInRoom(player.getUniqueId())) {
                        String roomName = ChatUsers.getPlayersRoom(player.getUniqueId());
                        sender.sendMessage(Utilities.beautify(ChatUsers.listUsers(roomName, false)));
                    } else {
                        sender.sendMessage(Utilities.beautify(config.getString("local.not-in-room")));
                    }
                } else {
                    sender.sendMessage(Utilities.beautify(config.getString("local.no-permission")));
                }
                break;
            }

            // The reply is fixed text rather than config, built from the plugin name and version
            // held by WeChat, with "&" colour codes passed to beautify.
            case "wcversion": {
                sender.sendMessage(Utilities.beautify("&6" + WeChat.getPluginName()+"&r version &9" + WeChat.getPluginVersion()));
                break;
            }

            case "wc": {
                // The subcommand word is lowercased, so "/wc Accept" matches "accept"; an unknown
                // word matches no case and the command returns true with no reply. Arguments for
                // each subcommand start at index 1.
                if (args.length > 0 && args[0] != null) {
                    switch (args[0].toLowerCase()) {
                        // Same as /wcaccept, except that no member count is sent after the welcome
                        // text.
                        case "accept": {
                            HashMap<Boolean, String> response = ChatUsers.acceptInvite(player.getUniqueId());
                            if (response.get(true) != null) {
                                sender.sendMessage(Utilities.beautify(response.get(true)));
                                String roomName = ChatUsers.getPlayersRoom(player.getUniqueId());
                                sender.sendMessage(Utilities.beautify((String) ChatRooms.getRoomEntry(roomName, "msg")));
                            } else {
                                sender.sendMessage(Utilities.beautify(response.get(false)));
                            }
                            break;
                        }

                        case "deny": {
                            // Same as /wcdeny.
                            HashMap<Boolean, String> response = ChatUsers.denyInvite(player.getUniqueId());
                            if (response.get(true) != null) {
                                sender.sendMessage(Utilities.beautify(response.get(true)));
                            } else {
                                sender.sendMessage(Utilities.beautify(response.get(false)));
                            }
                            break;
                        }

                        case "invite": {
                            // Same steps as /wcinvite, with the target name moved to args[1].
                            HashMap<Boolean, String> response;
                            if (args.length > 1 && args[1] != null) {
                                if (ChatUsers.playerInRoom(player.getUniqueId())) {
                                    Player target = Bukkit.getServer().getPlayer(args[1]);
                                    String roomName = ChatUsers.getPlayersRoom(player.getUniqueId());
                                    if (target != null) {
                                        if (target.isOnline()) {
                                            response = ChatUsers.invitePlayer(roomName, target.getUniqueId(), player.getUniqueId());
                                            if (response.get(true) != null) {
                                                sender.sendMessage(Utilities.beautify(response.get(true)));
                                            } else {
                                                sender.sendMessage(Utilities.beautify(response.get(false)));
                                            }
                                        } else {
                                            sender.sendMessage(Utilities.beautify(config.getString("local.user-not-online")));
                                        }
                                    } else {
                                        sender.sendMessage(Utilities.beautify(config.getString("local.user-does-not-exist")));
                                    }
                                } else {
                                    sender.sendMessage(Utilities.beautify(config.getString("local.not-in-room")));
                                }
                            } else {
                                sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                                return false;
                            }
                            break;
                        }

                        case "buzz": {
                            HashMap<Boolean, String> response;
                            // Same steps as /wcbuzz, with the target name in args[1]; an unknown
                            // or offline target both get user-not-online.
                            if (args.length > 1 && args[1] != null) {
                                Player target = Bukkit.getServer().getPlayer(args[1]);
                                if (target != null) {
                                    if (target.isOnline()) {
                                        response = ChatUsers.buzzPlayer(player.getUniqueId(), target.getUniqueId());
                                        if (response.get(true) != null) {
                                            sender.sendMessage(Utilities.beautify(response.get(true)));
                                        } else {
                                            sender.sendMessage(Utilities.beautify(response.get(false)));
                                        }
                                    } else {
                                        sender.sendMessage(Utilities.beautify(config.getString("local.user-not-online")));
                                    }
                                } else {
                                    sender.sendMessage(Utilities.beautify(config.getString("local.user-not-online")));
                                }
                            } else {
                                sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                                return false;
                            }
                            break;
                        }

                        case "remove": {
                            HashMap<Boolean, String> response;
                            // args[1] is the room to delete and args[2] an optional password;
                            // ownership, password and permission rules, if any, are applied inside
                            // ChatRooms.removeRoom, whose reply is shown as is.
                            if (args.length > 1 && args[1] != null) {
                                String passwd = null;
                                if (args.length > 2 && args[2] != null) {
                                    passwd = args[2];
                                }
                                response = ChatRooms.removeRoom(args[1], player.getUniqueId(), passwd);
                                if (response.get(true) != null) {
                                    sender.sendMessage(Utilities.beautify(response.get(true)));
                                } else {
                                    sender.sendMessage(Utilities.beautify(response.get(false)));
                                }
                            } else {
                                sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                                return false;
                            }
                            break;
                        }

                        case "create": {
                            // args[1] is the new room's name and args[2] an optional password,
                            // which is also used for the creator's own join.
                            if (args.length > 1 && args[1] != null) {
                                // wechat.create, wechat.admin or operator status allows creating
                                // rooms.
                                if (player.hasPermission("wechat.create") || player.hasPermission("wechat.admin") || player.isOp()) {
                                    String passwd = null;
                                    if (args.length > 2 && args[2] != null) {
                                        passwd = args[2];
                                    }
                                    // When creation succeeds, the creator is joined straight away
                                    // with the same password, so they pass any password check with
                                    // the value just set. If creation fails, no join is attempted.
                                    HashMap<Boolean, String> response = ChatRooms.addRoom(args[1], player.getUniqueId(), passwd);
                                    if (response.get(true) != null) {
                                        player.sendMessage(Utilities.beautify(response.get(true)));
                                        HashMap<Boolean, String> joinResponse = ChatRooms.addPlayer(player.getUniqueId(), args[1], passwd, false);
                                        if (joinResponse.get(true) != null) {
                                            player.sendMessage(Utilities.beautify(joinResponse.get(true)));
                                            // Reads the welcome text straight from the chatRooms
                                            // map under the typed name, which assumes addRoom
                                            // stored the room under exactly args[1].
                                            player.sendMessage(Utilities.beautify((String) ChatRooms.chatRooms.get(args[1]).get("msg")));
                                        } else {
                                            player.sendMessage(Utilities.beautify(joinResponse.get(false)));
                                        }
                                    } else {
                                        player.sendMessage(Utilities.beautify(response.get(false)));
                                    }
                                } else {
                                    sender.sendMessage(Utilities.beautify(config.getString("local.no-permission")));
                                    return true;
                                }
                            } else {
                                sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                                return false;
                            }
                            break;
                        }

                        case "passwd": {
                            // args[1] is always the new password; a protected room also needs the
                            // current password in args[2], while an open room does not.
                            if (args.length > 1 && args[1] != null) {
                                if (ChatUsers.playerInRoom(player.getUniqueId())) {
                                    String roomName = ChatUsers.getPlayersRoom(player.getUniqueId());
                                    // The room map is read before any change, so its "passwd"
                                    // value below is the old password.
                                    HashMap<String, Object> room = ChatRooms.getRoom(roomName);
                                    // Room owners, wechat.admin holders and operators may change
                                    // the password; mods alone may not.
                                    if (ChatUsers.isOwner(roomName, player.getUniqueId()) || player.hasPermission("wechat.admin") || player.isOp()) {
                                        // A room with no stored password can be given one without
                                        // proof. For example, "/wc passwd secret" sets "secret" on
                                        // an open room, while a room protected by "old" needs "/wc
                                        // passwd secret old".
                                        if (room.get("passwd") != null) {
                                            // args[1] is the new password, args[2] the current one
                                            if (args.length > 2 && args[2] != null) {
                                                // The current password must match exactly, including
                                                // case.
                                                if (room.get("passwd").equals(args[2])) {
                                                    // The value is read back after the update to confirm
                                                    // it was stored; a mismatch reports
                                                    // passwd-change-error instead of passwd-changed.
                                                    ChatRooms.updateRoom(roomName, "passwd", args[1]);
                                                    String newPass = (String) ChatRooms.getRoomEntry(roomName, "passwd");
                                                    if (newPass.equals(args[1])) {
                                                        sender.sendMessage(Utilities.beautify(config.getString("local.passwd-changed")));
                                                    } else {
                                                        sender.sendMessage(Utilities.beautify(config.getString("local.passwd-change-error")));
                                                    }
                                                } else {
                                                    sender.sendMessage(Utilities.beautify(config.getString("local.passwd-wrong-current")));
                                                }
                                            } else {
                                                // A protected room with no current password given
                                                // gets not-enough-args plus the usage.
                                                sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                                                return false;
                                            }
                                        } else {
                                            // The same update and read-back as above, without any
                                            // current-password check.
                                            ChatRooms.updateRoom(roomName, "passwd", args[1]);
                                            String newPass = (String) ChatRooms.getRoomEntry(roomName, "passwd");
                                            if (newPass.equals(args[1])) {
                                                sender.sendMessage(Utilities.beautify(config.getString("local.passwd-changed")));
                                            } else {
                                                sender.sendMessage(Utilities.beautify(config.getString("local.passwd-change-error")));
                                            }
                                        }
                                    } else {
                                        // Shown to players who are neither owner, admin nor
                                        // operator, naming their current room.
                                        sender.sendMessage(Utilities.beautify(config.getString("local.not-owner")
                                                .replace("{ROOM}", roomName)));
                                    }
                                } else {
                                    sender.sendMessage(Utilities.beautify(config.getString("local.not-in-room")));
                                }
                            } else {
                                sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                                return false;
                            }
                            break;
                        }

                        case "format": {
                            // args[1] must be a single colour or style code.
                            if (args.length > 1 && args[1] != null) {
                                if (ChatUsers.playerInRoom(player.getUniqueId())) {
                                    String roomName = ChatUsers.getPlayersRoom(player.getUniqueId());
                                    // Only room owners may change the format; unlike passwd, there
                                    // is no wechat.admin or operator bypass.
                                    if (ChatUsers.isOwner(roomName, player.getUniqueId())) {
                                        // matches() requires the whole argument to fit, so it must
                                        // be exactly "&" followed by one lowercase code character:
                                        // "&a" and "&l" pass, while "&A", "a" and "&a&l" are
                                        // rejected with format-invalid.
                                        Pattern pattern = Pattern.compile("&[0-9abcdefklmnor]");
                                        Matcher matcher = pattern.matcher(args[1]);
                                        if (matcher.matches()) {
                                            // The format is written directly into the room's entry
                                            // in ChatRooms.chatRooms and then read back to confirm
                                            // the stored value before replying.
                                            ChatRooms.chatRooms.get(roomName).put("format", args[1]);
                                            if (ChatRooms.chatRooms.get(roomName).get("format").equals(args[1])) {
                                                sender.sendMessage(Utilities.beautify(config.getString("local.format-changed")
                                                        .replace("{FORMAT}", args[1])));
                                            } else {
                                                sender.sendMessage(Utilities.beautify(config.getString("local.format-change-failed")));
                                            }
                                        } else {
                                            sender.sendMessage(Utilities.beautify(config.getString("local.format-invalid")));
                                        }
                                    } else {
                                        sender.sendMessage(Utilities.beautify(config.getString("local.not-owner")
                                                .replace("{ROOM}", roomName)));
                                    }
                                } else {
                                    sender.sendMessage(Utilities.beautify(config.getString("local.not-in-room")));
                                }
                            } else {
                                sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                                return false;
                            }
                            break;
                        }

                        case "kick": {
                            HashMap<Boolean, String> response;
                            if (args.length > 1 && args[1] != null) {
                                // The target must be found among online players, because the room
                                // to kick from is read from the target.
                                Player target = Bukkit.getServer().getPlayer(args[1]);
                                if (target != null) {
                                    // The room is the target's own, so permission is judged
                                    // against whichever room the target is in, not the kicker's
                                    // room.
                                    String roomName = ChatUsers.getPlayersRoom(target.getUniqueId());
                                    // Kicking yourself is refused before the room and permission
                                    // checks.
                                    if (target.getUniqueId().equals(player.getUniqueId())) {
                                        sender.sendMessage(Utilities.beautify(config.getString("local.kick-self")
                                                .replace("{ROOM}", roomName)));
                                    } else if (roomName == null) {
                                        // Reached when the target is online but in no room.
                                        sender.sendMessage(Utilities.beautify(config.getString("local.user-not-in-room")));
                                    } else if (player.isOp() || player.hasPermission("wechat.admin") || ChatUsers.isOwner(roomName, player.getUniqueId()) || ChatUsers.isMod(roomName, player.getUniqueId())) {
                                        // The first flag is true here, where a voluntary leave
                                        // passes false.
                                        response = ChatRooms.removePlayer(target.getUniqueId(), true, false);
                                        if (response.get(true) != null) {
                                            sender.sendMessage(Utilities.beautify(response.get(true)));
                                            // The target is told only after a successful removal;
                                            // on failure, only the kicker sees removePlayer's
                                            // reply.
                                            target.sendMessage(Utilities.beautify(config.getString("local.kicked-from-room-self")
                                                    .replace("{ROOM}", roomName)));
                                        } else {
                                            sender.sendMessage(Utilities.beautify(response.get(false)));
                                        }
                                    } else {
                                        sender.sendMessage(Utilities.beautify(config.getString("local.no-permission")));
                                    }
                                } else {
                                    sender.sendMessage(Utilities.beautify(config.getString("local.user-does-not-exist")));
                                }
                            } else {
                                sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                                return false;
                            }
                            break;
                        }

                        case "ban": {
                            HashMap<Boolean, String> response;
                            if (args.length > 1 && args[1] != null) {
                                // The target must be online to be found by this lookup.
                                Player target = Bukkit.getServer().getPlayer(args[1]);
                                if (target != null) {
                                    // a player in no room is banned from the banner's room
                                    String roomName = ChatUsers.playerInRoom(target.getUniqueId()) ? ChatUsers.getPlayersRoom(target.getUniqueId()) : ChatUsers.getPlayersRoom(player.getUniqueId());
                                    // Banning yourself is refused first, even when no room could
                                    // be found.
                                    if (target.getUniqueId().equals(player.getUniqueId())) {
                                        sender.sendMessage(Utilities.beautify(config.getString("local.ban-self")));
                                    } else if (roomName == null) {
                                        sender.sendMessage(Utilities.beautify(config.getString("local.not-in-room")));
                                    } else {
                                        // The cast assumes "bans" holds a List of UUIDs. The list
                                        // is only read here, for the duplicate check, and no UUID
                                        // is added to it in this method, so recording the ban is
                                        // left to the removePlayer call below.
                                        List<UUID> bans = (List<UUID>) ChatRooms.getRoomEntry(roomName, "bans");
                                        // An existing ban is reported before any permission check,
                                        // using the target's display name.
                                        if (bans.contains(target.getUniqueId())) {
                                            String userName = target.getDisplayName();
                                            if (config.getBoolean("strip-displayname-format")) {
                                                userName = ChatColor.stripColor(userName);
                                            }
                                            sender.sendMessage(Utilities.beautify(config.getString("local.ban-exists")
                                                    .replace("{PLAYER}", userName)));
                                            return true;
                                        }
                                        // Operators, wechat.admin holders and the room's owners or
                                        // mods pass this first check.
                                        if (player.isOp() || player.hasPermission("wechat.admin") || ChatUsers.isOwner(roomName, player.getUniqueId()) || ChatUsers.isMod(roomName, player.getUniqueId())) {
                                            // A mod can be banned only by a room owner, so an
                                            // operator or admin who is not an owner is also
                                            // refused. For example, mod M1 banning mod M2 gets
                                            // no-permission, while owner O banning M2 carries on.
                                            if (ChatUsers.isMod(roomName, target.getUniqueId()) && !ChatUsers.isOwner(roomName, player.getUniqueId())) {
                                                sender.sendMessage(Utilities.beautify(config.getString("local.no-permission")));
                                                return true;
                                            }
                                            // No one can ban an owner through this command,
                                            // including other owners and operators.
                                            if (ChatUsers.isOwner(roomName, target.getUniqueId())) {
                                                sender.sendMessage(Utilities.beautify(config.getString("local.no-permission")));
                                                return true;
                                            } else {
                                                // This overload names the room explicitly, which
                                                // matters when the target is in no room and roomName
                                                // came from the banner; the last flag is true, where
                                                // kick passes false.
                                                response = ChatRooms.removePlayer(target.getUniqueId(), roomName, false, true);
                                                if (response.get(true) != null) {
                                                    sender.sendMessage(Utilities.beautify(response.get(true)));
                                                    // The target is told they are banned only after
                                                    // removePlayer reports success.
                                                    target.sendMessage(Utilities.beautify(config.getString("local.banned-from-room-self")
                                                            .replace("{ROOM}", roomName)));
                                                } else {
                                                    // A failed removal returns at once; a success falls
                                                    // through to the break, and both end with true.
                                                    sender.sendMessage(Utilities.beautify(response.get(false)));
                                                    return true;
                                                }
                                            }
                                        } else {
                                            sender.sendMessage(Utilities.beautify(config.getString("local.no-permission")));
                                            return true;
                                        }
                                    }
                                } else {
                                    sender.sendMessage(Utilities.beautify(config.getString("local.user-does-not-exist")));
                                    return true;
                                }
                            } else {
                                sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                                return false;
                            }
                            break;
                        }

                        case "unban": {
                            if (args.length > 1 && args[1] != null) {
                                // The target must be online, because the lookup only finds
                                // connected players.
                                Player target = Bukkit.getServer().getPlayer(args[1]);
                                if (target != null) {
                                    // Unlike ban, the room is always the unbanner's own, so the
                                    // caller must be in a room.
                                    if (!ChatUsers.playerInRoom(player.getUniqueId())) {
                                        sender.sendMessage(Utilities.beautify(config.getString("local.not-in-room")));
                                        return true;
                                    }
                                    // Operators, wechat.admin holders, and owners or mods of the
                                    // caller's room may unban; the room is looked up again for
                                    // each role check and once more below.
                                    if (player.isOp() || player.hasPermission("wechat.admin") || ChatUsers.isOwner(ChatUsers.getPlayersRoom(player.getUniqueId()), player.getUniqueId()) || ChatUsers.isMod(ChatUsers.getPlayersRoom(player.getUniqueId()), player.getUniqueId())) {
                                        String roomName = ChatUsers.getPlayersRoom(player.getUniqueId());
                                        // The list is changed in place and then saved with
                                        // updateRoom, so the result does not depend on whether
                                        // getRoomEntry returns the stored list or a copy.
                                        List<UUID> bans = (List<UUID>) ChatRooms.getRoomEntry(roomName, "bans");
                                        if (bans.contains(target.getUniqueId())) {
                                            String userName = target.getDisplayName();
                                            if (config.getBoolean("strip-displayname-format")) {
                                                userName = ChatColor.stripColor(userName);
                                            }
                                            // Because the argument is a UUID, this calls
                                            // List.remove(Object), which removes by value, not by
                                            // index.
                                            bans.remove(target.getUniqueId());
                                            ChatRooms.updateRoom(roomName, "bans", bans);
                                            sender.sendMessage(Utilities.beautify(config.getString("local.ban-removed")
                                                    .replace("{PLAYER}", userName)
                                                    .replace("{ROOM}", roomName)));
                                            // Every path through unban ends in a return, so
                                            // control never reaches the next case.
                                            return true;
                                        } else {
                                            String userName = target.getDisplayName();
                                            if (config.getBoolean("strip-displayname-format")) {
                                                userName = ChatColor.stripColor(userName);
                                            }
                                            sender.sendMessage(Utilities.beautify(config.getString("local.ban-doesnt-exist")
                                                    .replace("{PLAYER}", userName)));
                                            return true;
                                        }
                                    } else {
                                        sender.sendMessage(Utilities.beautify(config.getString("local.no-permission")));
                                        return true;
                                    }
                                } else {
                                    sender.sendMessage(Utilities.beautify(config.getString("local.user-does-not-exist")));
                                    return true;
                                }
                            } else {
                                sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                                return false;
                            }
                        }

                        case "welcomemsg": {
                            if (args.length > 1 && args[1] != null) {
                                if (ChatUsers.playerInRoom(player.getUniqueId())) {
                                    String roomName = ChatUsers.getPlayersRoom(player.getUniqueId());
                                    // Only owners may set the welcome text; there is no operator
                                    // or admin bypass.
                                    if (ChatUsers.isOwner(roomName, player.getUniqueId())) {
                                        // Everything from args[1] onward becomes the text that
                                        // /wcjoin, /wcaccept and create send to players on
                                        // joining.
                                        String message = Utilities.messageFromArgs(args, 1);
                                        // Uses the same censor rule as direct messages; the stored
                                        // text is the censored version, and it is echoed back to
                                        // the owner.
                                        if (config.getBoolean("chat-censor") && !player.isOp() && !player.hasPermission("wechat.admin")) {
                                            message = Utilities.censorString(message);
                                        }
                                        ChatRooms.updateRoom(roomName, "msg", message);
                                        sender.sendMessage(Utilities.beautify(config.getString("local.room-msg-changed")
                                                .replace("{MSG}", message)));
                                    } else {
                                        sender.sendMessage(Utilities.beautify(config.getString("local.not-owner")
                                                .replace("{ROOM}", roomName)));
                                    }
                                } else {
                                    sender.sendMessage(Utilities.beautify(config.getString("local.not-in-room")));
                                }
                            } else {
                                sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                                return false;
                            }
                            break;
                        }

                        case "list": {
                            // Same permission rule as /wclist.
                            if (player.isOp() || player.hasPermission("wechat.admin") || player.hasPermission("wechat.list")) {
                                sender.sendMessage(Utilities.beautify(ChatRooms.listRooms(player.getUniqueId())));
                            } else {
                                sender.sendMessage(Utilities.beautify(config.getString("local.no-permission")));
                            }
                            break;
                        }

                        case "global": {
                            // Same steps as /wcglobal, with the message starting at args[1]
                            // instead of args[0].
                            if (args.length > 1) {
                                if (args[1] == null) {
                                    sender.sendMessage(Utilities.beautify(config.getString("local.message-null")));
                                    return true;
                                }
                                if (!ChatUsers.playerInRoom(player.getUniqueId())) {
                                    sender.sendMessage(Utilities.beautify(config.getString("local.not-in-room")));
                                    return true;
                                }
                                if (!player.hasPermission("wechat.global") && !player.hasPermission("wechat.admin") && !player.isOp()) {
                                    sender.sendMessage(Utilities.beautify(config.getString("local.no-permission")));
                                    return true;
                                }
                                String roomName = ChatUsers.getPlayersRoom(player.getUniqueId());
                                String message = Utilities.messageFromArgs(args, 1);
                                String userName = (player.getDisplayName() == null) ? player.getName() : player.getDisplayName();
                                if (config.getBoolean("strip-displayname-format")) {
                                    userName = ChatColor.stripColor(userName);
                                }
                                for (Player recipient : Bukkit.getOnlinePlayers()) {
                                    if (ChatUsers.playerInRoom(recipient.getUniqueId()) && ChatUsers.playerGlobalChatEnabled(recipient.getUniqueId())) {
                                        recipient.sendMessage(Utilities.beautify(config.getString("global-chat-format")
                                                .replace("{ROOM}", roomName)
                                                .replace("{PLAYER}", userName)
                                                .replace("{MSG}", message)
                                        ));
                                    } else if (!ChatUsers.playerInRoom(recipient.getUniqueId())) {
                                        recipient.sendMessage(Utilities.beautify(config.getString("global-chat-format")
                                                .replace("{ROOM}", roomName)
                                                .replace("{PLAYER}", userName)
                                                .replace("{MSG}", message)
                                        ));
                                    }
                                }
                            } else {
                                sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                                return false;
                            }
                            break;
                        }

                        case "mod": {
                            if (args.length > 1 && args[1] != null) {
                                // The mod action word is matched with case, unlike the subcommand
                                // word; "Add" or any other word matches neither case, so nothing
                                // is sent and the command returns true.
                                switch (args[1]) {
                                    case "add": {
                                        // args[2] names the player to promote; every path in both
                                        // mod branches ends in a return, so neither reaches the
                                        // next case.
                                        if (args.length > 2 && args[2] != null) {
                                            if (!ChatUsers.playerInRoom(player.getUniqueId())) {
                                                sender.sendMessage(Utilities.beautify(config.getString("local.not-in-room")));
                                                return true;
                                            }
                                            String roomName = ChatUsers.getPlayersRoom(player.getUniqueId());
                                            // Only owners may add or remove mods; admins and
                                            // operators who are not owners are refused.
                                            if (!ChatUsers.isOwner(roomName, player.getUniqueId())) {
                                                sender.sendMessage(Utilities.beautify(config.getString("local.not-owner")
                                                        .replace("{ROOM}", roomName)));
                                                return true;
                                            }
                                            // The target must be online but does not have to be in
                                            // the room to become a mod.
                                            Player target = Bukkit.getServer().getPlayer(args[2]);
                                            if (target != null) {
                                                // The cast assumes "mods" holds a List of UUIDs; it
                                                // is checked for the target, changed in place and
                                                // saved with updateRoom.
                                                List<UUID> mods = (List<UUID>) ChatRooms.getRoomEntry(roomName, "mods");
                                                String userName = target.getDisplayName();
                                                if (config.getBoolean("strip-displayname-format")) {
                                                    userName = ChatColor.stripColor(userName);
                                                }
                                                // A repeat add is refused, so this path never puts
                                                // the same UUID into the list twice.
                                                if (mods.contains(target.getUniqueId())) {
                                                    sender.sendMessage(Utilities.beautify(config.getString("local.user-mod-already")
                                                            .replace("{PLAYER}", userName)
                                                            .replace("{ROOM}", roomName)));
                                                    return true;
                                                }
                                                mods.add(target.getUniqueId());
                                                ChatRooms.updateRoom(roomName, "mods", mods);
                                                sender.sendMessage(Utilities.beautify(config.getString("local.user-mod-added")
                                                        .replace("{PLAYER}", userName)
                                                        .replace("{ROOM}", roomName)));
                                                return true;
                                            } else {
                                                sender.sendMessage(Utilities.beautify(config.getString("local.user-does-not-exist")));
                                                return true;
                                            }
                                        } else {
                                            sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                                            return false;
                                        }
                                    }

                                    case "remove": {
                                        if (args.length > 2 && args[2] != null) {
                                            if (!ChatUsers.playerInRoom(player.getUniqueId())) {
                                                sender.sendMessage(Utilities.beautify(config.getString("local.not-in-room")));
                                                return true;
                                            }
                                            String roomName = ChatUsers.getPlayersRoom(player.getUniqueId());
                                            if (!ChatUsers.isOwner(roomName, player.getUniqueId())) {
                                                sender.sendMessage(Utilities.beautify(config.getString("local.not-owner")
                                                        .replace("{ROOM}", roomName)));
                                                return true;
                                            }
                                            Player target = Bukkit.getServer().getPlayer(args[2]);
                                            if (target != null) {
                                                List<UUID> mods = (List<UUID>) ChatRooms.getRoomEntry(roomName, "mods");
                                                String userName = target.getDisplayName();
                                                if (config.getBoolean("strip-displayname-format")) {
                                                    userName = ChatColor.stripColor(userName);
                                                }
                                                // Removing a player who is not a mod is reported
                                                // instead of being ignored.
                                                if (!mods.contains(target.getUniqueId())) {
                                                    sender.sendMessage(Utilities.beautify(config.getString("local.user-mod-does-not-exist")
                                                            .replace("{PLAYER}", userName)
                                                            .replace("{ROOM}", roomName)));
                                                    return true;
                                                }
                                                // Because the argument is a UUID, this is
                                                // List.remove(Object), which removes by value.
                                                mods.remove(target.getUniqueId());
                                                ChatRooms.updateRoom(roomName, "mods", mods);
                                                sender.sendMessage(Utilities.beautify(config.getString("local.user-mod-removed")
                                                        .replace("{PLAYER}", userName)
                                                        .replace("{ROOM}", roomName)));
                                                return true;
                                            } else {
                                                sender.sendMessage(Utilities.beautify(config.getString("local.user-does-not-exist")));
                                                return true;
                                            }
                                        } else {
                                            sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                                            return false;
                                        }
                                    }
                                }
                            } else {
                                sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                                return false;
                            }
                            break;
                        }

                        case "addowner": {
                            // args[1] names the new owner; only a current owner of the caller's
                            // room may add one, and this method never removes owners.
                            if (args.length > 1 && args[1] != null) {
                                if (!ChatUsers.playerInRoom(player.getUniqueId())) {
                                    sender.sendMessage(Utilities.beautify(config.getString("local.not-in-room")));
                                    return true;
                                }
                                String roomName = ChatUsers.getPlayersRoom(player.getUniqueId());
                                if (!ChatUsers.isOwner(roomName, player.getUniqueId())) {
                                    sender.sendMessage(Utilities.beautify(config.getString("local.not-owner")
                                            .replace("{ROOM}", roomName)));
                                    return true;
                                }
                                Player target = Bukkit.getServer().getPlayer(args[1]);
                                if (target != null) {
                                    String userName = target.getDisplayName();
                                    if (config.getBoolean("strip-displayname-format")) {
                                        userName = ChatColor.stripColor(userName);
                                    }
                                    // Uses the same read, duplicate check, in-place change and
                                    // write-back as mod add, on the "owners" list.
                                    List<UUID> owners = (List<UUID>) ChatRooms.getRoomEntry(roomName, "owners");
                                    if (owners.contains(target.getUniqueId())) {
                                        sender.sendMessage(Utilities.beautify(config.getString("local.user-owner-already")
                                                .replace("{PLAYER}", userName)
                                                .replace("{ROOM}", roomName)));
                                        return true;
                                    }
                                    owners.add(target.getUniqueId());
                                    ChatRooms.updateRoom(roomName, "owners", owners);
                                    sender.sendMessage(Utilities.beautify(config.getString("local.user-owner-added")
                                            .replace("{PLAYER}", userName)
                                            .replace("{ROOM}", roomName)));
                                    return true;
                                } else {
                                    sender.sendMessage(Utilities.beautify(config.getString("local.user-does-not-exist")));
                                    return true;
                                }
                            } else {
                                sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                                return false;
                            }
                        }

                        case "msg": {
                            // Same steps as /wcmsg, with the room in args[1] and the text starting
                            // at args[2].
                            if (args.length > 1 && args[1] != null) {
                                if (player.hasPermission("wechat.directmsg") || player.isOp() || player.hasPermission("wechat.admin")) {
                                    if (ChatRooms.roomExists(args[1])) {
                                        // Fewer than three arguments means a room name with no
                                        // text.
                                        if (args.length < 3) {
                                            sender.sendMessage(Utilities.beautify(config.getString("local.message-null")));
                                            return true;
                                        }
                                        String message = Utilities.messageFromArgs(args, 2);
                                        if (config.getBoolean("chat-censor") && !player.isOp() && !player.hasPermission("wechat.admin")) {
                                            message = Utilities.censorString(message);
                                        }
                                        ChatRooms.sendMessage(args[1], player.getUniqueId(), message);
                                        player.sendMessage(Utilities.beautify(config.getString("local.direct-msg-sent")
                                                .replace("{ROOM}", args[1])));
                                    } else {
                                        sender.sendMessage(Utilities.beautify(config.getString("local.room-does-not-exist")
                                                .replace("{ROOM}", args[1])));
                                        return true;
                                    }
                                } else {
                                    sender.sendMessage(Utilities.beautify(config.getString("local.no-permission")));
                                    return true;
                                }
                            } else {
                                sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                                return false;
                            }
                            break;
                        }

                        case "version": {
                            sender.sendMessage(Utilities.beautify("&6" + WeChat.getPluginName() + "&r version &9" + WeChat.getPluginVersion()));
                            break;
                        }

                        case "users": {
                            if (player.isOp() || player.hasPermission("wechat.admin")) {
                                // Same rules as /wcusers.
                                sender.sendMessage(Utilities.beautify(ChatUsers.listUsers(null, true)));
                            } else if (player.hasPermission("wechat.users")) {
                                if (ChatUsers.playerInRoom(player.getUniqueId())) {
                                    String roomName = ChatUsers.getPlayersRoom(player.getUniqueId());
                                    sender.sendMessage(Utilities.beautify(ChatUsers.listUsers(roomName, false)));
                                } else {
                                    sender.sendMessage(Utilities.beautify(config.getString("local.not-in-room")));
                                }
                            } else {
                                sender.sendMessage(Utilities.beautify(config.getString("local.no-permission")));
                            }
                            break;
                        }

                        case "leave": {
                            HashMap<Boolean, String> response;
                            if (ChatUsers.playerInRoom(player.getUniqueId())) {
                                // Same flags as /wcleave.
                                response = ChatRooms.removePlayer(player.getUniqueId(), false, false);
                                if (response.get(true) != null) {
                                    sender.sendMessage(Utilities.beautify(response.get(true)));
                                } else {
                                    sender.sendMessage(Utilities.beautify(response.get(false)));
                                }
                            } else {
                                sender.sendMessage(Utilities.beautify(config.getString("local.not-in-room")));
                            }
                            break;
                        }

                        case "toggle": {
                            // The setting is flipped first and read back afterwards, so the reply
                            // reflects the new state; with global chat on, this turns it off and
                            // sends toggle-global-chat-false.
                            ChatUsers.togglePlayerGlobalChat(player.getUniqueId());
                            if (ChatUsers.playerGlobalChatEnabled(player.getUniqueId())) {
                                sender.sendMessage(Utilities.beautify(config.getString("local.toggle-global-chat-true")));
                            } else {
                                sender.sendMessage(Utilities.beautify(config.getString("local.toggle-global-chat-false")));
                            }
                            break;
                        }
                    }
                } else {
                    sender.sendMessage(Utilities.beautify(config.getString("local.not-enough-args")));
                    return false;
                }
                // Reached after subcommands that break; those that return skip it.
                break;
            }

            case "wctoggle": {
                // Same steps as /wc toggle.
                ChatUsers.togglePlayerGlobalChat(player.getUniqueId());
                if (ChatUsers.playerGlobalChatEnabled(player.getUniqueId())) {
                    sender.sendMessage(Utilities.beautify(config.getString("local.toggle-global-chat-true")));
                } else {
                    sender.sendMessage(Utilities.beautify(config.getString("local.toggle-global-chat-false")));
                }
                break;
            }
        }
        // Commands that break out of their case, and any unmatched command name, end here with
        // true, so Bukkit shows no usage text.
        return true;
    }
}
