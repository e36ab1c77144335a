/* Stand-in for the Bukkit API's Player: a player online on the stand-in server, whose messages and kick go to its console. */
package org.bukkit.entity;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
	private final Server server;
	private final String name;

	public Player(Server server, String name){
		this.server = server;
		this.name = name;
	}

	public String getName(){
		return name;
	}

	public void sendMessage(String message){
		server.say("[" + name + "] " + message);
	}

	public void kickPlayer(String message){
		if(server.players.remove(name, this)){
			server.say(name + " was kicked: " + message);
		}
	}

	public boolean hasPermission(String permission){
		return server.ops.contains(name);
	}
}
