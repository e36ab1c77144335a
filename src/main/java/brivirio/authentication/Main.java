/*
 * Gates each joining player behind a password kept in the plugin config, under a section named
 * after the player with a Password key. Joining adds the name to an in-memory set and schedules a
 * kick. The listener methods then cancel chat, movement and most commands for any name in that
 * set. The name leaves the set only through a successful /login or /register. Stored passwords are
 * salted PBKDF2 strings built by hash and checked by matches.
 */
package brivirio.authentication;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves as both the plugin and its event listener, so onEnable registers this same instance for
 * events.
 */
public class Main extends JavaPlugin implements Listener {
	/**
	 * Player names still awaiting login or registration; the chat, move and command handlers and
	 * the kick task all test membership here, keyed by name rather than by player object.
	 */
	HashSet<String> notloggedin = new HashSet<String>();
	
	/**
	 * copyDefaults followed by saveConfig writes the config file out on enable, so later getConfig
	 * calls read and write one shared in-memory config.
	 */
	public void onEnable(){
		getConfig().options().copyDefaults(true);
		saveConfig();
		Bukkit.getPluginManager().registerEvents(this, this);
	}
	
	/**
	 * A null salt means a new password: 16 random bytes become a 24-character Base64 salt.
	 * Otherwise the given salt is reused, so re-hashing a candidate with a stored salt reproduces
	 * the stored string.
	 */
	String hash(String password, String salt){
		byte[] bytes = new byte[16];
		if(salt == null){
			new SecureRandom().nextBytes(bytes);
			salt = Base64.getEncoder().encodeToString(bytes);
		}
		try{
			// 65536 iterations with a 256-bit key give 32 bytes, which encode to 44 Base64
			// characters.
			bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 65536, 256)).getEncoded();
		}catch(GeneralSecurityException ex){
			throw new IllegalStateException(ex);
		}
		// Output looks like "pbkdf2:<24-char salt>:<44-char hash>"; standard Base64 never contains
		// ':', so splitting on ':' later yields exactly these three parts.
		return "pbkdf2:" + salt + ":" + Base64.getEncoder().encodeToString(bytes);
	}
	
	boolean matches(Player p, String password){
		// The path is "<name>.Password", matching what register and changepassword write.
		String stored = getConfig().getString(p.getName() + ".Password");
		if(stored == null || !stored.startsWith("pbkdf2:")){
			// A missing entry gives null, and equals(null) is false, so a player with no stored
			// password never matches; a value without the prefix is compared as plain text.
			return password.equals(stored);
		}
		// Index 1 of the split is the salt, so the candidate is hashed with that salt and the full
		// strings are compared.
		return stored.equals(hash(password, stored.split(":")[1]));
	}
	
	@EventHandler
	public void onPlayerJoinEvent(final PlayerJoinEvent e){
		final Player p = e.getPlayer();
		// The two ifs that follow are exact opposites, so each join takes exactly one branch:
		// register prompt for a new name, login prompt for a known one.
		if(getConfig().getConfigurationSection(p.getName()) == null){
			p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] Welcome, &c" + p.getName() + "&7 please register to start playing!"));
			p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] To register, do &c/register <password>&7."));
			notloggedin.add(p.getName());
			// 200 ticks is 10 seconds at the usual 20 ticks per second. The task checks the set
			// when it fires, so logging in or registering within that window prevents the kick.
			Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
				public void run(){
					if(notloggedin.contains(p.getName())){
						p.kickPlayer(ChatColor.RED + "You did not log in fast enough!");
					}
				}
			}, 200L);
		}
		if(getConfig().getConfigurationSection(p.getName()) != null){
			p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] Welcome back, &c" + p.getName() + "&7 please login to start playing!"));
			p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] To login, do &c/login <password>&7."));
			notloggedin.add(p.getName());
			Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
				public void run(){
					if(notloggedin.contains(p.getName())){
						p.kickPlayer(ChatColor.RED + "You did not log in fast enough!");
					}
				}
			}, 200L);
		}
	}
	@EventHandler
	public void onPlayerChatEvent(PlayerChatEvent e){
		Player p = e.getPlayer();
		// Only the chat message is suppressed; the player still gets the reminder.
		if(notloggedin.contains(p.getName())){
			e.setCancelled(true);
			p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] You must be &clogged in &7to talk in chat!"));
		}
	}
	@EventHandler
	public void onPlayerMoveEvent(PlayerMoveEvent e){
		Player p = e.getPlayer();
		// Cancelling the move keeps the player in place until they leave the set.
		if(notloggedin.contains(p.getName())){
			e.setCancelled(true);
		}
	}
	@EventHandler
	public void onPlayerCommandPreprocessEvent(PlayerCommandPreprocessEvent e){
		Player p = e.getPlayer();
		// A space is appended so that a bare "/login" still becomes "/login " and passes.
		// "/loginreset x " does not start with "/login ", so it stays blocked.
		if(notloggedin.contains(p.getName()) && !(e.getMessage() + " ").startsWith("/login ") && !(e.getMessage() + " ").startsWith("/register ")){
			e.setCancelled(true);
			p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] You must be &clogged in &7to use commands!"));
		}
	}
	/**
	 * Every path ends by returning true, so Bukkit never shows the command's usage text from
	 * plugin.yml.
	 */
	@SuppressWarnings("deprecation")
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		if(cmd.getName().equalsIgnoreCase("login") && sender instanceof Player){
			Player p = (Player) sender;
			// Already logged-in players just get a notice; the next check is false for them, so
			// nothing else runs.
			if(!notloggedin.contains(p.getName())){
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] You are already logged in!"));
			}
			if(notloggedin.contains(p.getName())){
				if(getConfig().getConfigurationSection(p.getName()) == null){
					p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] You do not have an account to log into!"));
					p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] To register, do &c/register <password>&7."));
					return true;
				}
				if(getConfig().getConfigurationSection(p.getName()) != null){
					if(args.length == 0){
						p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] Incorrect usage: &c/login <password>"));
					}
					// Exactly one argument is required; two or more produce no reply at all.
					if(args.length == 1){
						boolean correct = matches(p, args[0]);
						if(!correct){
							p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] Incorrect password!"));
							return true;
						}
						if(correct){
							p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] You are now &clogged in&7."));
							// Removing the name here is the only login path that lifts the chat,
							// move and command blocks and disarms the pending kick.
							notloggedin.remove(p.getName());
						}
					}
				}
			}
		}
		if(cmd.getName().equalsIgnoreCase("changepassword") && sender instanceof Player){
			Player p = (Player) sender;
			// Players still in the not-logged-in set cannot reach this, since the command
			// preprocess handler cancels /changepassword for them.
			if(getConfig().getConfigurationSection(p.getName()) == null){
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] You do not have an account to log into!"));
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] To register, do &c/register <password>&7."));
				return true;
			}
			if(getConfig().getConfigurationSection(p.getName()) != null){
				if(args.length == 0){
					p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] Incorrect usage: &c/changepassword <password> <newpassword>"));
				}else if(args.length == 1){
					p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] Incorrect usage: &c/changepassword <password> <newpassword>"));
				}else if(args.length == 2){
					// The old password must match before anything is written; on a mismatch the
					// stored value is left as is.
					boolean correct = matches(p, args[0]);
					if(!correct){
						p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] Incorrect password!"));
					}
					if(correct){
						//password is correct
						if(args[1].length() < 5){
							p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] Your password must be at least &c5 &7characters long."));
							return true;
						}
						// The equal-to-5 and over-5 branches do the same thing. A fresh random
						// salt is drawn, and the kick makes the player rejoin and log in with the
						// new password.
						if(args[1].length() == 5){
							getConfig().set(p.getName() + ".Password", hash(args[1], null));
							saveConfig();
							p.kickPlayer(ChatColor.RED + "You have changed your password! \n Please re-connect to the server!");
						}
						if(args[1].length() > 5){
							getConfig().set(p.getName() + ".Password", hash(args[1], null));
							saveConfig();
							p.kickPlayer(ChatColor.RED + "You have changed your password! \n Please re-connect to the server!");
						}
					}
				}
			}
		}
		
		if(cmd.getName().equalsIgnoreCase("loginreset") && sender instanceof Player){
			Player p = (Player) sender;
			if(!p.hasPermission("auth.loginreset")){
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] &cYou do not have permission to use that command!"));
				return true;
			}
			// Needs the auth.loginreset permission; the target must be online, since getPlayer
			// returns null otherwise.
			if(p.hasPermission("auth.loginreset")){
				if(args.length == 0){
					p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] Incorrect usage: &c/loginreset <user>"));
				}
				if(args.length == 1){
					Player t = Bukkit.getServer().getPlayer(args[0]);
					if(t == null){
						p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] Player &c" + args[0] + "&7 was not found or is offline!"));
						return true;
					}
					if(t != null){
						if(getConfig().getConfigurationSection(t.getName()) == null){
							p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] &c" + t.getName() + "&7 does not have an account and cannot be reset!"));
						}
						if(getConfig().getConfigurationSection(t.getName()) != null){
							// The target is kicked before the whole name section is cleared with
							// set(name, null), so on reconnect they are treated as unregistered.
							t.kickPlayer(ChatColor.RED + "Your login has been reset by " + p.getName() + "\nYou may now reconnect to the server.");
							getConfig().set(t.getName(), null);
							saveConfig();
							// Every online holder of auth.loginreset, including the sender, is
							// told about the reset.
							for(Player all : Bukkit.getServer().getOnlinePlayers()){
								if(all.hasPermission("auth.loginreset")){
									all.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] Player &c" + t.getName() + "&7's login has been reset by &c" + p.getName() + "&7."));
								}
							}
						}
					}
				}
			}
		}
		
		if(cmd.getName().equalsIgnoreCase("register") && sender instanceof Player){
			Player p = (Player) sender;
			// An existing section blocks registration; the following check is its exact opposite,
			// so only new names go on.
			if(getConfig().getConfigurationSection(p.getName()) != null){
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] You already have an account!"));
				p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] To login, do &c/login <password>&7."));
			}
			if(getConfig().getConfigurationSection(p.getName()) == null){
				if(args.length == 0){
					p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] Incorrect usage: &c/register <password>"));
				}else if(args.length == 1){
					if(args[0].length() < 5){
						p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] Your password must be at least &c5 &7characters long."));
						return true;
					}
					if(args[0].length() == 5){
						// The sections are created, then set replaces the Password entry with the
						// hashed string; saveConfig writes it to disk at once.
						getConfig().createSection(p.getName());
						getConfig().createSection(p.getName() + ".Password");
						getConfig().set(p.getName() + ".Password", hash(args[0], null));
						saveConfig();
						p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] You are now registered."));
						p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] You have been &clogged in&7.."));
						// Registration counts as logging in, so the name leaves the set
						// immediately.
						notloggedin.remove(p.getName());
					}
					if(args[0].length() > 5){
						getConfig().createSection(p.getName());
						getConfig().createSection(p.getName() + ".Password");
						getConfig().set(p.getName() + ".Password", hash(args[0], null));
						saveConfig();
						p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] You are now registered."));
						p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] You have been &clogged in&7.."));
						notloggedin.remove(p.getName());
					}
				}
				// With extra arguments only the first is used as the password; the rest are
				// ignored and the minimum length is still 5.
				if(args.length > 1){
					if(args[0].length() < 5){
						p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] Your password must be at least &c5 &7characters long."));
						return true;
					}
					if(args[0].length() == 5){
						getConfig().createSection(p.getName());
						getConfig().createSection(p.getName() + ".Password");
						getConfig().set(p.getName() + ".Password", hash(args[0], null));
						saveConfig();
						p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] You are now registered."));
						p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] You have been &clogged in&7.."));
						notloggedin.remove(p.getName());
					}
					 if(args[0].length() > 5){
							getConfig().createSection(p.getName());
							getConfig().createSection(p.getName() + ".Password");
							getConfig().set(p.getName() + ".Password", hash(args[0], null));
							saveConfig();
							p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] You are now registered."));
							p.sendMessage(ChatColor.translateAlternateColorCodes('&', "&7[&eAuth&7] You have been &clogged in&7.."));
							notloggedin.remove(p.getName());
						}
				}
			}
			}
		// Commands this method does not recognise, and senders that are not players, also end here
		// with true.
		return true;
		}
	}
