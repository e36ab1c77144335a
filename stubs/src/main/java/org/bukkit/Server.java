/* Stand-in for the Minecraft server, and for the Bukkit API's Server, PluginManager and scheduler in one class:
 * it loads the plugin that plugin.yml names, fires its events, runs its tasks by the tick and takes console lines. */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
	private record Handler(Listener listener, Method method){}
	private record Task(long due, Runnable task){}

	public final File dataFolder;
	public final Map<String, Player> players = new LinkedHashMap<String, Player>();
	public final Set<String> ops = new HashSet<String>();
	private final PrintStream out;
	private final List<Handler> handlers = new ArrayList<Handler>();
	private final List<Task> tasks = new ArrayList<Task>();
	private final Set<String> commands;
	private final JavaPlugin plugin;
	private long ticks;

	public Server(File folder, PrintStream out) throws Exception {
		this.out = out;
		Bukkit.server = this;
		YamlConfiguration yml = YamlConfiguration.loadConfiguration(new InputStreamReader(Server.class.getResourceAsStream("/plugin.yml"), "UTF-8"));
		dataFolder = new File(folder, "plugins/" + yml.getString("name"));
		commands = yml.getConfigurationSection("commands").getKeys(false);
		plugin = (JavaPlugin) Class.forName(yml.getString("main")).getConstructor().newInstance();
		plugin.onEnable();
		say("Enabled " + yml.getString("name") + " " + yml.getString("version"));
	}

	public void registerEvents(Listener listener, JavaPlugin plugin){
		// Only public methods are scanned here and the plugin argument is ignored, while Bukkit
		// also picks up @EventHandler methods the listener class declares itself.
		for(Method m : listener.getClass().getMethods()){
			if(m.isAnnotationPresent(EventHandler.class)){
				handlers.add(new Handler(listener, m));
			}
		}
	}

	public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay){
		// Returns nothing, where Bukkit's scheduler returns the task's int id.
		tasks.add(new Task(ticks + delay, task));
	}

	public Player getPlayer(String name){
		return players.get(name);
	}

	public Collection<Player> getOnlinePlayers(){
		// A copy, so a kick during the broadcast loop does not disturb the iteration; Bukkit
		// returns an unmodifiable view instead.
		return new ArrayList<Player>(players.values());
	}

	public void say(String text){
		out.println(text.replaceAll("\u00A7.", ""));
	}

	public void tick(){
		ticks++;
		for(Task t : new ArrayList<Task>(tasks)){
			if(t.due() <= ticks){
				tasks.remove(t);
				t.task().run();
			}
		}
	}

	/* Fires the event at its handlers and tells whether one cancelled it. */
	private boolean fire(PlayerEvent e) throws Exception {
		// Handlers run in registration order and even after one cancels the event, whereas Bukkit
		// orders them by EventPriority and skips those marked ignoreCancelled.
		for(Handler h : handlers){
			if(h.method().getParameterTypes()[0].isInstance(e)){
				h.method().invoke(h.listener(), e);
			}
		}
		return e.isCancelled();
	}

	/* One console line: join NAME, chat NAME TEXT..., move NAME or op NAME. */
	public void run(String line) throws Exception {
		String[] w = line.trim().split(" +", 3);
		Player p = w.length > 1 ? players.get(w[1]) : null;
		String text = w.length > 2 ? w[2] : "";
		if(w.length < 2 || !List.of("join", "chat", "move", "op").contains(w[0])){
			say("Unknown line: " + line);
		}else if(w[0].equals("join")){
			if(p != null){
				say(w[1] + " is already online");
				return;
			}
			p = new Player(this, w[1]);
			players.put(w[1], p);
			fire(new PlayerJoinEvent(p));
		}else if(p == null){
			say(w[1] + " is not online");
		}else if(w[0].equals("op")){
			ops.add(w[1]);
			say(w[1] + " is now an operator");
		}else if(w[0].equals("move")){
			say(w[1] + (fire(new PlayerMoveEvent(p)) ? " was held in place" : " moved"));
		}else if(!text.startsWith("/")){
			if(!fire(new PlayerChatEvent(p, text))){
				for(Player all : getOnlinePlayers()){
					all.sendMessage("<" + w[1] + "> " + text);
				}
			}
		}else if(!fire(new PlayerCommandPreprocessEvent(p, text))){
			String[] a = text.substring(1).split(" +");
			String name = a[0].toLowerCase();
			if(commands.contains(name)){
				plugin.onCommand(p, new Command(name), a[0], Arrays.copyOfRange(a, 1, a.length));
			}else{
				p.sendMessage("Unknown command: /" + a[0]);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), System.out);
		Timer timer = new Timer(true);
		timer.scheduleAtFixedRate(new TimerTask(){
			public void run(){
				synchronized(server){
					server.tick();
				}
			}
		}, 50, 50);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null && !line.trim().equals("stop");){
			synchronized(server){
				try{
					server.run(line);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		timer.cancel();
	}
}
