// Bukkit API and Minecraft server stand-in.
package org.bukkit;

import java.io.File;
import java.lang.reflect.Method;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Bukkit {

    private static final ScheduledThreadPoolExecutor mainThread = new ScheduledThreadPoolExecutor(1);
    private static final Map<Method, Listener> handlers = new HashMap<>();
    public static final Map<String, Command> commands = new HashMap<>();
    public static final Map<String, Player> players = new HashMap<>();

    public static Bukkit getScheduler(){
        return new Bukkit();
    }

    public static Bukkit getPluginManager(){
        return new Bukkit();
    }

    public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long ticks){
        // Calls land mid-tick, 25 ms in.
        mainThread.schedule(task, ticks * 50 - 25, TimeUnit.MILLISECONDS);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin){
        for (Method method : listener.getClass().getMethods()){
            if (method.isAnnotationPresent(EventHandler.class))
                handlers.put(method, listener);
        }
    }

    public static void load(String jar) throws Exception {
        mainThread.submit(() -> {
            ClassLoader loader = new URLClassLoader(new URL[]{new File(jar).toURI().toURL()}, Bukkit.class.getClassLoader());
            Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
            JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
            plugin.dataFolder = new File("plugins", (String) description.get("name"));
            for (Object name : ((Map<?, ?>) description.get("commands")).keySet())
                commands.put((String) name, new Command());
            plugin.onEnable();
            return null;
        }).get();
    }

    public static void handle(String line) throws Exception {
        mainThread.submit(() -> {
            String[] words = line.split(" ");
            Player player = players.get(words[0]);
            if (words[0].equals("join")){
                List<String> permissions = new ArrayList<>(List.of(words).subList(2, words.length));
                players.put(words[1], new Player(words[1], permissions.remove("creative") ? GameMode.CREATIVE : GameMode.SURVIVAL, permissions));
            } else if (words[0].equals("hit")){
                call(new EntityDamageByEntityEvent(players.get(words[1]), players.get(words[2])));
            } else if (words[0].equals("quit")){
                call(new PlayerQuitEvent(players.get(words[1])));
                players.remove(words[1]);
            } else if (player == null){
                perform(System.out::println, words);
            } else {
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line.substring(words[0].length() + 1));
                call(event);
                if (!event.cancelled)
                    perform(player, event.getMessage().substring(1).split(" "));
            }
            return null;
        }).get();
    }

    private static void call(Object event) throws Exception {
        for (Method method : handlers.keySet()){
            // Handlers run in hash-map order with priority ignored, unlike Bukkit, which runs them
            // in priority order, lowest first.
            if (method.getParameterTypes()[0] == event.getClass())
                method.invoke(handlers.get(method), event);
        }
    }

    private static void perform(CommandSender sender, String[] words){
        // Labels match case-sensitively and the result of onCommand is dropped, unlike Bukkit,
        // which lowercases the label and may send usage when onCommand returns false.
        Command command = commands.get(words[0]);
        if (command == null)
            sender.sendMessage("Unknown command");
        else
            command.executor.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public static void main(String[] args) throws Exception {
        for (String jar : args)
            load(jar);
        Scanner input = new Scanner(System.in);
        while (input.hasNextLine())
            handle(input.nextLine());
        mainThread.shutdown();
    }
}
