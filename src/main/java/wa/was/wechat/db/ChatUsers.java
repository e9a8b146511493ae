/*
 * Keeps static, in-memory chat state for a Bukkit plugin: each player's current room, pending room
 * invites with expiry times, buzz cooldowns, and a per-player global chat toggle. Constructing an
 * instance loads the plugin config and both expiry durations into static fields, so it must happen
 * before any static method that reads config or those durations. Invite, accept, deny and buzz
 * each return a one-entry map from a success flag to a config message. Room data and joining are
 * delegated to ChatRooms, while every membership query here reads the shared chatUsers map.
 */
package wa.was.wechat.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

import wa.was.wechat.utils.Utilities;

public class ChatUsers {
	private static JavaPlugin plugin;
	private static FileConfiguration config;
	
	/**
	 * Maps a player UUID to the name of the room they are in, so a player can belong to only one
	 * room at a time.
	 */
	public static HashMap<UUID, String> chatUsers = new HashMap<UUID, String>();
	private static long cooldownMillis, inviteMillis;
	/**
	 * Each value holds the expiry timestamp as a Long at index 0 and the room name at index 1,
	 * giving each target at most one invite at a time.
	 */
	private static HashMap<UUID, List<Object>> invite = new HashMap<UUID, List<Object>>();
	/**
	 * Maps the buzzing player's UUID to the time at which they may buzz again.
	 */
	private static HashMap<UUID, Long> cooldown = new HashMap<UUID, Long>();
	
	/**
	 * A player missing from this map counts as disabled and cannot be toggled until
	 * addGlobalChatPlayer registers them.
	 */
	private static HashMap<UUID, Boolean> globalChatToggle = new HashMap<UUID, Boolean>();
	
	/**
	 * Writes the shared static fields, with defaults of 30 seconds and 2 minutes; for example,
	 * cooldown-expiration 30 becomes 30000 ms.
	 */
	public ChatUsers(JavaPlugin plug) {
		plugin = plug;
		config = plug.getConfig();
		cooldownMillis = TimeUnit.SECONDS.toMillis(config.getInt("cooldown-expiration", 30));
		inviteMillis = TimeUnit.MINUTES.toMillis(config.getInt("invites-expiration", 2));
	}
	
	/**
	 * Invites the player targetUuid to the room called name on behalf of uuid, checking in order:
	 * pending invite, target found, online, not self, permission, and not already in the room.
	 */
	public static HashMap<Boolean, String> invitePlayer(String name, UUID targetUuid, UUID uuid) {
		HashMap<Boolean, String> response = new HashMap<Boolean, String>();
		Player target = Bukkit.getServer().getPlayer(targetUuid);
		Player player = Bukkit.getServer().getPlayer(uuid);
		HashMap<String, Object> room = ChatRooms.getRoom(name);
		long timeDiff = 0L;
		
		// While an invite is still pending the new one is refused. At 90 s left, toMinutes gives 1
		// and the message shows 2 minutes. At 40 s left it gives 0, so the seconds count, 40, is
		// shown instead. An expired entry is dropped so the invite can go ahead.
		if(invite.containsKey(targetUuid)) {
			if((long) invite.get(targetUuid).get(0) > System.currentTimeMillis()) {
				timeDiff = TimeUnit.MILLISECONDS.toMinutes((long) invite.get(targetUuid).get(0) - System.currentTimeMillis());
				
				if(timeDiff < 1) {
					timeDiff = TimeUnit.MILLISECONDS.toSeconds((long) invite.get(targetUuid).get(0) - System.currentTimeMillis());
					response.put(false, config.getString("local.invite-user-pending-seconds").replace("{COUNT}", timeDiff+""));
				} else {
					response.put(false, config.getString("local.invite-user-pending-minutes").replace("{MIN}", (timeDiff+1)+""));
				}
				
				return response;
			} else {
				invite.remove(targetUuid);
			}
		}
		
		if(target != null) {
			String playerName = player.getDisplayName();
			String targetName = target.getDisplayName();
			
			if(config.getBoolean("strip-displayname-format")) {
				playerName = ChatColor.stripColor(playerName);
				targetName = ChatColor.stripColor(targetName);
			}
			
			if(target.isOnline()) {
				if(target.getUniqueId().equals(player.getUniqueId())) {
					response.put(false, config.getString("local.invite-user-self"));
					return response;
				}
				
				// The inviter needs wechat.invite and must also be an op, hold wechat.admin, or be
				// an owner or mod of the room.
				if(!player.hasPermission("wechat.invite") || (!player.isOp() && !player.hasPermission("wechat.admin") && !isOwner(name, player.getUniqueId()) && !isMod(name, player.getUniqueId()))) {
					response.put(false, config.getString("local.no-permission"));
					return response;
				}
				
				if(chatUsers.containsKey(targetUuid) && chatUsers.get(targetUuid).equals(name)) {
					response.put(false, config.getString("local.user-already-in-room").replace("{PLAYER}", targetName).replace("{ROOM}", name));
					return response;
				}
				
				
				// For a room with a password, owners who are not mods, ops or admins are refused,
				// even though they passed the check above.
				if(room.get("passwd") != null) {
					if(!player.isOp() && !player.hasPermission("wechat.admin") && !isMod(name, uuid)) {
						response.put(false, config.getString("local.no-permission"));
						return response;
					}
					
					List<Object> targetInfo = new ArrayList<Object>();
					targetInfo.add(System.currentTimeMillis() + inviteMillis);
					targetInfo.add(name);
					invite.put(targetUuid, targetInfo);
					
					// {MIN} is filled with the raw invites-expiration config text rather than
					// being derived from inviteMillis.
					target.sendMessage(Utilities.beautify(config.getString("local.invite-user").replace("{ROOM}", name).replace("{PLAYER}", playerName).replace("{MIN}", config.getString("invites-expiration"))));
					response.put(true, config.getString("local.invite-user-sent").replace("{PLAYER}", targetName));
					return response;
				}
				
				List<Object> targetInfo = new ArrayList<Object>();
				targetInfo.add(System.currentTimeMillis() + inviteMillis);
				targetInfo.add(name);
				invite.put(targetUuid, targetInfo);
				
				target.sendMessage(Utilities.beautify(config.getString("local.invite-user").replace("{ROOM}", name).replace("{PLAYER}", playerName).replace("{MIN}", config.getString("invites-expiration"))));
				response.put(true, config.getString("local.invite-user-sent").replace("{PLAYER}", targetName));
				return response;
			}
			
			response.put(false, config.getString("local.user-not-online"));
			return response;
		}
		
		response.put(false, config.getString("local.user-does-not-exist"));
		return response;
	}
	
	/**
	 * An expired invite is removed and reported as nonexistent. A valid invite is consumed only
	 * when its room still exists, and the join result from ChatRooms.addPlayer is returned as is.
	 * If the room is gone, the invite is left in place.
	 */
	public static HashMap<Boolean, String> acceptInvite(UUID uuid) {
		HashMap<Boolean, String> response = new HashMap<Boolean, String>();
		Player target = Bukkit.getServer().getPlayer(uuid);
		
		if(target != null) {
			if(target.isOnline()) {
				if(invite.containsKey(uuid)) {
					if((long) invite.get(uuid).get(0) <= System.currentTimeMillis()) {
						invite.remove(uuid);
						response.put(false, config.getString("local.invite-does-not-exist"));
						return response;
					}
					
					String roomName = (String) invite.get(uuid).get(1);
					
					if(ChatRooms.roomExists(roomName)) {
						invite.remove(uuid);
						return ChatRooms.addPlayer(uuid, roomName, null, true);
					}
					
					response.put(false, config.getString("local.room-does-not-exist").replace("{ROOM}", roomName));
					return response;
				}
				
				response.put(false, config.getString("local.invite-does-not-exist"));
				return response;
			}
			
			response.put(false, config.getString("local.user-not-online"));
			return response;
		}
		
		response.put(false, config.getString("local.user-does-not-exist"));
		return response;
	}
	
	/**
	 * Removes the invite without checking its expiry, so an expired but still stored invite is
	 * also reported as denied.
	 */
	public static HashMap<Boolean, String> denyInvite(UUID uuid) {
		HashMap<Boolean, String> response = new HashMap<Boolean, String>();
		
		if(invite.containsKey(uuid)) {
			invite.remove(uuid);
			response.put(true, config.getString("local.invite-deny"));
			return response;
		}
		
		response.put(false, config.getString("local.invite-does-not-exist"));
		return response;
	}
	
	/**
	 * Returns false only when the room does not exist and true otherwise, including for an empty
	 * room. Each online member of the room is removed and sent the kicked message.
	 */
	public static boolean kickAllPlayers(String name) {
		if(ChatRooms.roomExists(name)) {
			if(playersInRoom(name) > 0) {
				// iterate over a copy since entries are removed inside the loop
				for(UUID chatUuid : new ArrayList<UUID>(chatUsers.keySet())) {
					Player chatPlayer = Bukkit.getServer().getPlayer(chatUuid);
					
					if(chatPlayer.isOnline()) {
						if(getPlayersRoom(chatPlayer.getUniqueId()).equals(name)) {
							chatUsers.remove(chatUuid);
							chatPlayer.sendMessage(Utilities.beautify((config.getString("chat-tag").replace("{ROOM}", name)+config.getString("local.kicked-from-room-self").replace("{ROOM}", name))));
						}
					}
				}
				return true;
			}
		} else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Checks run in order: cooldown, permission, self-buzz. The cooldown is set only after all
	 * three pass. For example, with 30000 ms and a buzz at time t, a retry at t+12500 reports
	 * toSeconds(17500) = 17.
	 */
	public static HashMap<Boolean, String> buzzPlayer(UUID uuid, UUID targetUuid) {
		HashMap<Boolean, String> response = new HashMap<Boolean, String>();
		Player player = Bukkit.getServer().getPlayer(uuid);
		Player target = Bukkit.getServer().getPlayer(targetUuid);
		long timeDiff = 0L;
		
		if(cooldown.containsKey(uuid)) {
			if(cooldown.get(uuid) > System.currentTimeMillis()) {
				timeDiff = TimeUnit.MILLISECONDS.toSeconds(cooldown.get(uuid) - System.currentTimeMillis());
				response.put(false, config.getString("local.buzz-cooldown").replace("{COUNT}", timeDiff+""));
				return response;
			} else {
				cooldown.remove(uuid);
			}
		}
		
		if(!player.hasPermission("wechat.buzz") && !player.isOp() && !player.hasPermission("wechat.admin")) {
			response.put(false, config.getString("local.no-permission"));
			return response;
		}
		
		if(target.getUniqueId().equals(player.getUniqueId())) {
			response.put(false, config.getString("local.buzz-self"));
			return response;
		}
		
		String targetName = target.getDisplayName();
		String playerName = player.getDisplayName();
		
		if(config.getBoolean("strip-displayname-format")) {
			targetName = ChatColor.stripColor(targetName);
			playerName = ChatColor.stripColor(playerName);
		}
		
		System.out.print("Adding "+uuid+" to cooldowns");

		cooldown.put(uuid, (System.currentTimeMillis() + cooldownMillis));
		
		// Starts at once and repeats every 8 ticks. Run 1 plays and sets remaining from 2 to 1,
		// run 2 plays and sets it to 0, and run 3 plays and then cancels, giving three pings.
		new BukkitRunnable() {
			int remaining = 2;
			
			public void run() {
				if(target.isOnline()) {
					target.playSound(target.getLocation(), Sound.BLOCK_NOTE_PLING, 1, 2);
				}
				
				if(remaining != 0) {
					remaining--;
				} else {
					this.cancel();
				}
			}
			
		}.runTaskTimer(plugin, 0, 8);
		
		target.sendMessage(Utilities.beautify(config.getString("local.buzz-user").replace("{PLAYER}", playerName)));
		response.put(true, config.getString("local.buzz-sent").replace("{PLAYER}", targetName));
		return response;
	}
	
	/**
	 * With all true, lists every user in any room together with their room name. Otherwise it
	 * lists only members of the room called name. Either way the list is prefixed with the count.
	 */
	public static String listUsers(String name, Boolean all) {
		StringBuilder string = new StringBuilder();
		
		string.append(config.getString("local.user-list-prefix").replace("{COUNT}", (all ? chatUsers.size() : playersInRoom(name))+""));
		
		int cur = 1;
		
		if((all ? chatUsers.size() : playersInRoom(name)) > 0) {
			for(UUID uuid : chatUsers.keySet()) {
				String roomName = getPlayersRoom(uuid);
				Player user = Bukkit.getServer().getPlayer(uuid);
				String userName = user.getDisplayName();
				if(config.getBoolean("strip-displayname-format")) {
					userName = ChatColor.stripColor(userName);
				}
				if(!all && roomName.equals(name)) {
					string.append(Utilities.beautify(userName));
				} else if(all) {
					string.append(Utilities.beautify(userName+" &7&o("+roomName+")&r"));
				} else {
					continue;
				}
				
				// cur counts only names already appended, so the comma is left out after the last
				// one; three members give "a, b, c".
				if(cur != (all ? chatUsers.size() : playersInRoom(name))) {
					string.append(", ");
				}
				
				cur++;
			}
		} else {
			string.append(Utilities.beautify(config.getString("local.no-users")));
		}
		
		return string.toString();
	}
	
	/**
	 * Looks up the room's owners list through ChatRooms.getRoomEntry and tests it for the UUID,
	 * the same way isMod and isBanned use their own lists.
	 */
	public static boolean isOwner(String name, UUID uuid) {
		List<UUID> list = (List<UUID>) ChatRooms.getRoomEntry(name, "owners");
		return list.contains(uuid);
	}
	
	public static boolean isMod(String name, UUID uuid) {
		List<UUID> list = (List<UUID>) ChatRooms.getRoomEntry(name, "mods");
		return list.contains(uuid);
	}
	
	public static boolean isBanned(String name, UUID uuid) {
		List<UUID> list = (List<UUID>) ChatRooms.getRoomEntry(name, "bans");
		return list.contains(uuid);
	}
	
	/**
	 * Counts the chatUsers entries whose room name equals name, which takes a full scan of the map
	 * on each call.
	 */
	public static int playersInRoom(String name) {
		int count = 0;
		
		if(chatUsers.size() > 0) {
			for(UUID chatUuid : chatUsers.keySet()) {
				if(getPlayersRoom(chatUuid).equals(name)) {
					count++;
				}
			}
			
			return count;
		}
		
		return count;
	}
	
	/**
	 * Returns null for a player who is not in any room.
	 */
	public static String getPlayersRoom(UUID uuid) {
		return (playerInRoom(uuid)) ? chatUsers.get(uuid) : null;
	}
	
	/**
	 * Returns true only when an entry was actually removed.
	 */
	public static boolean removePlayer(UUID uuid) {
		if(playerInRoom(uuid)) {
			chatUsers.remove(uuid);
			return true;
		}
		
		return false;
	}
	
	public static boolean playerInRoom(UUID uuid) {
		return chatUsers.containsKey(uuid);
	}

	/**
	 * Flips the flag only for registered players and does nothing for the rest.
	 */
	public static void togglePlayerGlobalChat(UUID uuid) {
		if(playerInGlobalChatMap(uuid)) {
			if(playerGlobalChatEnabled(uuid)) {
				globalChatToggle.put(uuid, false);
			} else {
				globalChatToggle.put(uuid, true);
			}
		}
	}
	
	/**
	 * Registers a player once, with ops starting enabled and everyone else disabled. An existing
	 * entry is left unchanged, so calling this again never resets a toggle.
	 */
	public static void addGlobalChatPlayer(UUID uuid, boolean isOp) {
		if(!playerInGlobalChatMap(uuid)) {
			if(isOp) {
				globalChatToggle.put(uuid, true);
			} else {
				globalChatToggle.put(uuid, false);
			}
		}
	}
	
	/**
	 * Reports false for players who have not been registered.
	 */
	public static boolean playerGlobalChatEnabled(UUID uuid) {
		return (playerInGlobalChatMap(uuid)) ? globalChatToggle.get(uuid) : false;
	}
	
	public static boolean playerInGlobalChatMap(UUID uuid) {
		return globalChatToggle.containsKey(uuid);
	}
}
