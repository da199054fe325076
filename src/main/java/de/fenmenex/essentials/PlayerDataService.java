package de.fenmenex.essentials;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Verwaltet alle Spielerdaten. Jeder Spieler liegt in einer eigenen Datei
 * playerdata/&lt;uuid&gt;.json. Zusaetzlich gibt es einen schmalen
 * Index player_index.json nur fuer die Namensaufloesung.
 */
public class PlayerDataService {

    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Path dataDir;
    private final Path playersDir;
    private final Path indexFile;

    /**
     * Key is the player UUID. An entry stays until evictOffline removes it.
     */
    private final ConcurrentHashMap<UUID, PlayerData> cache = new ConcurrentHashMap<>();
    /**
     * UUIDs whose cached data must be written on the next saveDirty.
     */
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet();
    /**
     * Keys are always lower-cased, so name lookups ignore case.
     */
    private final ConcurrentHashMap<String, UUID> nameIndex = new ConcurrentHashMap<>();

    /**
     * Set by touchName and cleared whenever the index file is written.
     */
    private boolean indexDirty = false;

    public PlayerDataService(Path dataDir) {
        this.dataDir = dataDir;
        this.playersDir = dataDir.resolve("playerdata");
        this.indexFile = dataDir.resolve("player_index.json");
        // A failure here is ignored. Later writes into playersDir then fail quietly in
        // atomicWrite.
        try {
            Files.createDirectories(playersDir);
        } catch (Exception ignored) {
        }
        loadIndex();
    }

    /**
     * Entries whose value is not a valid UUID are skipped one by one. A missing or unreadable file
     * leaves the index empty; an unreadable one is set aside, so the next save cannot write over it.
     */
    private void loadIndex() {
        try {
            if (Files.exists(indexFile)) {
                String json = new String(Files.readAllBytes(indexFile), StandardCharsets.UTF_8);
                Map<String, String> map = gson.fromJson(json, new TypeToken<Map<String, String>>() {
                }.getType());
                if (map != null) {
                    for (Map.Entry<String, String> e : map.entrySet()) {
                        try {
                            nameIndex.put(e.getKey().toLowerCase(), UUID.fromString(e.getValue()));
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            FenmenexEssentials.get().setAside(indexFile, e);
        }
    }

    /** Holt (oder erstellt) die Daten eines Spielers. */
    public PlayerData get(UUID uuid) {
        // Loads at most once per cached UUID. An unknown UUID gets a fresh PlayerData that is
        // cached but only written once marked dirty.
        return cache.computeIfAbsent(uuid, this::loadFromDisk);
    }

    /** Holt Daten nur, wenn der Spieler schon mal gespielt hat (null sonst). */
    @Nullable
    public PlayerData getIfExists(UUID uuid) {
        PlayerData cached = cache.get(uuid);
        if (cached != null) return cached;
        // Checks the file before calling get, so asking about a never-seen UUID does not create a
        // cache entry.
        if (!Files.exists(playersDir.resolve(uuid + ".json"))) return null;
        return get(uuid);
    }

    private PlayerData loadFromDisk(UUID uuid) {
        Path file = playersDir.resolve(uuid + ".json");
        try {
            if (Files.exists(file)) {
                String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                PlayerData d = gson.fromJson(json, PlayerData.class);
                if (d != null) return d;
            }
        } catch (Exception e) {
            // The unreadable file is set aside, so saving the fresh data cannot write over it.
            FenmenexEssentials.get().setAside(file, e);
        }
        return new PlayerData();
    }

    public void markDirty(UUID uuid) {
        dirty.add(uuid);
    }

    /** Merkt sich den Namen zur UUID und pflegt den Namens-Index. */
    public void touchName(UUID uuid, String name) {
        PlayerData d = get(uuid);
        if (!name.equals(d.name)) {
            d.name = name;
            markDirty(uuid);
        }
        // A name last used by another UUID is moved to this one. Only an actual change marks the
        // index for saving.
        UUID old = nameIndex.put(name.toLowerCase(), uuid);
        if (old == null || !old.equals(uuid)) {
            indexDirty = true;
        }
    }

    @Nullable
    public UUID lookup(String name) {
        return nameIndex.get(name.toLowerCase());
    }

    @Nullable
    public String knownName(UUID uuid) {
        PlayerData d = getIfExists(uuid);
        // A stored but empty name is reported as null.
        return d != null && !d.name.isEmpty() ? d.name : null;
    }

    /** Alle Spieler-UUIDs, die mal auf dem Server waren. */
    public List<UUID> allStored() {
        List<UUID> result = new ArrayList<>();
        try (Stream<Path> files = Files.list(playersDir)) {
            files.forEach(path -> {
                String fileName = path.getFileName().toString();
                if (fileName.endsWith(".json")) {
                    try {
                        // Strips ".json" (5 characters). Files whose base name is not a UUID are
                        // skipped, and ".json.tmp" files never match.
                        result.add(UUID.fromString(fileName.substring(0, fileName.length() - 5)));
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
        return result;
    }

    /** Speichert alle veraenderten Daten. */
    public void saveDirty() {
        // Iterates over a snapshot and removes each UUID before writing. A markDirty that arrives
        // during the write, or a failed write, queues it again for the next run.
        for (UUID uuid : dirty.toArray(new UUID[0])) {
            dirty.remove(uuid);
            PlayerData d = cache.get(uuid);
            if (d != null && !write(uuid, d)) dirty.add(uuid);
        }
        if (indexDirty) {
            indexDirty = false;
            Map<String, String> out = new LinkedHashMap<>();
            nameIndex.forEach((k, v) -> out.put(k, v.toString()));
            if (!atomicWrite(indexFile, gson.toJson(out))) indexDirty = true;
        }
    }

    /** Speichert immer alles. */
    public void saveAll() {
        // Writes every cached player whether dirty or not, then always rewrites the index.
        cache.forEach(this::write);
        indexDirty = true;
        dirty.clear();
        Map<String, String> out = new LinkedHashMap<>();
        nameIndex.forEach((k, v) -> out.put(k, v.toString()));
        atomicWrite(indexFile, gson.toJson(out));
        indexDirty = false;
    }

    private boolean write(UUID uuid, PlayerData d) {
        return atomicWrite(playersDir.resolve(uuid + ".json"), gson.toJson(d));
    }

    /**
     * Schreibt atomar: erst in eine Temp-Datei, dann per Move ersetzen.
     * So bleibt nie eine halb geschriebene Datei zurueck.
     */
    private boolean atomicWrite(Path target, String content) {
        // The temp file sits next to the target, so the move stays within one directory.
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.write(tmp, content.getBytes(StandardCharsets.UTF_8));
            try {
                Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                // Fallback fuer Dateisysteme ohne ATOMIC_MOVE
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (Exception e) {
            try {
                // On failure the temp file is removed and the previous target file is left as it
                // was. The caller learns of it from the false result.
                Files.deleteIfExists(tmp);
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    /** Speichert und entlaedt nicht mehr online befindliche Spieler aus dem Cache. */
    public void evictOffline(Set<UUID> stillOnline) {
        saveDirty();
        // Saves first. An offline player whose save failed, or who was dirtied again after it,
        // stays cached, so the pending change is not lost.
        cache.keySet().removeIf(uuid -> !stillOnline.contains(uuid) && !dirty.contains(uuid));
    }
}
