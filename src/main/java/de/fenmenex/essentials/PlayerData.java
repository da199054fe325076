/*
 * Holds all saved state for one player. PlayerDataService writes it with Gson to that player's own
 * JSON file. A new player, or one whose file is missing or unreadable, starts from the defaults
 * set here.
 */
package de.fenmenex.essentials;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlayerData {
    public String name = "";
    public String nickname;
    public String chatColor;          // gekaufte permanente Chat-Farbe (Farb-ID, null = Standard)
    public long firstJoin;
    public long lastSeen;
    public long playtimeSeconds;      // gesamte Spielzeit (sekundengenau)
    public long wallet;


    public Map<String, Loc> homes = new LinkedHashMap<>();
    public List<Loc> backHistory = new ArrayList<>();

    public Map<String, Long> kitLastClaim = new LinkedHashMap<>();
    public Set<String> kitOneTimeClaimed = new LinkedHashSet<>();

    public Set<String> claimedPlaytimeRewards = new LinkedHashSet<>(); // Reward-IDs

    public Set<String> ignored = new LinkedHashSet<>();
    public List<Mail> mailbox = new ArrayList<>();
    public List<Warning> warnings = new ArrayList<>();

    public boolean tpToggleBlocked;
    public boolean socialSpy;
    public boolean speedBoost;
    public boolean vanished;

    public String lastIp;

    // === laufende Zustandswerte (werden mitgespeichert) ===
    public boolean flying;            // Flugmodus aktiv

    // === transient (nur zur Laufzeit) ===
    public transient boolean afk;
    /**
     * Transient fields are skipped by Gson, so after every load from disk they fall back to false
     * or zero.
     */
    public transient long lastActivity;
    public transient long sessionStart;
    public transient long lastPlaytimeCredit;

    public static class Mail {
        public String from;
        public long time;
        public String text;
        public boolean read;
    }

    public static class Warning {
        public String by;
        public long time;
        public String reason;
    }
}
