/* Stand-in for the Bukkit API's ChatColor: the colour Main names and the translation of '&' colour codes. */
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
	RED;

	public String toString(){
		return "\u00A7c";
	}

	public static String translateAlternateColorCodes(char altColorChar, String text){
		return text.replaceAll("(?i)" + Pattern.quote("" + altColorChar) + "([0-9a-fk-or])", "\u00A7$1");
	}
}
