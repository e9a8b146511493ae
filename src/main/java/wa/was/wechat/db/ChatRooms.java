/*
 * Keeps an in-memory registry of chat rooms keyed by room name. Each room is a map holding a
 * password, a message format, a welcome message, and owner, moderator and ban lists of UUIDs.
 * Static methods create, remove and update rooms, move players in and out through the ChatUsers
 * membership map, and route chat to room members or to everyone. Most mutating methods return a
 * one-entry map whose Boolean key marks success and whose value is a configured message text. The
 * constructor must run before any static method, because it sets the shared plugin and config
 * fields they all read.
 */
package wa.was.wechat.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import wa.was.wechat.utils.Utilities;

public class ChatRooms {
	
	/**
	 * Assigned by the constructor and read by every static method; null until a ChatRooms instance
	 * exists.
	 */
	private static JavaPlugin plugin;
	private static FileConfiguration config;
	
	public BukkitTask cooldownsTask;
	
	/**
	 * While true, the permission test in addRoom passes for any creator; createDefaultRooms sets
	 * it for its loop and clears it afterwards.
	 */
	private static boolean systemEvents = false;
	/**
	 * Appended after the configured welcome text of every newly created room.
	 */
	private static final String WATERMARK = "&7&oWeChat Channel";

	public ChatRooms(JavaPlugin plug) {
		plugin = plug;
		config = plug.getConfig();
	}
	
	// room name -> room entries (passwd, format, msg, owners, mods, bans)
	public static HashMap<String, HashMap<String, Object>> chatRooms = new HashMap<String, HashMap<String, Object>>();
	
	/**
	 * Send a message to a chat room.
	 */
	public static void sendMessage(String name, UUID uuid, String msg) {
		// The sender is looked up by UUID; their display name, optionally stripped of colour
		// codes, fills {PLAYER} or leads the line in every branch.
		Player player = Bukkit.getServer().getPlayer(uuid);
		String userName = player.getDisplayName();
		if (config.getBoolean("strip-displayname-format")) {
			userName = ChatColor.stripColor(userName);
		}
		// The first character picks the mode, so msg must be non-empty: the global char (default
		// "!") from a player in a room broadcasts, the action char (default "*") emotes to the
		// room, and anything else, including "!" from a player in no room, is normal room chat.
		// The leading char is dropped with substring(1), so "!hello" puts "hello" into {MSG}.
		if (msg.charAt(0) == config.getString("global-chat-char", "!").charAt(0) && ChatUsers.playerInRoom(player.getUniqueId())) {
			// Global chat needs wechat.global, wechat.admin or op; without one the sender only
			// gets the no-permission text.
			if (!player.hasPermission("wechat.global") && !player.hasPermission("wechat.admin") && !player.isOp()) {
				player.sendMessage(Utilities.beautify(config.getString("local.no-permission")));
				return;
			}
			// Format codes are stripped first, then words and URLs are censored when each censor
			// is on in config and the sender lacks the matching bypass, admin permission and op.
			if (!player.hasPermission("wechat.format")) {
				msg = Utilities.stripFormatCodes(msg);
			}
			if (config.getBoolean("chat-censor") && !player.hasPermission("wechat.bypass.wordcensor") && !player.hasPermission("wechat.admin") && !player.isOp()) {
				msg = Utilities.censorString(msg);
			}
			
			if (config.getBoolean("url-censor") && !player.hasPermission("wechat.bypass.urlcensor") && !player.hasPermission("wechat.admin") && !player.isOp()) {
				msg = Utilities.censorUrls(msg);
			}
			// Recipients are online players in a room who have global chat enabled, plus every
			// online player who is in no room.
			for (Player recipient : Bukkit.getOnlinePlayers()) {
				if (ChatUsers.playerInRoom(recipient.getUniqueId()) && ChatUsers.playerGlobalChatEnabled(recipient.getUniqueId())) {
					recipient.sendMessage(Utilities.beautify(config.getString("global-chat-format").replace("{ROOM}", name).replace("{PLAYER}", userName).replace("{MSG}", msg.substring(1, msg.length()))));
				}
				else if (!ChatUsers.playerInRoom(recipient.getUniqueId())) {
					recipient.sendMessage(Utilities.beautify(config.getString("global-chat-format").replace("{ROOM}", name).replace("{PLAYER}", userName).replace("{MSG}", msg.substring(1, msg.length()))));
				}
			}
			// The sender is always in a room here, so with global chat off they were skipped above
			// and get their own line echoed instead.
			if (ChatUsers.playerGlobalChatEnabled(uuid) == false) {
				player.sendMessage(Utilities.beautify(config.getString("global-chat-format").replace("{ROOM}", name).replace("{PLAYER}", userName).replace("{MSG}", msg.substring(1, msg.length()))));
			}
		}
		else if (msg.charAt(0) == config.getString("chat-action-char", "*").charAt(0) && ChatUsers.playerInRoom(player.getUniqueId())) {
			if (!player.hasPermission("wechat.action") && !player.hasPermission("wechat.admin") && !player.isOp()) {
				player.sendMessage(Utilities.beautify(config.getString("local.no-permission")));
				return;
			}
			if (!player.hasPermission("wechat.format")) {
				msg = Utilities.stripFormatCodes(msg);
			}
			if (config.getBoolean("chat-censor") && !player.hasPermission("wechat.bypass.wordcensor") && !player.hasPermission("wechat.admin") && !player.isOp()) {
				msg = Utilities.censorString(msg);
			}
			if (config.getBoolean("url-censor") && !player.hasPermission("wechat.bypass.urlcensor") && !player.hasPermission("wechat.admin") && !player.isOp()) {
				msg = Utilities.censorUrls(msg);
			}
			for (Player recipient : Bukkit.getOnlinePlayers()) {
				// Only online players whose current room equals name get the emote. With defaults,
				// "*waves" becomes "&5&o*", the sender name, a space, "&5&o" and "waves".
				if (ChatUsers.playerInRoom(recipient.getUniqueId()) && name.equals(ChatUsers.getPlayersRoom(recipient.getUniqueId()))) {
					recipient.sendMessage(Utilities.beautify(config.getString("chat-action-prefix", "&5&o*") + userName + " " + config.getString("chat-action-color", "&5&o") + msg.substring(1, msg.length())));
				}
			}
		}
		else {
			if (ChatUsers.chatUsers.size() > 0) {
				// Normal chat walks every tracked chat user and delivers to those online in room
				// name. The sender's filters sit inside the loop, so they run once per matching
				// recipient on the already filtered msg.
				for (UUID chatUuid : ChatUsers.chatUsers.keySet()) {
					Player chatPlayer = Bukkit.getServer().getPlayer(chatUuid);
					if (chatPlayer.isOnline() && ChatUsers.chatUsers.get(chatPlayer.getUniqueId()).equals(name)) {
						if (!player.hasPermission("wechat.format")) {
							msg = Utilities.stripFormatCodes(msg);
						}
						if (config.getBoolean("chat-censor") && !player.hasPermission("wechat.bypass.wordcensor") && !player.hasPermission("wechat.admin") && !player.isOp()) {
							msg = Utilities.censorString(msg);
						}
						if (config.getBoolean("url-censor") && !player.hasPermission("wechat.bypass.urlcensor") && !player.hasPermission("wechat.admin") && !player.isOp()) {
							msg = Utilities.censorUrls(msg);
						}
						// The line is chat-tag with {ROOM} replaced, the sender name, ": ", the
						// room's own format entry, then the message.
						chatPlayer.sendMessage(Utilities.beautify(config.getString("chat-tag").replace("{ROOM}", name) + userName + ": "
																			+ chatRooms.get(name).get("format")
																				+ msg));
					}
				}
			}
		}
	}
	
	/**
	 * Create the default chat rooms from the config.
	 */
	public static void createDefaultRooms() {
		// Keys directly under default-rooms are room names; names that already exist are left
		// untouched.
		if (config.getConfigurationSection("default-rooms").getKeys(false).size() > 0) {
			Set<String> defaultRooms = config.getConfigurationSection("default-rooms").getKeys(false);
			for (String name : defaultRooms) {
				if (!roomExists(name)) {
					String passwd = null;
					// A password is kept only when set and non-empty; it is trimmed after the
					// empty check, so a value of only spaces is stored as an empty string.
					if (config.isSet("default-rooms." + name + ".password") && config.getString("default-rooms." + name + ".password").isEmpty() == false) {
						passwd = config.getString("default-rooms." + name + ".password").trim();
					}
					// The owner entry must be a UUID string, or UUID.fromString throws
					// IllegalArgumentException.
					UUID uuid = UUID.fromString(config.getString("default-rooms." + name + ".owner"));
					// The flag is set before each addRoom call and cleared only once, after the
					// whole loop.
					systemEvents = true;
					addRoom(name, uuid, passwd);
					// Success is judged by the room existing afterwards, not by the response map;
					// config msg and format then replace the defaults that addRoom wrote.
					if (roomExists(name)) {
						if (config.isSet("default-rooms." + name + ".msg") && config.getString("default-rooms." + name + ".msg") != null) {
							updateRoom(name, "msg", config.getString("default-rooms." + name + ".msg"));
						}
						if (config.isSet("default-rooms." + name + ".format") && config.getString("default-rooms." + name + ".format") != null) {
							updateRoom(name, "format", config.getString("default-rooms." + name + ".format"));
						}
						// ANSI escapes make the console label bold green here and bold red for the
						// failure below, then reset.
						plugin.getLogger().info("\033[32m\033[1m" + config.getString("local.added-default-room") + "\033[0m " + name);
					}
					else {
						plugin.getLogger().warning("\033[31m\033[1m" + config.getString("local.added-default-room-failed") + "\033[0m " + name);
					}
				}
			}
			systemEvents = false;
		}
	}
	
	
	/**
	 * Creates a room after three checks in order: permission (or systemEvents), a free name, and
	 * the per-owner limit. For example, with max-player-rooms at its default 5, an owner of 5
	 * rooms gets 5 < 5 false and receives max-player-rooms with {COUNT} = 5, unless op or admin.
	 */
	@SuppressWarnings("serial")
	public static HashMap<Boolean, String> addRoom(String name, UUID uuid, String passwd) {
		HashMap<Boolean, String> response = new HashMap<Boolean, String>();
		HashMap<String, Object> room = new HashMap<String, Object>();
		String visibility = config.getString("local.visibility-public");
		Player owner = Bukkit.getServer().getPlayer(uuid);
		if (systemEvents || owner.isOp() || owner.hasPermission("wechat.admin") || owner.hasPermission("wechat.create")) {
			if (owner != null) System.out.println("Is systemEvent: " + systemEvents + " Is OP: " + owner.isOp() + " Is Admin: " + owner.hasPermission("wechat.admin") + " Can Create: " + owner.hasPermission("wechat.create"));
			if (roomExists(name)) {
				response.put(false, config.getString("local.room-exists"));
				return response;
			}
			// getTotalRooms with getCount true returns an Integer counting the rooms whose owner
			// list holds uuid.
			if (((Integer) getTotalRooms(uuid, true)) < config.getInt("max-player-rooms", 5) || owner.isOp() || owner.hasPermission("wechat.admin")) {
				// A non-null password makes the room private, and the private visibility label
				// goes into the welcome text.
				if (passwd != null) {
					room.put("passwd", passwd);
					visibility = config.getString("local.visibility-private");
				}
				else {
					room.put("passwd", null);
				}
				room.put("format", config.getString("default-room-format"));
				room.put("msg", config.getString("local.default-welcome-message").replace("{VISIBILITY}", visibility).replace("{ROOM}", name) + " " + WATERMARK);
				// The creator is the sole initial owner; mods and bans start as empty lists.
				List<UUID> owners = new ArrayList<UUID>();
				owners.add(uuid);
				room.put("owners", owners);
				room.put("mods", new ArrayList<UUID>());
				room.put("bans", new ArrayList<UUID>());
				chatRooms.put(name, room);
				if (roomExists(name)) {
					response.put(true, config.getString("local.room-created"));
					return response;
				}
				else {
					return new HashMap<Boolean, String>() {{ put(false, config.getString("local.unknown-error")); }};
				}
			}
			else {
				response.put(false, config.getString("local.max-player-rooms").replace("{COUNT}", "" + config.getInt("max-player-rooms")));
				return response;
			}
		}
		else {
			response.put(false, config.getString("local.no-permission"));
			return response;
		}
	}
	
	
	/**
	 * Only an owner, as ChatUsers.isOwner reports, may delete; if the room has a password the
	 * caller must pass an equal one. Members are kicked through ChatUsers.kickAllPlayers before
	 * the room leaves the map.
	 */
	public static HashMap<Boolean, String> removeRoom(String name, UUID uuid, String passwd) {
		HashMap<Boolean, String> response = new HashMap<Boolean, String>();
		if (roomExists(name)) {
			HashMap<String, Object> room = chatRooms.get(name);
			if (ChatUsers.isOwner(name, uuid)) {
				if (room.get("passwd") != null) {
					if (passwd != null && passwd.equals(room.get("passwd"))) {
						ChatUsers.kickAllPlayers(name);
						chatRooms.remove(name);
						response.put(true, config.getString("local.room-removed").replace("{ROOM}", name));
						return response;
					}
					else {
						response.put(false, config.getString("local.passwd-null-or-wrong").replace("{ROOM}", name));
						return response;
					}
				}
				else {
					ChatUsers.kickAllPlayers(name);
					chatRooms.remove(name);
					response.put(true, config.getString("local.room-removed").replace("{ROOM}", name));
					return response;
				}
			}
			else {
				response.put(false, config.getString("local.not-owner").replace("{ROOM}", name));
				return response;
			}
		}
		else {
			response.put(false, config.getString("local.room-does-not-exist").replace("{ROOM}", name));
			return response;
		}
	}
	
	
	/**
	 * Adds or overwrites any entry key on an existing room; an unknown room is not created and
	 * false is returned.
	 */
	public static boolean updateRoom(String name, String entry, Object value) {
		if (roomExists(name)) {
			chatRooms.get(name).put(entry, value);
			return true;
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * Uses the player's current room as the target room.
	 */
	public static HashMap<Boolean, String> removePlayer(UUID uuid, boolean kicked, boolean banned) {
		return removePlayer(uuid, ChatUsers.getPlayersRoom(uuid), kicked, banned);
	}
	
	
	/**
	 * Remove a player from their room; a player in no room can still be banned from the given one.
	 */
	@SuppressWarnings({ "unchecked", "serial" })
	public static HashMap<Boolean, String> removePlayer(UUID uuid, String room, boolean kicked, boolean banned) {
		HashMap<Boolean, String> response = new HashMap<Boolean, String>();
		// The room must exist, since getRoomEntry reads from the map that getRoom returns for this
		// name.
		List<UUID> bans = ((List<UUID>) getRoomEntry(room, "bans"));
		Player player = Bukkit.getServer().getPlayer(uuid);
		// Membership is removed before notifying, so only remaining members of room hear the kick,
		// ban or leave notice. kicked is tested before banned, so kicked and banned both true
		// gives the kick message and adds no ban.
		if (ChatUsers.playerInRoom(uuid)) {
			String roomName = ChatUsers.getPlayersRoom(uuid);
			ChatUsers.removePlayer(uuid);
			if (ChatUsers.chatUsers.size() > 0) {
				for (UUID chatUuid : ChatUsers.chatUsers.keySet()) {
					Player chatPlayer = Bukkit.getServer().getPlayer(chatUuid);
					if (chatPlayer.isOnline() && ChatUsers.getPlayersRoom(chatPlayer.getUniqueId()).equals(room)) {
						if (kicked) {
							chatPlayer.sendMessage(Utilities.beautify(config.getString("local.kicked-from-room").replace("{PLAYER}", player.getDisplayName())));
						}
						else if (banned) {
							chatPlayer.sendMessage(Utilities.beautify(config.getString("local.banned-from-room").replace("{PLAYER}", player.getDisplayName())));
						}
						else {
							chatPlayer.sendMessage(Utilities.beautify(config.getString("local.left-room").replace("{PLAYER}", player.getDisplayName())));
						}
					}
				}
			}
			if (kicked) {
				response.put(true, config.getString("local.kicked-from-room-success"));
				return response;
			}
			else if (banned) {
				// The UUID is appended to the ban list and written back; an already banned UUID is
				// added again.
				bans.add(uuid);
				updateRoom(room, "bans", bans);
				response.put(true, config.getString("local.banned-from-room-success"));
				return response;
			}
			else {
				response.put(true, config.getString("local.left-room-self").replace("{ROOM}", roomName));
				return response;
			}
		}
		else {
			// A player in no room can still be banned from room; any other request for them
			// returns unknown-error.
			if (banned) {
				bans.add(uuid);
				updateRoom(room, "bans", bans);
				response.put(true, config.getString("local.banned-from-room-success"));
				return response;
			}
			else {
				return new HashMap<Boolean, String>() {{ put(false, config.getString("local.unknown-error")); }};
			}
		}
	}
	
	
	@SuppressWarnings("serial")
	public static HashMap<Boolean, String> addPlayer(UUID uuid, String name, String passwd, Boolean systemEvent) {
		HashMap<Boolean, String> response = new HashMap<Boolean, String>();
		// The player must be online; otherwise unknown-error is returned without touching
		// membership.
		Player player = Bukkit.getServer().getPlayer(uuid);
		if (player != null && player.isOnline()) {
			String playerName = player.getDisplayName();		
			if (config.getBoolean("strip-displayname-format")) {
				playerName = ChatColor.stripColor(playerName);
			}
			if (ChatUsers.playerInRoom(uuid) == true) {
				if (ChatUsers.getPlayersRoom(uuid).equals(name)) {
					response.put(false, config.getString("local.user-already-in-room").replace("{PLAYER}", playerName).replace("{ROOM}", name));
					return response;
				}
				// Leave the current room only for a join that will pass the checks below.
				if (canJoin(uuid, name, passwd, systemEvent)) {
					HashMap<Boolean, String> leaveResponse = removePlayer(uuid, false, false);
					if (leaveResponse.get(true) != null) {
						player.sendMessage(Utilities.beautify(leaveResponse.get(true)));
					}
					else {
						player.sendMessage(Utilities.beautify(leaveResponse.get(false)));
					}
				}
			}
			if (roomExists(name) && !ChatUsers.isBanned(name, uuid)) {
				HashMap<String, Object> chatRoom = chatRooms.get(name);
				// systemEvent lets a join through a private room with no or a wrong password; it
				// is unboxed, so it must not be null.
				if (chatRoom.get("passwd") != null) {
					if (passwd == null && !systemEvent) {
						response.put(false, config.getString("local.passwd-null-or-wrong").replace("{ROOM}", name));
						return response;
					}
					if ((passwd != null && passwd.equals(chatRoom.get("passwd"))) || systemEvent) {
						// The joiner is recorded first, then every other online member of the room
						// gets the join notice and the joiner gets join-room-self.
						ChatUsers.chatUsers.put(player.getUniqueId(), name);
						if (ChatUsers.chatUsers.size() > 0) {
							for (UUID chatUuid : ChatUsers.chatUsers.keySet()) {
								Player chatPlayer = Bukkit.getServer().getPlayer(chatUuid);
								if (chatPlayer.isOnline() && ChatUsers.getPlayersRoom(chatPlayer.getUniqueId()).equals(name) && chatPlayer.getUniqueId() != player.getUniqueId()) {
									chatPlayer.sendMessage(Utilities.beautify(config.getString("local.join-room").replace("{PLAYER}", player.getDisplayName())));
								}
							}
						}
						response.put(true, config.getString("local.join-room-self").replace("{ROOM}", name));
						return response;
					}
					else {
						response.put(false, config.getString("local.passwd-wrong").replace("{ROOM}", name));
						return response;
					}
				}
				else {
					// Public rooms skip the password checks but follow the same record-then-notify
					// order.
					ChatUsers.chatUsers.put(player.getUniqueId(), name);
					if (ChatUsers.chatUsers.size() > 0) {
						for (UUID chatUuid : ChatUsers.chatUsers.keySet()) {
							Player chatPlayer = Bukkit.getServer().getPlayer(chatUuid);
							if (chatPlayer.isOnline() && ChatUsers.getPlayersRoom(chatPlayer.getUniqueId()).equals(name) && chatPlayer.getUniqueId() != player.getUniqueId()) {
								chatPlayer.sendMessage(Utilities.beautify(config.getString("local.join-room").replace("{PLAYER}", player.getDisplayName())));
							}
						}
					}
					response.put(true, config.getString("local.join-room-self").replace("{ROOM}", name));
					return response;
				}
			}
			else {
				// Room does not exist or the player is banned from it.
				response.put(false, config.getString("local.room-null-or-banned"));
				return response;
			}
		}
		else {
			return new HashMap<Boolean, String>() {{ put(false, config.getString("local.unknown-error")); }};
		}
	}
	
	
	/**
	 * Builds one line of room names; the {COUNT} in the prefix counts every room, private ones
	 * included.
	 */
	public static String listRooms(UUID uuid) {
		StringBuilder string = new StringBuilder();
		Player player = Bukkit.getServer().getPlayer(uuid);
		string.append(config.getString("local.room-list-prefix").replace("{COUNT}", "" + chatRooms.size()));
		int cur = 1;
		if (chatRooms.size() > 0) {
			for (String roomName : chatRooms.keySet()) {
				HashMap<String, Object> room = chatRooms.get(roomName);
				// Private rooms are named only for op or wechat.admin viewers.
				if (room.get("passwd") != null) {
					if (player.isOp() || player.hasPermission("wechat.admin")) {
						string.append(Utilities.beautify(config.getString("list-private-color") + roomName + "&r"));
					}
				}
				else {
					string.append(Utilities.beautify(config.getString("list-public-color") + roomName + "&r"));
				}
				// A comma follows every room but the last, counted over all rooms, including
				// private ones not shown.
				if (cur != chatRooms.size()) {
					string.append(", ");
				}
				cur++;
			}
		}
		else {
			// With no rooms the prefix shows a count of 0, followed by the no-rooms text.
			string.append(Utilities.beautify(config.getString("local.no-rooms")));
		}
		return string.toString();
	}
	
	
	/**
	 * Collects rooms whose owners list contains uuid, so every room must have an owners list. It
	 * returns the Integer count when getCount is true, else a name-to-room map, and callers cast
	 * the result.
	 */
	@SuppressWarnings("unchecked")
	public static Object getTotalRooms(UUID uuid, boolean getCount) {
		HashMap<String, Object> playersRooms = new HashMap<String, Object>();
		for (Map.Entry<String, HashMap<String, Object>> entry : chatRooms.entrySet()) {
			String roomName = entry.getKey();
			HashMap<String, Object> room = entry.getValue();
			List<UUID> owners = ((List<UUID>) room.get("owners"));
			if (owners.contains(uuid)) {
				playersRooms.put(roomName, room);
			}
		}
		if (getCount) {
			return playersRooms.size();
		} else {
			return playersRooms;
		}
	}
	
	
	/**
	 * Returns null for an absent entry; the room itself must exist.
	 */
	public static Object getRoomEntry(String name, String entry) {
		return getRoom(name).get(entry);
	}
	
	public static HashMap<String, Object> getRoom(String name) {
		return chatRooms.get(name);
	}
	
	public static boolean roomExists(String name) {
		return (chatRooms.containsKey(name));
	}
	
	/**
	 * Whether the room exists, the player is not banned from it, and the password lets them in.
	 */
	public static boolean canJoin(UUID uuid, String name, String passwd, Boolean systemEvent) {
		// A null passwd against a password-protected room gives false unless systemEvent is true;
		// for example, a stored "abc" with passwd "abc" gives true.
		return roomExists(name) && !ChatUsers.isBanned(name, uuid) && (getRoomEntry(name, "passwd") == null || systemEvent || getRoomEntry(name, "passwd").equals(passwd));
	}
	
}
