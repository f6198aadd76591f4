// Bukkit API stand-in.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.*;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {

    public File dataFolder;

    public abstract void onEnable();

    public File getDataFolder(){
        return dataFolder;
    }

    /**
     * Ignores replace and never overwrites, unlike Bukkit, which overwrites an existing file when
     * it is true.
     */
    public void saveResource(String name, boolean replace){
        File file = new File(dataFolder, name);
        dataFolder.mkdirs();
        try (InputStream resource = getClass().getResourceAsStream("/" + name)){
            if (!file.exists())
                Files.copy(resource, file.toPath());
        } catch (IOException e){
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig(){
        saveResource("config.yml", false);
    }

    public YamlConfiguration getConfig(){
        return YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public Command getCommand(String name){
        return Bukkit.commands.get(name);
    }
}
