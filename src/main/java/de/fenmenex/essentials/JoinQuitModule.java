/*
 * Handles join and quit side effects and three text commands. An outbound packet filter recognises
 * the built-in joined/left world chat messages when suppression is configured. onJoin sends a
 * custom join broadcast and schedules the MOTD, first-join teleport and starter kit. onQuit
 * broadcasts a quit message. Both share joinedSession, which onJoin stamps and onQuit clears. The
 * commands and the MOTD go through sendText, which picks a line list, sends a header and fills in
 * placeholders.
 */
package de.fenmenex.essentials;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interface_.ServerMessage;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.event.events.player.AddPlayerToWorldEvent;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** /motd /rules /discord + suppressed/custom join-quit messages and a first-join starter kit. */
public class JoinQuitModule {

    private final FenmenexEssentials plugin;
    /**
     * Maps a player UUID to the time in ms of their last fresh join. onQuit removes the entry.
     */
    private final ConcurrentHashMap<UUID, Long> joinedSession = new ConcurrentHashMap<>();

    public JoinQuitModule(FenmenexEssentials plugin) { this.plugin = plugin; }

    public void register() {
        plugin.registerCommand("motd", name -> new TextCommand(plugin, "motd", name, "Show the message of the day"));
        plugin.registerCommand("rules", name -> new TextCommand(plugin, "rules", name, "Show the server rules"));
        plugin.registerCommand("discord", name -> new TextCommand(plugin, "discord", name, "Show the Discord invite"));
    }

    /** Hide the default "joined/left the world" server messages when configured. */
    public void registerPacketFilter() {
        // Returns true only while suppression is enabled and the packet is a ServerMessage with
        // one of the two join/left ids. Any other packet or any exception returns false.
        PacketAdapters.registerOutbound((PacketHandler handler, Packet packet) -> {
            try {
                if (!plugin.config().joinQuit.suppressDefaultMessages) return false;
                if (!(packet instanceof ServerMessage sm)) return false;
                if (sm.message == null || sm.message.messageId == null) return false;
                String id = sm.message.messageId;
                return id.equals("server.general.playerJoinedWorld") || id.equals("server.general.playerLeftWorld");
            } catch (Exception e) { return false; }
        });
    }

    /**
     * The built-in broadcast is turned off whenever a custom message is used as well, so players
     * do not see two join lines.
     */
    public void onJoin(AddPlayerToWorldEvent e, PlayerRef pr, PlayerData data, boolean firstJoin, boolean freshSession) {
        EssConfig.JoinQuitConfig jq = plugin.config().joinQuit;
        if (jq.suppressDefaultMessages || jq.customJoinMessage) {
            try { e.setBroadcastJoinMessage(false); } catch (Exception ignored) {}
        }
        // A later placement in the same session (a change of world) sends no join message or MOTD.
        if (!freshSession) return;
        // Ignore repeated joins of the same player within 5 seconds.
        Long prev = joinedSession.put(pr.getUuid(), System.currentTimeMillis());
        // The timestamp is stored before this check, so even a skipped join refreshes it. With a
        // previous join at t, a join at t+3000 is skipped and one at t+6000 proceeds.
        if (prev != null && System.currentTimeMillis() - prev < 5000) return;

        // Vanished players skip only the broadcast. MOTD, teleport and kit still follow.
        boolean vanished = plugin.players().get(pr.getUuid()).vanished;
        if (jq.customJoinMessage && !vanished) {
            Message msg = firstJoin && jq.firstJoinMessage
                    ? plugin.messages().msg("firstJoinMessage", "player", pr.getUsername())
                    : plugin.messages().msg("joinMessage", "player", pr.getUsername());
            // Sent to every online player, including the one joining.
            for (PlayerRef other : Universe.get().getPlayers()) other.sendMessage(msg);
        }
        // A negative delay is clamped, so -3 runs the MOTD immediately.
        if (jq.showMotdOnJoin) {
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                try { if (pr.isValid()) sendText(plugin, pr, "motd"); } catch (Exception ignored) {}
            }, Math.max(0, jq.motdDelaySeconds), TimeUnit.SECONDS);
        }
        if (firstJoin) {
            // The spawn is checked here and again inside the task, because it may be removed
            // during the 2-second delay.
            if (jq.teleportFirstJoinSpawn && plugin.spawnsModule().firstJoinSpawn() != null) {
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    try {
                        Loc first = plugin.spawnsModule().firstJoinSpawn();
                        if (first != null && pr.isValid()) {
                            plugin.tp().runOnPlayerWorld(pr,
                                    (r, st, w) -> plugin.tp().teleport(r, st, w, pr, first));
                        }
                    } catch (Exception ignored) {}
                }, 2, TimeUnit.SECONDS);
            }
            // Scheduled at 3 seconds, one second after the first-join teleport.
            if (jq.giveStarterKit) {
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    try { if (pr.isValid()) plugin.kitsModule().giveKitRaw(pr, "starter"); } catch (Exception ignored) {}
                }, 3, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Removing the entry means a rejoin is handled as fresh even within the 5-second window.
     */
    public void onQuit(PlayerRef pr, PlayerData data) {
        joinedSession.remove(pr.getUuid());
        if (plugin.config().joinQuit.customQuitMessage && !data.vanished) {
            Message msg = plugin.messages().msg("quitMessage", "player", pr.getUsername());
            for (PlayerRef other : Universe.get().getPlayers()) {
                // Everyone except the quitting player receives the message.
                if (!other.getUuid().equals(pr.getUuid())) other.sendMessage(msg);
            }
        }
    }

    /**
     * Any value other than "rules" or "discord" falls back to the MOTD lines and header.
     */
    static void sendText(FenmenexEssentials plugin, PlayerRef player, String which) {
        EssConfig.MotdConfig m = plugin.config().motd;
        List<String> lines;
        String headerKey;
        switch (which) {
            case "rules" -> { lines = m.rulesLines; headerKey = "rulesHeader"; }
            case "discord" -> { lines = m.discordLines; headerKey = "discordHeader"; }
            default -> { lines = m.motdLines; headerKey = "motdHeader"; }
        }
        player.sendMessage(plugin.messages().msg(headerKey, "server", m.serverName));
        // Placeholders are replaced before Fmt.parse. The player count is read again for each
        // line.
        for (String l : lines) {
            player.sendMessage(Fmt.parse(l.replace("{player}", player.getUsername())
                    .replace("{server}", m.serverName)
                    .replace("{playercount}", String.valueOf(Universe.get().getPlayerCount()))));
        }
    }

    /**
     * The same which string serves as the command key and as the sendText selector.
     */
    public static class TextCommand extends EssCommand {
        private final String which;
        public TextCommand(FenmenexEssentials plugin, String which, String name, String desc) {
            super(plugin, which, name, desc); this.which = which;
        }
        @Override
        protected void exec(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef playerRef, World world) { sendText(plugin, playerRef, which); }
    }
}
