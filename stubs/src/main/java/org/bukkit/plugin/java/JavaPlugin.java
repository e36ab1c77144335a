/* Stand-in for the Bukkit API's JavaPlugin: the plugin's config.yml in plugins/<name>/, handed on to yamlconfiguration. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public abstract class JavaPlugin {
	private final File file = new File(Bukkit.getServer().dataFolder, "config.yml");
	private final YamlConfiguration config = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();

	public abstract void onEnable();

	public abstract boolean onCommand(CommandSender sender, Command cmd, String label, String[] args);

	public YamlConfiguration getConfig(){
		return config;
	}

	public void saveConfig(){
		file.getParentFile().mkdirs();
		try{
			config.save(file);
		}catch(IOException e){
			// A failed save throws here, unlike Bukkit's JavaPlugin, which logs the error and
			// carries on.
			throw new UncheckedIOException(e);
		}
	}
}
