// Bukkit API stand-in.
package org.bukkit.entity;

import java.util.*;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;

public record Player(String getName, GameMode getGameMode, List<String> permissions) implements Entity {

    public boolean hasPermission(String permission){
        return permissions.contains(permission);
    }

    /**
     * Ignores the box sizes and returns every other player, unlike Bukkit's distance check.
     */
    public List<Entity> getNearbyEntities(double x, double y, double z){
        List<Entity> others = new ArrayList<>(Bukkit.players.values());
        others.remove(this);
        return others;
    }

    public void setHealth(double health){
        System.out.println(getName + "'s health is now " + health);
    }

    public void sendMessage(String message){
        System.out.println("[" + getName + "] " + message);
    }
}
