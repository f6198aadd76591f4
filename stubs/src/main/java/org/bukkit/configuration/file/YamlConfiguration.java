// Bukkit API stand-in.
package org.bukkit.configuration.file;

import java.io.*;
import java.util.*;

import org.yaml.snakeyaml.Yaml;

public record YamlConfiguration(Map<String, ?> values) {

    public static YamlConfiguration loadConfiguration(File file){
        try (FileReader reader = new FileReader(file)){
            return new YamlConfiguration(new Yaml().load(reader));
        } catch (IOException e){
            throw new UncheckedIOException(e);
        }
    }

    public String getString(String key){
        return (String) values.get(key);
    }

    public List<String> getStringList(String key){
        return (List<String>) values.get(key);
    }

    /**
     * A missing key throws here, unlike Bukkit, which returns 0.
     */
    public int getInt(String key){
        return (Integer) values.get(key);
    }
}
