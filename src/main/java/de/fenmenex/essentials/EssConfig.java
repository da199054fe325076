package de.fenmenex.essentials;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Gson maps this class and its nested classes field by field. Keys missing from the file keep the
 * defaults set below, and keys present replace them.
 */
public class EssConfig {

    /** Per-command tuning: on/off, OP-restriction, cooldown, warmup, paid amount. */
    public static class CommandTuning {
        public boolean enabled = true;
        /** true = the command can only be used by ops. */
        public boolean opOnly = false;
        public String name;            // optional rename (command name without /)
        public int cooldownSeconds = 0;
        public int warmupSeconds = 0;
        public long cost = 0;

        /**
         * The fluent setters return this so defaults() can chain them, e.g.
         * cmd("top").warmup(3).op().
         */
        CommandTuning op() { opOnly = true; return this; }
        CommandTuning warmup(int s) { warmupSeconds = s; return this; }
        CommandTuning cooldown(int s) { cooldownSeconds = s; return this; }
    }

    public boolean advancedPermissions = false;
    public int autoSaveSeconds = 60;

    /**
     * Keyed by command name without "/". The LinkedHashMap default keeps insertion order, so a
     * freshly written file lists commands in the order defaults() adds them.
     */
    public Map<String, CommandTuning> commands = new LinkedHashMap<>();

    // --- per-feature sub-config ---
    public static class HomesConfig { public int maxHomes = 5; }
    public static class TpaConfig { public int timeoutSeconds = 60; }
    public static class BackConfig { public int maxHistory = 5; public boolean saveOnDeath = true; }

    public static class PaidFeatures {
        public FlyFeature fly = new FlyFeature();
        public SpeedFeature speed = new SpeedFeature();
        public HealFeature heal = new HealFeature();
        public RepairFeature repair = new RepairFeature();
        public ChatColorFeature chatColor = new ChatColorFeature();
    }

    public static class FlyFeature {
        public boolean enabled = false;
        public long costPerMinute = 10;
    }
    public static class SpeedFeature {
        public boolean enabled = false;
        public long costPerMinute = 10;
        public float factor = 2.0f;
    }
    public static class HealFeature {
        public boolean enabled = false;
        public long costFullHeal = 100;
    }

    /** /invsee settings. */
    public static class InvseeConfig {
        public boolean playersEnabled = true;
    }

    public static class ClearInvConfig {
        public boolean playersEnabled = true;
    }
    public static class RepairFeature {
        public boolean enabled = false;
        public long costFullRepair = 100;
    }
    /** Chat color settings. costPerColor maps a color to its price; unlisted colors cost costAllColors. */
    public static class ChatColorFeature {
        public boolean enabled = false;
        public long costAllColors = 100;
        public Map<String, Long> costPerColor = new LinkedHashMap<>();

        /**
         * A listed price always wins, even 0. The lookup is an exact, case-sensitive key match,
         * and any color not listed falls back to costAllColors.
         */
        public long costOf(String color) {
            Long c = costPerColor.get(color);
            return c != null ? c : costAllColors;
        }
    }

    /** Radius for /near. */
    public static class NearConfig { public int radius = 100; }
    /** /jump settings. */
    public static class JumpConfig {
        /** Max block distance to jump along your view. */
        public int maxDistance = 120;
    }

    /** Chat formatting. */
    public static class ChatConfig {
        public boolean formatEnabled = true;
        /** Placeholders such as {player} and {message} + color codes. */
        public String defaultFormat = "&7{player}&8: &f{message}";
        /** Per group (e.g. "vip": "&6VIP &f{player}: {message}"). */
        public Map<String, String> groupFormats = new LinkedHashMap<>();
        public List<String> groupPriority = new ArrayList<>(Arrays.asList("owner", "admin", "mod", "vip"));
        public boolean allowColorCodesOpOnly = true;
        public boolean showNicknames = true;
        public int maxNickLength = 24;
    }

    /** Join / quit / first-join messages, MOTD on join, first-join spawn, starter kit. */
    public static class JoinQuitConfig {
        public boolean customJoinMessage = true;
        public boolean customQuitMessage = true;
        public boolean firstJoinMessage = true;
        /** Remove the engine's default join/leave messages so only ours show. */
        public boolean suppressDefaultMessages = true;
        /** Show the MOTD shortly after joining. */
        public boolean showMotdOnJoin = true;
        /** Delay before the MOTD is shown. */
        public int motdDelaySeconds = 2;
        /** Teleport brand-new players to the configured first-join spawn. */
        public boolean teleportFirstJoinSpawn = true;
        /** Give new players a starter kit. */
        public boolean giveStarterKit = true;
    }

    /** Server name / MOTD / rules / Discord lines. */
    public static class MotdConfig {
        public String serverName = "MyServer";
        public List<String> motdLines = new ArrayList<>(Arrays.asList(
                "&7Welcome &e{player}&7! There are &e{playercount}&7 player(s) online.",
                "&7Use &e/ges help&7 for an overview of all commands."));
        public List<String> rulesLines = new ArrayList<>(Arrays.asList(
                "&71. Be respectful.",
                "&72. No griefing or stealing.",
                "&73. Have fun!"));
        public List<String> discordLines = new ArrayList<>(Arrays.asList(
                "&bhttps://discord.gg/yourserver"));
    }

    /** AFK feature. */
    public static class AfkConfig {
        public boolean enabled = true;
        public int afkAfterSeconds = 300;
        public boolean broadcast = true;
    }

    /** Vanish: behaviour while hidden. */
    public static class VanishConfig {
        public boolean invulnerableWhileVanished = true;
        public boolean mimicJoinQuitMessages = true;
        public boolean reminderOnJoin = true;
    }

    /** Custom death messages. */
    public static class DeathConfig {
        public boolean customDeathMessages = true;
        public boolean broadcastToAllWorlds = false;
    }

    /** Integrated economy (Coins). */
    public static class EconomyConfig {
        public String backend = "auto";
        public String currencyName = "Coins";
        public long startingBalance = 0;
        public long minPayment = 1;
        public int baltopSize = 10;
        /** How the balance HUD shows. */
        public String balanceHud = "auto";
        /** HUD corner, e.g. "topright". */
        public String balanceHudCorner = "topright";
    }

    /** Warn system: warnings + automatic punishment at a threshold. */
    public static class WarnConfig {
        /** Warnings at which the automatic punishment fires. */
        public int autoPunishThreshold = 3;
        /** true = auto-ban for banMinutes minutes. */
        public boolean banOnThreshold = true;
        public int banMinutes = 15;
        /** Alternative: console commands to run on threshold. */
        public List<String> autoPunishCommands = new ArrayList<>();
        /** true = clear warnings after automatic punishment. */
        public boolean clearAfterPunish = true;
    }

    /** One broadcast message for the automatic-broadcast rotation. */
    public static class AutoBroadcast {
        public boolean enabled = false;
        public int intervalSeconds = 600;
        /** true = random rotation instead of sequential order. */
        public boolean random = false;
        /** true = only send if at least one player is online. */
        public boolean requirePlayers = true;
        public List<String> messages = new ArrayList<>();
    }

    /** One playtime reward step: after X minutes of playtime, run commands. */
    public static class PlaytimeReward {
        public int minutes = 60;
        /** true = fires every X minutes; false = only once. */
        public boolean repeat = false;
        public String message = "";
        public List<String> commands = new ArrayList<>();
    }

    public HomesConfig homes = new HomesConfig();
    public TpaConfig tpa = new TpaConfig();
    public BackConfig back = new BackConfig();
    public PaidFeatures paidFeatures = new PaidFeatures();
    public InvseeConfig invsee = new InvseeConfig();
    public ClearInvConfig clearinv = new ClearInvConfig();
    public NearConfig near = new NearConfig();
    public JumpConfig jump = new JumpConfig();
    public ChatConfig chat = new ChatConfig();
    public JoinQuitConfig joinQuit = new JoinQuitConfig();
    public MotdConfig motd = new MotdConfig();
    public AfkConfig afk = new AfkConfig();
    public VanishConfig vanish = new VanishConfig();
    public DeathConfig death = new DeathConfig();
    public EconomyConfig economy = new EconomyConfig();
    public WarnConfig warn = new WarnConfig();
    public List<AutoBroadcast> autoBroadcasts = new ArrayList<>();
    /** Playtime rewards. */
    public List<PlaytimeReward> playtimeRewards = new ArrayList<>();
    /** Command aliases: alias -> command without "/" (e.g. "fl" -> "fly"). */
    public Map<String, String> aliases = new LinkedHashMap<>();

    // ---- Default command list (entries are added if missing) ----
    private void defaults() {
        // Runs after every load on fresh entries; the entries read from the file are put back over
        // them at the end, so only missing commands get these defaults.
        Map<String, CommandTuning> fromFile = new LinkedHashMap<>(commands);
        commands.clear();
        cmd("home").warmup(3);
        cmd("sethome");
        cmd("delhome");
        cmd("homes");
        cmd("warps").warmup(3);
        cmd("setwarp").op();
        cmd("delwarp").op();
        cmd("warpinfo");
        cmd("spawns").warmup(3);
        cmd("setspawn").op();
        cmd("setserverspawn").op();
        cmd("delspawn").op();
        cmd("setfirstjoinspawn").op();
        cmd("delfirstjoinspawn").op();
        cmd("tpa");
        cmd("tpahere");
        cmd("tpaccept");
        cmd("tpdeny");
        cmd("tphere").op();
        cmd("tpall").op();
        cmd("tppos").op();
        cmd("tpto").op();
        cmd("back").warmup(3);
        cmd("fly");
        cmd("speed");
        cmd("perks");
        cmd("heal");
        cmd("repair");
        cmd("top").warmup(3).op();
        cmd("jump").op();
        cmd("bottom").warmup(3).op();
        cmd("suicide").cooldown(30);
        cmd("near");
        cmd("list");
        cmd("seen");
        cmd("playtime");
        cmd("joindate");
        cmd("whois").op();
        cmd("realname");
        cmd("nick").op();
        cmd("me");
        cmd("broadcast").op();
        cmd("helpop");
        cmd("clearchat").op();
        cmd("msg");
        cmd("reply");
        cmd("ignore");
        cmd("unignore");
        cmd("spy").op();
        cmd("mail");
        cmd("invsee");
        cmd("clearinv");
        cmd("trash");
        cmd("kits");
        cmd("kitcreate").op();
        cmd("kitdelete").op();
        cmd("wallet");
        cmd("pay");
        cmd("baltop").op();
        cmd("eco").op();
        cmd("warn").op();
        cmd("warnings").op();
        cmd("clearwarnings").op();
        cmd("ban").op();
        cmd("permban").op();
        cmd("unban").op();
        cmd("afk");
        cmd("vanish").op();
        cmd("ges");
        commands.putAll(fromFile);
    }

    /**
     * Both lookup and registration. A missing name gets a fresh entry: enabled, not op-only, no
     * cooldown, no warmup, cost 0.
     */
    public CommandTuning cmd(String name) {
        return commands.computeIfAbsent(name, k -> new CommandTuning());
    }

    /** Is a command enabled (default: true when not listed). */
    public boolean enabled(String name) {
        CommandTuning t = commands.get(name);
        return t == null || t.enabled;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Set when config.json could not be read or parsed; that file is then never written over. */
    private transient boolean unreadable;

    /**
     * config is the directory, and the file inside it is config.json. Any I/O error is swallowed,
     * so a failed save gives no signal to the caller.
     */
    public void save(Path config) {
        if (unreadable) return;
        try {
            Files.createDirectories(config);
            Files.write(config.resolve("config.json"), GSON.toJson(this).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    /**
     * A missing file, a read error or unparsable JSON all fall back to a fresh default config. An
     * empty file also does, since Gson returns null for it.
     */
    public static EssConfig load(Path config) {
        Path file = config.resolve("config.json");
        EssConfig c = null;
        boolean unreadable = false;
        try {
            if (Files.exists(file)) {
                String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                c = GSON.fromJson(json, EssConfig.class);
            }
        } catch (Exception e) {
            unreadable = true;
        }
        if (c == null) c = new EssConfig();
        c.unreadable = unreadable;
        // Adds any commands the file lacks, so newly added commands get entries in existing
        // configs.
        c.defaults();
        // A file that failed to read or parse stays on disk untouched until it is fixed.
        if (unreadable) return c;
        try {
            // Writes the merged result back so new defaults appear in the file.
            Files.createDirectories(config);
            Files.write(file, GSON.toJson(c).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
        return c;
    }
}
