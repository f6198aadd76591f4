/*
 * Tags two players as in combat whenever one damages the other, blocks configured commands while a
 * tag is held, kills a tagged player who quits, and lets a player ask how long their tag lasts.
 * Tags live in a map from player to expiry time in epoch milliseconds. Each hit refreshes both
 * players' expiry and schedules a delayed task that clears a tag only if no later hit has pushed
 * the expiry past the value it captured. onEnable must run first, since it creates the map, loads
 * the message file and registers the listener and the command executor.
 */
package com.velrivio.bettertag;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class BetterTag extends JavaPlugin implements Listener, CommandExecutor {

    private static BetterTag instance;
    /**
     * Entries are removed only by the task scheduled in startCombatTimer, so a key can briefly
     * outlive its expiry time.
     */
    private HashMap<Player, Long> combatTags;
    private YamlConfiguration lang;

    public static BetterTag getInstance(){
        return instance;
    }

    private String color(String msg){
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    @EventHandler
    public void onLogout(PlayerQuitEvent e){
        // The expiry comparison stops a player whose tag has lapsed, but whose entry is not yet
        // removed, from being killed on quit.
        if (combatTags.containsKey(e.getPlayer()) && combatTags.get(e.getPlayer()) > System.currentTimeMillis()){
            for (Entity entity : e.getPlayer().getNearbyEntities(30, 30, 30)){
                if (entity instanceof Player){
                    entity.sendMessage(color(lang.getString("SOMEONE-DIED-NEAR-YOU").replaceAll("%player%", e.getPlayer().getName())));
                }
            }
            e.getPlayer().setHealth(0);
        }
    }

    @EventHandler
    public void onEntityHitEntity(EntityDamageByEntityEvent e){
        if (e.getDamager() instanceof Player && e.getEntity() instanceof Player){
            Player damager = (Player) e.getDamager();
            Player victim = (Player) e.getEntity();
            // Tagging needs both players to lack the bypass permission and to be outside creative
            // mode.
            if (!damager.hasPermission("bettertag.tag.bypass") && !damager.getGameMode().equals(GameMode.CREATIVE) && !victim.hasPermission("bettertag.tag.bypass") && !victim.getGameMode().equals(GameMode.CREATIVE)) {

                // The message is sent only when the player has no current entry, so a refreshed
                // tag is silent.
                if (!combatTags.containsKey(victim)){
                    for (String f : lang.getStringList("NOW-IN-COMBAT")){
                        victim.sendMessage(color(f.replaceAll("%time%", Integer.toString(getConfig().getInt("combat-time")))));
                    }
                }

                // With combat-time 15, the expiry becomes now plus 15000 ms.
                combatTags.put(victim, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(getConfig().getInt("combat-time")));
                startCombatTimer(victim);

                if (!combatTags.containsKey(damager)){
                    for (String f : lang.getStringList("NOW-IN-COMBAT")){
                        damager.sendMessage(color(f.replaceAll("%time%", Integer.toString(getConfig().getInt("combat-time")))));
                    }
                }

                combatTags.put(damager, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(getConfig().getInt("combat-time")));
                startCombatTimer(damager);

            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommand(PlayerCommandPreprocessEvent e){
        if (e.getPlayer().hasPermission("bettertag.commands.bypass"))
            return;

        // Only the presence of an entry is checked, so blocking lasts until the timer task removes
        // it.
        if (combatTags.containsKey(e.getPlayer())){

            for (String f : getConfig().getStringList("blocked-commands-during-combat")){
                // This is a prefix match on the lowercased message, so config entries must be
                // lowercase and include the leading slash.
                if (e.getMessage().toLowerCase().startsWith(f)){
                    e.setCancelled(true);
                    e.getPlayer().sendMessage(color(lang.getString("CANNOT-USE-THAT-DURING-COMBAT")));
                }
            }

        }
    }

    private void startCombatTimer(Player player){
        // The expiry is captured now so the task can tell whether a later hit extended the tag.
        long expiry = combatTags.get(player);
        Bukkit.getScheduler().scheduleSyncDelayedTask(this, new BukkitRunnable() {
            @Override
            public void run() {
                // Example: a hit at 0 ms sets expiry 15000 and a hit at 5000 ms sets 20000. The
                // first task then finds 20000 and leaves the tag, and the second task clears it.
                if (combatTags.containsKey(player) && combatTags.get(player) <= expiry) {
                    combatTags.remove(player);
                    player.sendMessage(color(lang.getString("NO-LONGER-IN-COMBAT")));
                }
            }
        }, 20 * getConfig().getInt("combat-time"));
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)){
            sender.sendMessage(color("&cYou must be a player"));
        } else {
            if (combatTags.containsKey(sender) && combatTags.get(sender) >= System.currentTimeMillis()){
                for (String f : lang.getStringList("NOW-IN-COMBAT")){
                    // The remaining time is truncated to whole seconds, so 4900 ms shows as 4.
                    sender.sendMessage(color(f.replaceAll("%time%", Long.toString(TimeUnit.MILLISECONDS.toSeconds(combatTags.get(sender) - System.currentTimeMillis())))));
                }
            } else {
                sender.sendMessage(color("&cYou aren't combat blocked!"));
            }
        }
        return true;
    }

    @Override
    public void onEnable() {
        instance = this;
        combatTags = new HashMap<>();

        // Passing false keeps an existing lang.yml instead of overwriting it.
        saveResource("lang.yml", false);
        lang = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "lang.yml"));

        saveDefaultConfig();
        getCommand("combatlog").setExecutor(this);
        Bukkit.getPluginManager().registerEvents(this, this);
    }

}
