package de.fenmenex.essentials;

import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Optional always-on balance HUD.
 *
 * Never shown when the economy is merchant-backed. Otherwise the balance-hud
 * config key decides: "off", "on", or anything else (auto) shows it only when
 * the economy is not external.
 */
public class BalanceHudModule {

    private final FenmenexEssentials plugin;
    private final ConcurrentHashMap<UUID, BalanceHud> activeHuds = new ConcurrentHashMap<>();

    public BalanceHudModule(FenmenexEssentials plugin) {
        this.plugin = plugin;
    }

    /** Whether the HUD feature applies at all in the current backend mode. */
    public boolean active() {
        // Hidden entirely in merchant mode, regardless of the balance-hud setting.
        if (plugin.economy().isMerchantBacked()) return false;
        String mode = plugin.config().economy.balanceHud;
        if ("off".equalsIgnoreCase(mode)) return false;
        if ("on".equalsIgnoreCase(mode)) return true;
        // Any value other than on or off is auto. In auto mode the HUD shows only when the economy
        // is not external.
        return !plugin.economy().isExternal(); // auto: HUD only without an external economy
    }

    public void onJoin(PlayerRef ref) {
        if (!active()) return;
        try {
            BalanceHud hud = new BalanceHud(ref,
                    plugin.economy().getBalance(ref.getUuid()),
                    plugin.economy().currency(),
                    plugin.config().economy.balanceHudCorner);
            // Once a HUD is stored here, tick updates it instead of creating another one.
            activeHuds.put(ref.getUuid(), hud);
            hud.show();
        } catch (Exception ignored) {
        }
    }

    public void onQuit(UUID uuid) {
        activeHuds.remove(uuid);
    }

    /** Re-show all HUDs at (possibly changed) positions from config. */
    public void repositionAll() {
        // Emptying the map first makes onJoin build fresh HUDs, which read the current corner
        // setting.
        activeHuds.clear();
        for (PlayerRef ref : Universe.get().getPlayers()) {
            onJoin(ref);
        }
    }

    /** Push balance changes to open HUDs and show missing ones. */
    public void tick() {
        if (!active()) {
            // The map is emptied while the feature is inactive. If it becomes active again, tick
            // rebuilds every HUD through onJoin.
            activeHuds.clear();
            return;
        }
        for (PlayerRef ref : Universe.get().getPlayers()) {
            try {
                UUID u = ref.getUuid();
                BalanceHud hud = activeHuds.get(u);
                if (hud == null) {
                    // A new HUD already holds the current balance, so there is no update for it
                    // this tick.
                    onJoin(ref);
                    continue;
                }
                long bal = plugin.economy().getBalance(u);
                // A UI update is sent only when the balance differs from what the HUD shows. An
                // unchanged balance costs nothing per tick.
                if (bal != hud.shownBalance) {
                    hud.updateBalance(bal);
                }
            } catch (Exception ignored) {
            }
        }
        // Drops HUDs of players who are no longer online.
        activeHuds.keySet().removeIf(u -> Universe.get().getPlayer(u) == null);
    }

    /** The balance HUD element itself. */
    public static class BalanceHud extends CustomUIHud {
        /**
         * Last value pushed to the client. tick compares against it to decide whether an update is
         * needed.
         */
        private long shownBalance;
        private final String currency;
        private final String corner;

        public BalanceHud(PlayerRef ref, long initialBalance, String currency, String corner) {
            super(ref, "gesBalanceHud");
            this.shownBalance = initialBalance;
            this.currency = currency;
            // Null becomes topright, and other values are lower-cased so config case does not
            // matter. Unknown values fall through to the topright anchor.
            this.corner = corner == null ? "topright" : corner.toLowerCase();
        }

        // Configurable corner — topright by default, topleft, or the bottom corners.
        private String anchor() {
            switch (corner) {
                case "topleft": return "Anchor: (Left: 10, Top: 55, Width: 180, Height: 28); ";
                case "bottomleft": return "Anchor: (Left: 10, Bottom: 55, Width: 180, Height: 28); ";
                case "bottomright": return "Anchor: (Right: 10, Bottom: 55, Width: 180, Height: 28); ";
                case "topright":
                default: return "Anchor: (Right: 10, Top: 55, Width: 180, Height: 28); ";
            }
        }

        @Override
        protected void build(UICommandBuilder cmd) {
            // The label text sits inside a quoted Text value in this inline markup, so it goes
            // through escapeUI.
            cmd.appendInline(null,
                    "Group #GesBalanceHud { "
                            + anchor()
                            + "Background: #0a0e12(0.6); Padding: (Horizontal: 8, Vertical: 4); LayoutMode: Right; "
                            + "Label #GesBalanceLabel { Style: (FontSize: 15, TextColor: #E8A93B, RenderBold: true, HorizontalAlignment: End, VerticalAlignment: Center); Text: \""
                            + escapeUI(shownBalance + " " + currency) + "\"; } }");
        }

        public void updateBalance(long newBalance) {
            this.shownBalance = newBalance;
            UICommandBuilder u = new UICommandBuilder();
            // Escaped the same way as in build, so updates and the first render show the same
            // text.
            u.set("#GesBalanceLabel.Text", escapeUI(newBalance + " " + currency));
            update(false, u);
        }
    }

    /**
     * Backslashes and double quotes are removed rather than escaped, so the text cannot end the
     * quoted value. For example, 12 "G" becomes 12 G.
     */
    static String escapeUI(String v) {
        return v.replace("\\", "").replace("\"", "");
    }
}
