/*
 * Holds every player-facing text template under a string key, with defaults filled once in a
 * static initializer and a per-instance map that starts as a copy of them. load overlays entries
 * from messages.json in a given directory onto those defaults, writes the merged result back to
 * the same file, and swaps it in as the active map. raw looks a template up in the active map,
 * substitutes caller-supplied {name} placeholders pair by pair, and expands {prefix} last. msg
 * passes that finished string to Fmt.parse to produce a Message. Templates keep their &-codes as
 * plain text, so nothing here interprets them.
 */
package de.fenmenex.essentials;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.server.core.Message;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * All user-facing texts live here. They are shipped as code defaults and can be
 * overridden individually in messages.json.
 */
public class Messages {

    /**
     * Static and shared by every instance, this map is written only by define during class
     * initialization. A LinkedHashMap keeps keys in define order, and that is the order Gson emits
     * when load writes messages.json.
     */
    private static final LinkedHashMap<String, String> DEF = new LinkedHashMap<>();

    /**
     * A plain put, so defining a key twice keeps its first position in the order but the second
     * value.
     */
    private static void define(String key, String value) {
        DEF.put(key, value);
    }

    static {
        // ---------------------------------------------------------------- general
        define("prefix", "&8[&6GE&8]&r ");
        // Most templates begin with {prefix}, which raw fills from the active "prefix" entry after
        // the caller's replacements. Overriding "prefix" in messages.json therefore changes every
        // template that uses it.
        define("noPermission", "{prefix}&cYou don't have permission to do that.");
        // {player} is filled only if the caller passes a ("player", value) pair to raw or msg;
        // otherwise the literal text {player} stays in the output.
        define("playerNotFound", "{prefix}&cPlayer '&e{player}&c' was not found.");
        define("playerNeverJoined", "{prefix}&cPlayer '&e{player}&c' has never joined this server.");
        define("commandDisabled", "{prefix}&cThis command is disabled.");
        // raw works purely on strings, so the caller formats numbers such as the seconds count
        // before passing them.
        define("onCooldown", "{prefix}&cYou must wait &e{seconds}s&c before using this again.");
        define("warmupStarted", "{prefix}&7Teleporting in &e{seconds}s&7 - don't move!");
        define("warmupCancelled", "{prefix}&cTeleport cancelled - you moved!");
        // Two placeholders, so the caller supplies two pairs, for example ("cost", "50",
        // "currency", "coins"), which yields "...Charged &e50 coins&7.".
        define("costCharged", "{prefix}&7Charged &e{cost} {currency}&7.");
        define("insufficientFunds", "{prefix}&cYou need &e{cost} {currency}&c for this.");
        define("positionUnknown", "{prefix}&cCould not determine your position.");
        define("worldNotFound", "{prefix}&cWorld '&e{world}&c' was not found.");
        // {value} echoes the caller's input back, and it is inserted verbatim, so any &-codes or
        // braces in that input remain in the text.
        define("notANumber", "{prefix}&c'&e{value}&c' is not a valid number.");

        // ---------------------------------------------------------------- homes
        define("homeSet", "{prefix}&aHome '&e{name}&a' set at {coords}.");
        define("homeDeleted", "{prefix}&aHome '&e{name}&a' deleted.");
        define("homeNotFound", "{prefix}&cHome '&e{name}&c' not found. Use /homes to list them.");
        define("homeTeleported", "{prefix}&aTeleported to home '&e{name}&a'.");
        define("homeLimitReached", "{prefix}&cYou reached your home limit of &e{limit}&c.");
        define("homeListHeader", "{prefix}&6Your homes (&e{count}&6/&e{limit}&6):");
        // This entry has no {prefix} and no placeholders, so raw returns it exactly as stored or
        // overridden.
        define("unlimitedTag", "unlimited");
        // List entries carry no {prefix}, so each line shows only the entry text, while the header
        // above them carries the prefix once.
        define("homeListEntry", "&8 - &e{name} &7({world}: {coords})");
        define("homeNoHomes", "{prefix}&7You have no homes yet. Use &e/sethome [name]&7.");
        define("homeInvalidName", "{prefix}&cInvalid home name (1-24 letters/numbers).");

        // ---------------------------------------------------------------- warps
        define("warpCreated", "{prefix}&aWarp '&e{name}&a' created at {coords}.");
        define("warpUpdated", "{prefix}&aWarp '&e{name}&a' updated to your position.");
        define("warpDeleted", "{prefix}&aWarp '&e{name}&a' deleted.");
        define("warpNotFound", "{prefix}&cWarp '&e{name}&c' not found. Use /warps to list them.");
        define("warpTeleported", "{prefix}&aTeleported to warp '&e{name}&a'.");
        define("warpListHeader", "{prefix}&6Available warps (&e{count}&6):");
        // {opOnly} is still replaced when the caller passes null for it, because raw turns null
        // values into an empty string.
        define("warpListEntry", "&8 - &e{name} &7({world}: {coords}){opOnly}");
        define("warpListEmpty", "{prefix}&7No warps available yet.");
        // The leading space is part of the value and survives the JSON round trip, so the tag can
        // be placed directly after other text.
        define("warpOpOnly", " &c[OP]");
        define("warpNoAccess", "{prefix}&cThis warp is restricted to operators.");
        define("warpInfo", "{prefix}&6Warp '&e{name}&6': &7{world} ({coords}), created by {creator}{opOnly}");
        // The leading spaces indent the description under the line before it, and an override that
        // drops them loses that indent.
        define("warpDescription", "&7   {description}");

        // ---------------------------------------------------------------- spawns
        define("spawnSetWorld", "{prefix}&aSpawn of world '&e{world}&a' set at {coords}.");
        define("spawnSetServer", "{prefix}&aServer spawn set in world '&e{world}&a' at {coords}.");
        define("spawnDeletedWorld", "{prefix}&aSpawn of world '&e{world}&a' deleted.");
        define("spawnWorldNotFound", "{prefix}&cWorld '&e{world}&c' has no spawn. Try /spawns list.");
        define("spawnTeleportedWorld", "{prefix}&aTeleported to the spawn of '&e{world}&a'.");
        define("spawnNoSpawnAnywhere", "{prefix}&cNo spawn has been set yet (OPs: /setspawn or /setserverspawn).");
        define("spawnListHeader", "{prefix}&6World spawns (&e{count}&6):");
        define("spawnListEntryWorld", "&8 - &e{world} &7({coords}){server}");
        // Like warpOpOnly, this begins with a space so it can sit directly after the coordinates
        // in spawnListEntryWorld.
        define("spawnServerTag", " &a[server]");
        define("firstJoinSpawnSet", "{prefix}&aFirst-join spawn set at {coords}.");
        define("firstJoinSpawnDeleted", "{prefix}&aFirst-join spawn deleted.");
        define("firstJoinSpawnNotSet", "{prefix}&cNo first-join spawn is set.");

        // ---------------------------------------------------------------- tpa
        define("tpaSent", "{prefix}&aRequest sent to &e{player}&a. It expires in {seconds}s.");
        define("tpaReceived", "{prefix}&e{player}&7 wants to teleport to you. &a/tpaccept&7 or &c/tpdeny");
        define("tpahereReceived", "{prefix}&e{player}&7 wants you to teleport to them. &a/tpaccept&7 or &c/tpdeny");
        define("tpaSelf", "{prefix}&cYou can't send a request to yourself.");
        define("tpaNoPending", "{prefix}&cYou have no pending teleport request.");
        define("tpaExpired", "{prefix}&cThe teleport request expired.");
        define("tpaAccepted", "{prefix}&aRequest accepted.");
        define("tpaAcceptedRequester", "{prefix}&e{player}&a accepted your teleport request.");
        define("tpaDenied", "{prefix}&cRequest denied.");
        define("tpaDeniedRequester", "{prefix}&e{player}&c denied your teleport request.");
        define("tpaOffline", "{prefix}&cThat player is no longer online.");
        define("tpaToggleOn", "{prefix}&aYou now receive teleport requests.");
        define("tpaToggleOff", "{prefix}&cYou no longer receive teleport requests.");
        define("tpaTargetBlocked", "{prefix}&c{player} does not accept teleport requests.");

        // ---------------------------------------------------------------- tp
        define("tphereTeleported", "{prefix}&aYou were teleported to &e{player}&a.");
        define("tphereSuccess", "{prefix}&a{player} was teleported to you.");
        define("tpallSuccess", "{prefix}&aTeleported &e{count}&a players to you.");
        define("tpposTeleported", "{prefix}&aTeleported to {coords}.");
        define("tptoTeleported", "{prefix}&aTeleported to &e{player}&a.");
        define("backTeleported", "{prefix}&aReturned to your previous location.");
        define("backNoLocation", "{prefix}&cThere is no location to go back to.");

        // ---------------------------------------------------------------- toggles
        define("flyEnabled", "{prefix}&aFlight enabled.");
        define("flyDisabled", "{prefix}&cFlight disabled.");
        define("flyEnabledPaid", "{prefix}&aFlight enabled - &e{cost} {currency}&a per minute of flying.");
        define("flyNoMoney", "{prefix}&cFlight disabled - you can't afford &e{cost} {currency}&c per minute.");
        define("speedEnabled", "{prefix}&aSpeed boost enabled.");
        define("speedDisabled", "{prefix}&cSpeed boost disabled.");
        define("speedEnabledPaid", "{prefix}&aSpeed boost (x{factor}) enabled - &e{cost} {currency}&a per minute.");
        define("speedNoMoneyOff", "{prefix}&cSpeed boost disabled - you can't afford &e{cost} {currency}&c per minute.");
        define("featureNotEnabled", "{prefix}&cThis feature is not enabled on this server.");
        define("featureNoMoney", "{prefix}&cYou can't afford this (&e{cost} {currency}&c).");
        define("healAlreadyFull", "{prefix}&7You are already at full health.");
        define("healPaid", "{prefix}&aHealed! Charged &e{cost} {currency}&a (proportional to missing health).");
        define("repairAlreadyFull", "{prefix}&7That item is not damaged.");
        define("repairPaid", "{prefix}&aRepaired! Charged &e{cost} {currency}&a (proportional to damage).");
        define("healSuccess", "{prefix}&aYou have been healed.");
        define("repairSuccess", "{prefix}&aRepaired the item in your hand.");
        define("repairNoItem", "{prefix}&cHold a repairable item in your hand.");
        define("topTeleported", "{prefix}&aTeleported to the surface.");
        define("topNoGround", "{prefix}&cNo solid ground found above you.");
        define("bottomTeleported", "{prefix}&aTeleported to the lowest safe spot.");
        define("bottomNoGround", "{prefix}&cNo safe spot found below you.");
        define("jumpTeleported", "{prefix}&aWhee! Jumped to the block you were looking at.");
        define("jumpNoTarget", "{prefix}&cNo block in sight (max {max} blocks).");
        define("suicideDone", "{prefix}&7You took your own life.");

        // ---------------------------------------------------------------- info
        define("nearHeader", "{prefix}&6Players within &e{radius}&6 blocks:");
        define("nearEntry", "&8 - &e{player} &7({distance} blocks)");
        define("nearNobody", "{prefix}&7Nobody is near you (radius {radius}).");
        define("listOnline", "{prefix}&6Online (&e{count}&6/&e{max}&6): &r{players}");
        // &r follows the tag so that whatever comes after it starts from the reset state that
        // Fmt.parse applies.
        define("listAfkTag", "&7[AFK]&r");
        define("seenOnline", "{prefix}&e{player}&a is currently online (for {duration}).");
        define("seenOffline", "{prefix}&e{player}&7 was last seen &e{duration}&7 ago.");
        define("playtimeSelf", "{prefix}&6Your playtime: &e{duration}");
        define("playtimeOther", "{prefix}&6Playtime of {player}: &e{duration}");
        define("joindateSelf", "{prefix}&6You first joined on &e{date}&6.");
        define("joindateOther", "{prefix}&6{player} first joined on &e{date}&6.");

        // ---------------------------------------------------------------- nicknames
        define("whoisHeader", "{prefix}&6==== Player info: &e{player} &6====");
        define("whoisLine", "&6{key}: &r{value}");
        define("realnameResult", "{prefix}&e{nick}&6 is &e{player}&6.");
        define("realnameNoMatch", "{prefix}&cNobody online uses that nickname.");
        define("nickSet", "{prefix}&aYour nickname is now &r{nick}&a.");
        define("nickSetOther", "{prefix}&aNickname of &e{player}&a set to &r{nick}&a.");
        define("nickCleared", "{prefix}&aNickname removed.");
        define("nickTooLong", "{prefix}&cNickname too long (max {max} characters).");
        // {color} and {name} sit next to each other, so whatever color code the caller passes for
        // {color} runs straight into the name.
        define("chatColorBought",
                "{prefix}&aChat color {color}{name}&a activated - it stays until you pick another one.");
        define("chatColorReset", "{prefix}&aChat color reset to standard.");
        define("chatColorAlready", "{prefix}&7This color is already active.");

        // ---------------------------------------------------------------- chat
        define("meFormat", "&7* {player} {message}");
        define("broadcastFormat", "&8[&cBroadcast&8]&r &f{message}");
        define("helpopSent", "{prefix}&aYour message was sent to the team.");
        define("helpopFormat", "&8[&cHelpOp&8]&r &e{player}&7: &f{message}");
        define("helpopNobody", "{prefix}&cNo team member is currently online - try again later.");
        define("clearChatDone", "{prefix}&aChat cleared by &e{player}&a.");

        // ---------------------------------------------------------------- messaging
        define("msgSent", "&8[&7me &8-> &7{player}&8]&r &f{message}");
        define("msgReceived", "&8[&7{player} &8-> &7me&8]&r &f{message}");
        define("msgSelf", "{prefix}&cTalking to yourself again?");
        define("replyNoTarget", "{prefix}&cNobody to reply to.");
        define("spyFormat", "&8[&cSPY&8] &7{from} -> {to}: &f{message}");
        define("spyEnabled", "{prefix}&aSocial spy enabled.");
        define("spyDisabled", "{prefix}&cSocial spy disabled.");
        define("ignoreAdded", "{prefix}&aYou are now ignoring &e{player}&a.");
        define("ignoreRemoved", "{prefix}&aYou are no longer ignoring &e{player}&a.");
        define("ignoreAlready", "{prefix}&cYou are already ignoring &e{player}&c.");
        define("ignoreNotIgnored", "{prefix}&cYou are not ignoring &e{player}&c.");
        define("ignoreSelf", "{prefix}&cYou cannot ignore yourself.");
        define("ignoreListHeader", "{prefix}&6You are ignoring:");
        define("ignoreListEmpty", "{prefix}&7You are not ignoring anyone.");

        // ---------------------------------------------------------------- mail
        define("mailSent", "{prefix}&aMail sent to &e{player}&a.");
        define("mailReceivedNotify", "{prefix}&eYou have new mail! &7Use /mail read.");
        define("mailLoginNotify", "{prefix}&eYou have {count} unread mail(s)! &7Use /mail read.");
        define("mailEmpty", "{prefix}&7Your mailbox is empty.");
        define("mailListHeader", "{prefix}&6Your mailbox (&e{count}&6):");
        // {unread} is directly followed by &7, so the caller passes either mailUnreadTag, whose
        // trailing space keeps the words apart, or an empty value.
        define("mailListEntry", "&8 #{index} {unread}&7from &e{from}&7, {ago} ago: &f{preview}");
        // The trailing space matters because mailListEntry puts no space between {unread} and
        // "from".
        define("mailUnreadTag", "&e[NEW] ");
        define("mailReadEntry", "&8#{index} &7from &e{from}&7 ({ago} ago):&r {message}");
        define("mailCleared", "{prefix}&aMailbox cleared.");
        define("mailDeleted", "{prefix}&aMail #{index} deleted.");
        define("mailNotFound", "{prefix}&cMail #{index} not found.");
        define("mailBoxFull", "{prefix}&cThe mailbox of {player} is full.");
        define("mailTooLong", "{prefix}&cMail too long (max {max} characters).");

        // ---------------------------------------------------------------- inventory
        define("clearInvSuccess", "{prefix}&aYour inventory has been cleared.");
        define("clearInvOther", "{prefix}&aCleared the inventory of &e{player}&a.");
        define("invseeTaken", "{prefix}&aTook &e{count}x {item}&a from &e{player}&a.");
        define("invseeSameWorld", "{prefix}&cThat player is in another world.");
        define("trashOpened", "{prefix}&7Trash opened - items inside are destroyed on close.");

        // ---------------------------------------------------------------- kits
        define("kitListHeader", "{prefix}&6Available kits: &e{kits}");
        define("kitListEmpty", "{prefix}&7No kits available.");
        define("kitClaimed", "{prefix}&aYou received kit '&e{name}&a'.");
        define("kitNotFound", "{prefix}&cKit '&e{name}&c' not found.");
        define("kitOnCooldown", "{prefix}&cKit '&e{name}&c' is on cooldown for another &e{duration}&c.");
        define("kitAlreadyClaimed", "{prefix}&cKit '&e{name}&c' can only be claimed once.");
        define("kitCreated", "{prefix}&aKit '&e{name}&a' created with &e{count}&a items.");
        define("kitDeleted", "{prefix}&aKit '&e{name}&a' deleted.");
        define("kitEmptyInventory", "{prefix}&cYour inventory is empty - put the kit items in first.");

        // ---------------------------------------------------------------- economy
        define("walletSelf", "{prefix}&6Your balance: &e{balance} {currency}");
        define("walletOther", "{prefix}&6Balance of {player}: &e{balance} {currency}");
        define("walletSet", "{prefix}&aBalance of &e{player}&a set to &e{balance} {currency}&a.");
        define("walletChanged", "{prefix}&aBalance of &e{player}&a is now &e{balance} {currency}&a.");
        define("paySent", "{prefix}&aYou sent &e{amount} {currency}&a to &e{player}&a.");
        define("payReceived", "{prefix}&aYou received &e{amount} {currency}&a from &e{player}&a.");
        define("paySelf", "{prefix}&cYou cannot pay yourself.");
        define("payInvalidAmount", "{prefix}&cInvalid amount.");
        define("baltopHeader", "{prefix}&6==== Top balances ====");
        define("baltopEntry", "&6#{rank} &e{player}&7: &e{balance} {currency}");
        define("baltopEmpty", "{prefix}&7No balances recorded yet.");
        define("economyDisabled", "{prefix}&cEconomy is not available.");

        // ---------------------------------------------------------------- moderation
        define("warnIssued", "{prefix}&aWarned &e{player}&a ({count} warnings): &7{reason}");
        define("warnNotify", "{prefix}&cYou have been warned by &e{by}&c: &7{reason} &8({count} warnings)");
        define("warnListHeader", "{prefix}&6Warnings of {player} (&e{count}&6):");
        define("warnListEntry", "&8 #{index} &7by &e{by}&7, {ago} ago: &f{reason}");
        define("warnListEmpty", "{prefix}&7{player} has no warnings.");
        define("warnsCleared", "{prefix}&aCleared all warnings of &e{player}&a.");
        define("banIssued", "{prefix}&aBanned &e{player}&a for &e{minutes}&a minutes: &7{reason}");
        define("banIssuedPermanent", "{prefix}&aBanned &e{player}&a permanently: &7{reason}");
        // The Java \n escapes become real line breaks in the string, and Gson writes them back to
        // messages.json as \n escapes.
        define("banKickScreen",
                "&cYou are banned from this server!\n&7Reason: &f{reason}\n&7Remaining: &f{remaining}");
        define("banPermanentTag", "permanent");
        define("unbanDone", "{prefix}&aBan of &e{player}&a lifted.");
        define("notBanned", "{prefix}&7{player} is not banned.");
        define("warnAutoBanned",
                "{prefix}&c{player} reached {count} warnings and was auto-banned for &e{minutes}&c minutes.");
        // Plain text with no prefix or color codes.
        define("warnAutoBanReason", "Too many warnings");

        // ---------------------------------------------------------------- broadcasts
        define("afkNowAfk", "&7* {player} is now AFK.");
        define("afkNoLongerAfk", "&7* {player} is no longer AFK.");
        define("vanishEnabled", "{prefix}&aYou are now invisible.");
        define("vanishDisabled", "{prefix}&cYou are visible again.");
        define("vanishReminder", "{prefix}&7Reminder: you are still vanished.");
        define("joinMessage", "&e{player} &ajoined the server.");
        define("quitMessage", "&e{player} &7left the server.");
        define("firstJoinMessage", "&d* Welcome &e{player}&d to the server! *");
        define("motdHeader", "&6==== &eWelcome to {server} &6====");
        define("rulesHeader", "&6==== &eServer rules &6====");
        define("discordHeader", "&6Join our Discord:");

        // ---------------------------------------------------------------- deaths
        define("deathGeneric", "&7{player} died.");
        define("deathByPlayer", "&7{player} was slain by {killer}.");
        define("deathFall", "&7{player} fell to their death.");
        define("deathDrowning", "&7{player} drowned.");
        define("deathFire", "&7{player} burned to death.");
        define("deathLava", "&7{player} tried to swim in lava.");
        define("deathSuffocation", "&7{player} suffocated.");
        define("deathVoid", "&7{player} fell out of the world.");
        define("deathExplosion", "&7{player} blew up.");
        define("deathProjectile", "&7{player} was shot.");
        define("deathPoison", "&7{player} succumbed to poison.");
        define("deathStarvation", "&7{player} starved to death.");
        define("deathEntity", "&7{player} was killed.");

        // ---------------------------------------------------------------- misc
        define("playtimeReward", "{prefix}&aYou received a reward for &e{minutes}&a minutes of playtime!");
        define("reloaded", "{prefix}&aConfiguration and messages reloaded.");
        define("aliasAdded", "{prefix}&aAlias '&e/{name}&a' -> '&e{command}&a' registered.");
        // {name} follows a literal slash, so the caller passes the alias without one; a name that
        // already has one prints "//".
        define("aliasRemoved", "{prefix}&aAlias '&e/{name}&a' removed (full removal after restart).");
        define("aliasExists", "{prefix}&cAlias or command '&e{name}&c' already exists.");
        define("aliasNotFound", "{prefix}&cAlias '&e{name}&c' not found.");
        define("aliasListHeader", "{prefix}&6Aliases (&e{count}&6):");
        define("aliasListEntry", "&8 - &e/{name} &7-> &f{command}");
    }

    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Starts as a copy of the defaults, so raw and msg return text even if load is never called.
     * load replaces this reference with a new map instead of changing the old one.
     */
    private Map<String, String> current = new LinkedHashMap<>(DEF);

    /** Loads messages.json, adds newly introduced keys and writes the file back. */
    public void load(Path dir) {
        // The merge begins from the defaults in define order. File entries then overwrite values
        // in place, keys found only in the file are appended at the end, and keys absent from the
        // file keep their default text.
        Map<String, String> merged = new LinkedHashMap<>(DEF);
        // The file always sits directly inside the given directory under the fixed name
        // messages.json.
        Path file = dir.resolve("messages.json");
        try {
            // When the file is missing, nothing is read, and the write below creates it with the
            // defaults alone.
            if (Files.exists(file)) {
                String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                // A TypeToken carries the generic Map<String, String> type to Gson, which a plain
                // Map.class could not do. Gson returns null for an empty document, which the next
                // check handles.
                Map<String, String> fromFile = gson.fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
                if (fromFile != null) {
                    // Only the parsed values are copied into merged, and the defaults map itself
                    // is never changed.
                    merged.putAll(fromFile);
                }
            }
            // Creates the directory tree if it is missing so that the write below can succeed on a
            // first run. Reading happens first because it is guarded by the existence check.
            Files.createDirectories(dir);
            // Rewriting the file adds keys defined since the file was last saved and reformats it
            // in Gson's pretty style. Overrides and extra keys from the file are kept because they
            // are already in merged.
            Files.write(file, gson.toJson(merged).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
        // This runs even after a failure in the try block, and the map it installs depends on
        // where the failure happened. If the read or parse fails, merged still holds only the
        // defaults. If only the write fails, merged already includes the file's overrides.
        this.current = merged;
    }

    /** Replaces {key} placeholders given as flat key/value pairs. */
    public String raw(String key, String... replacements) {
        // An unknown key yields a visible red marker naming that key instead of throwing, and the
        // marker still passes through the placeholder loop.
        String text = current.getOrDefault(key, "&cMissing message: " + key);
        // Replacements are read as (name, value) pairs, and an odd trailing element is ignored.
        // With three arguments, i=0 uses elements 0 and 1; then i=2 fails 2+1<3, so element 2 is
        // skipped. Pairs are applied in order, so a value containing a later pair's placeholder is
        // replaced too: ("cost", "{currency}", "currency", "coins") ends with "coins" in both
        // spots.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            // String.replace substitutes every occurrence, not just the first. A null value
            // becomes an empty string, while a null name becomes the literal placeholder {null}.
            text = text.replace("{" + replacements[i] + "}", replacements[i + 1] == null ? "" : replacements[i + 1]);
        }
        // Expanding {prefix} after the caller's pairs means a {prefix} inside a passed value is
        // also expanded. The empty fallback only applies if the active map has no "prefix" key at
        // all.
        text = text.replace("{prefix}", current.getOrDefault("prefix", ""));
        return text;
    }

    /** Parses a message key into a colored message. */
    public Message msg(String key, String... replacements) {
        // All placeholder work happens in raw, and the finished string is then given to Fmt.parse,
        // which builds the Message.
        return Fmt.parse(raw(key, replacements));
    }
}
