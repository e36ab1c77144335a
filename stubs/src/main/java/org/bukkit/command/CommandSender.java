/* Stand-in for the Bukkit API's CommandSender: whoever sends a command. */
package org.bukkit.command;

public interface CommandSender {
}
