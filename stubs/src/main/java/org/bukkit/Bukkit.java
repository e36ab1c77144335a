/* Stand-in for the Bukkit API's Bukkit: the running stand-in server, which is also its plugin manager and scheduler. */
package org.bukkit;

public class Bukkit {
	static Server server;

	public static Server getServer(){
		return server;
	}

	public static Server getPluginManager(){
		return server;
	}

	public static Server getScheduler(){
		return server;
	}
}
