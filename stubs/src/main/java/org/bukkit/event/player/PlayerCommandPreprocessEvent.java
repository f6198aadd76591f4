// Bukkit API stand-in.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Has no setMessage, unlike Bukkit, so listeners cannot rewrite the command.
 */
public class PlayerCommandPreprocessEvent {

    Player player;
    String message;
    public boolean cancelled;

    public PlayerCommandPreprocessEvent(Player player, String message){
        this.player = player;
        this.message = message;
    }

    public Player getPlayer(){
        return player;
    }

    public String getMessage(){
        return message;
    }

    public void setCancelled(boolean cancelled){
        this.cancelled = cancelled;
    }
}
