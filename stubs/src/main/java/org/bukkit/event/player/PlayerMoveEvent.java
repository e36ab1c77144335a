/* Stand-in for the Bukkit API's PlayerMoveEvent: a player tries to walk. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerMoveEvent extends PlayerEvent {
	public PlayerMoveEvent(Player player){
		super(player, null);
	}
}
