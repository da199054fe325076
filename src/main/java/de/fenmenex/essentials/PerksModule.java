/*
 * Provides the perks shop: a chat command opens an interactive page listing the paid perks enabled
 * in the configuration. Operators see every perk as free and also get a panel that moves the
 * balance HUD corner. Button presses come back as PerksEventData through the shared codec.
 * PerksPage.handleDataEvent passes them to the movement module, opens the chat color page, or
 * changes the config. After most actions the page is rebuilt by a reopen scheduled 250 ms later on
 * the player's world, so it shows the new balance and status. ChatColorPage follows the same cycle
 * to buy or reset a permanent chat color.
 */
package de.fenmenex.essentials;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Perks-Shop UI: aktive Vorteile direkt freischalten / stoppen. */
public class PerksModule {

    private final FenmenexEssentials plugin;

    public PerksModule(FenmenexEssentials plugin) {
        this.plugin = plugin;
    }

    public void register() {
        // The factory gets the name the command is registered under, and PerksCommand passes it to
        // EssCommand next to the fixed id "perks".
        plugin.registerCommand("perks", name -> new PerksCommand(plugin, this, name));
    }

    /**
     * Does nothing when the entity has no Player component. A new PerksPage is built on every
     * call, so build reads the current config, balance and toggle state each time.
     */
    void openPage(PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store) {
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return;
        player.getPageManager().openCustomPage(ref, store, new PerksPage(playerRef, plugin, this));
    }

    void openColorPage(PlayerRef playerRef, Ref<EntityStore> ref, Store<EntityStore> store) {
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return;
        player.getPageManager().openCustomPage(ref, store, new ChatColorPage(playerRef, plugin, this));
    }

    /**
     * Runs on the shared scheduled executor, not the caller's thread. It checks that the PlayerRef
     * is still valid and then goes through runOnPlayerWorld before touching the store. Any
     * exception is swallowed, so a failed reopen just leaves the page closed.
     */
    void reopenLater(PlayerRef playerRef) {
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            try {
                if (!playerRef.isValid()) return;
                plugin.tp().runOnPlayerWorld(playerRef, (ref, store, world) -> openPage(playerRef, ref, store));
            } catch (Exception ignored) {
            }
        }, 250, TimeUnit.MILLISECONDS);
    }

    /**
     * Same flow as reopenLater, but it reopens ChatColorPage instead of the perks page.
     */
    void reopenColorLater(PlayerRef playerRef) {
        HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
            try {
                if (!playerRef.isValid()) return;
                plugin.tp().runOnPlayerWorld(playerRef, (ref, store, world) -> openColorPage(playerRef, ref, store));
            } catch (Exception ignored) {
            }
        }, 250, TimeUnit.MILLISECONDS);
    }

    public static class PerksCommand extends EssCommand {
        private final PerksModule module;

        public PerksCommand(FenmenexEssentials plugin, PerksModule module, String name) {
            super(plugin, "perks", name, "Open the perks shop (fly, speed, heal, repair)");
            this.module = module;
        }

        @Override
        protected void exec(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef playerRef, World world) {
            // Command arguments are not read; the command only opens the page for the player who
            // ran it.
            module.openPage(playerRef, ref, store);
        }
    }

    /**
     * Holds the Action and Value strings that the button bindings send. Only the hudcorner and
     * pick bindings set Value. Both pages turn a null action into an empty string before
     * dispatching.
     */
    public static class PerksEventData {
        public static final BuilderCodec<PerksEventData> CODEC = BuilderCodec.builder(PerksEventData.class, PerksEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING, true), (d, v) -> d.action = v, d -> d.action).add()
                .append(new KeyedCodec<>("Value", Codec.STRING, true), (d, v) -> d.value = v, d -> d.value).add()
                .build();
        private String action = "";
        private String value = "";
    }

    public static class PerksPage extends InteractiveCustomUIPage<PerksEventData> {
        private final FenmenexEssentials plugin;

        private final PerksModule module;
        private final PlayerRef playerRef;

        public PerksPage(PlayerRef playerRef, FenmenexEssentials plugin, PerksModule module) {
            // CanDismiss lets the player close the page, and the codec decodes each button event
            // into PerksEventData for handleDataEvent.
            super(playerRef, CustomPageLifetime.CanDismiss, PerksEventData.CODEC);
            this.plugin = plugin;
            this.module = module;
            this.playerRef = playerRef;
        }

        /**
         * One row of the perks grid. When activeToggle is true the button is drawn red for
         * Disable; when it is false the button is green.
         */
        private static class Card {
            final String action;
            final String name;
            final String price;
            final String status;
            final String button;
            final boolean activeToggle;

            Card(String action, String name, String price, String status, String button, boolean activeToggle) {
                this.action = action;
                this.name = name;
                this.price = price;
                this.status = status;
                this.button = button;
                this.activeToggle = activeToggle;
            }
        }

        /**
         * Operator status overrides each enabled flag, so an operator sees all five perks priced
         * as free. Cards are collected into a list first, so the empty case can be detected before
         * anything is appended to the grid.
         */
        public void build(Ref<EntityStore> ref, UICommandBuilder ui, UIEventBuilder ev, Store<EntityStore> store) {
            EssConfig.PaidFeatures pf = plugin.config().paidFeatures;
            boolean op = plugin.isOp(playerRef.getUuid());
            String currency = plugin.economy().currency();
            MovementModule move = plugin.movementModule();

            ui.append("Pages/GesPerksPage.ui");
            ui.set("#PageTitle.Text", "Perks");
            ui.set("#BalanceLabel.Text", "Your balance: " + plugin.economy().getBalance(playerRef.getUuid()) + " " + currency + (op ? "  (OP: everything is free)" : ""));
            // Clearing first makes the grid's children start at index 0, which the #PerksGrid[i]
            // selectors below depend on.
            ui.clear("#PerksGrid");

            List<Card> cards = new ArrayList<>();

            if (pf.fly.enabled || op) {
                // Fly and speed cards show the live toggle state from the movement module, which
                // sets both the status text and the button label.
                boolean active = move.flyActive(playerRef.getUuid());
                cards.add(new Card("fly", "Flight",
                        op ? "free" : pf.fly.costPerMinute + " " + currency + " per minute of flying",
                        active ? "ACTIVE" : "inactive",
                        active ? "Disable" : "Enable",
                        active));
            }
            if (pf.speed.enabled || op) {
                boolean active = move.speedActive(playerRef.getUuid());
                cards.add(new Card("speed", "Speed boost (x" + pf.speed.factor + ")",
                        op ? "free" : pf.speed.costPerMinute + " " + currency + " per minute (runs until disabled!)",
                        active ? "ACTIVE - billing every minute" : "inactive",
                        active ? "Disable" : "Enable",
                        active));
            }
            if (pf.heal.enabled || op) {
                cards.add(new Card("heal", "Heal",
                        op ? "free" : "up to " + pf.heal.costFullHeal + " " + currency + " (proportional to missing health)",
                        "",
                        "Heal now", false));
            }
            if (pf.repair.enabled || op) {
                cards.add(new Card("repair", "Repair held item",
                        op ? "free" : "up to " + pf.repair.costFullRepair + " " + currency + " (proportional to damage)",
                        "",
                        "Repair now", false));
            }
            if (pf.chatColor.enabled || op) {
                // guenstigsten Einstiegspreis ermitteln (guenstigste Farbe)
                String[] current = ChatModule.colorDef(plugin.players().get(playerRef.getUuid()).chatColor);
                // Starts at the all-colors price and lowers it to each color's costOf. For
                // example, an all-colors price of 500 with colors costing 200 and 300 gives "from
                // 200". With no colors defined, the all-colors price is shown.
                long cheapest = pf.chatColor.costAllColors;
                for (String[] c : ChatModule.CHAT_COLORS) {
                    cheapest = Math.min(cheapest, pf.chatColor.costOf(c[0]));
                }
                cards.add(new Card("chatcolor", "Chat color",
                        op ? "free" : "from " + cheapest + " " + currency + " (pay once, keep forever)",
                        "current: " + (current == null ? "standard" : current[2]),
                        "Choose color",
                        false));
            }

            // Reached only for non-operators, because an operator always gets five cards. So this
            // early return never skips the operator panel.
            if (cards.isEmpty()) {
                ui.appendInline("#PerksGrid",
                        "Group #EmptyMsg { Anchor: (Height: 60); LayoutMode: CenterMiddle; "
                                + "Label { Style: (FontSize: 14, TextColor: #7caacc, HorizontalAlignment: Center, VerticalAlignment: Center); Text: \"No perks are enabled on this server.\"; } }");
                return;
            }

            // Card i is appended and then addressed as #PerksGrid[i]. Its button is the only child
            // of its slot, so it is addressed as [0]. The binding sends only Action.
            for (int i = 0; i < cards.size(); i++) {
                Card c = cards.get(i);
                String sel = "#PerksGrid[" + i + "]";
                ui.append("#PerksGrid", "Pages/GesPerkCard.ui");
                ui.set(sel + " #Name.Text", c.name);
                ui.set(sel + " #PriceLabel.Text", c.price);
                ui.set(sel + " #StatusLabel.Text", c.status);
                ui.append(sel + " #ActionBtnSlot", "Pages/BasicTextButton.ui");
                ui.set(sel + " #ActionBtnSlot[0].TextSpans", Message.raw(c.button).color(c.activeToggle ? Color.RED : Color.GREEN));
                ev.addEventBinding(CustomUIEventBindingType.Activating, sel + " #ActionBtnSlot[0]",
                        EventData.of("Action", c.action), false);
            }

            // OP-Bereich: Position des Geld-HUDs umschaltbar (4 Ecken)
            if (op) {
                // The HUD card is appended after every perk card, so its index equals the card
                // count, for example 5 for an operator.
                String os = "#PerksGrid[" + cards.size() + "]";
                ui.append("#PerksGrid", "Pages/GesHudCard.ui");
                ui.set(os + " #HudName.Text", "Money display corner (admin) - current: " + plugin.config().economy.balanceHudCorner);
                String[][] corners = {
                        {"#TLSlot", "topleft", "Top-Left"},
                        {"#TRSlot", "topright", "Top-Right"},
                        {"#BLSlot", "bottomleft", "Bottom-Left"},
                        {"#BRSlot", "bottomright", "Bottom-Right"}
                };
                // Each corner gets its own button, highlighted yellow when it matches the
                // configured corner. Each one sends hudcorner with that corner's key as Value.
                for (String[] corner : corners) {
                    ui.append(os + " " + corner[0], "Pages/BasicTextButton.ui");
                    ui.set(os + " " + corner[0] + "[0].TextSpans", Message.raw(corner[2])
                            .color(corner[1].equals(plugin.config().economy.balanceHudCorner) ? Color.YELLOW : Color.WHITE));
                    ev.addEventBinding(CustomUIEventBindingType.Activating, os + " " + corner[0] + "[0]",
                            EventData.of("Action", "hudcorner").append("Value", corner[1]), false);
                }
            }
        }

        @Override
        public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, PerksEventData data) {
            // A null action becomes an empty string, which falls to the default branch.
            String action = data.action == null ? "" : data.action;
            switch (action) {
                case "fly" -> plugin.movementModule().toggleFly(playerRef);
                case "speed" -> plugin.movementModule().toggleSpeed(playerRef);
                case "heal" -> plugin.movementModule().healPaid(playerRef, ref, store);
                case "repair" -> plugin.movementModule().repairPaid(playerRef, ref, store);
                // Returns without reopenLater, because the color page has already replaced this
                // page.
                case "chatcolor" -> {
                    module.openColorPage(playerRef, ref, store);
                    return;
                }
                case "hudcorner" -> {
                    // Operator status is checked again when the event is handled, rather than
                    // relying on the button being shown only to operators. An accepted value is
                    // saved to the config file, and every balance HUD is repositioned.
                    if (plugin.isOp(playerRef.getUuid()) && data.value != null && !data.value.isEmpty()) {
                        plugin.config().economy.balanceHudCorner = data.value;
                        plugin.saveConfigFile();
                        plugin.balanceHud().repositionAll();
                    }
                }
                // Unknown actions end without reopening the page.
                default -> {
                    return;
                }
            }
            // Reached after fly, speed, heal, repair and hudcorner, including a hudcorner event
            // that was ignored. It rebuilds the page so the balance and status text are up to
            // date.
            module.reopenLater(playerRef);
        }
    }

    public static class ChatColorPage extends InteractiveCustomUIPage<PerksEventData> {
        private final FenmenexEssentials plugin;

        private final PerksModule module;
        private final PlayerRef playerRef;

        public ChatColorPage(PlayerRef playerRef, FenmenexEssentials plugin, PerksModule module) {
            super(playerRef, CustomPageLifetime.CanDismiss, PerksEventData.CODEC);
            this.plugin = plugin;
            this.module = module;
            this.playerRef = playerRef;
        }

        public void build(Ref<EntityStore> ref, UICommandBuilder ui, UIEventBuilder ev, Store<EntityStore> store) {
            EssConfig.ChatColorFeature feature = plugin.config().paidFeatures.chatColor;
            boolean op = plugin.isOp(playerRef.getUuid());
            String currency = plugin.economy().currency();
            // get creates the data if it is missing, so data.chatColor can be read without a null
            // check on data.
            PlayerData data = plugin.players().get(playerRef.getUuid());

            ui.append("Pages/GesChatColorPage.ui");
            ui.set("#PageTitle.Text", "Chat Color");
            ui.set("#BalanceLabel.Text", "Your balance: " + plugin.economy().getBalance(playerRef.getUuid()) + " " + currency
                    + (op ? "  (OP: everything is free)" : ""));
            ui.set("#Info1.Text", "Buy a color once and all your chat messages keep it forever -");
            ui.set("#Info2.Text", "until you buy another color or press 'Standard chat color'.");

            // Row 0 is kept for the free reset entry, so color i goes in row i + 1. For example,
            // the third color (i = 2) is #ColorGrid[3].
            ui.clear("#ColorGrid");
            // Eintrag: zurueck zur Standardfarbe (kostenlos)
            ui.append("#ColorGrid", "Pages/GesColorRow.ui");
            ui.append("#ColorGrid[0] #BtnSlot", "Pages/BasicTextButton.ui");
            // The reset entry is marked active while no color is stored.
            ui.set("#ColorGrid[0] #BtnSlot[0].TextSpans",
                    Message.raw("Standard chat color - free" + (data.chatColor == null ? "  (active)" : "")).color(Color.WHITE));
            ev.addEventBinding(CustomUIEventBindingType.Activating, "#ColorGrid[0] #BtnSlot[0]",
                    EventData.of("Action", "reset"), false);

            // Each CHAT_COLORS entry holds the id at index 0, the display name at index 2, and at
            // index 3 a color string passed to Color.decode. Index 1 is used as an & code in the
            // purchase message.
            for (int i = 0; i < ChatModule.CHAT_COLORS.length; i++) {
                String[] c = ChatModule.CHAT_COLORS[i];
                String sel = "#ColorGrid[" + (i + 1) + "]";
                // The id compared here is the one stored by a pick, which marks the player's
                // current color as active.
                boolean owned = c[0].equals(data.chatColor);
                String price = op ? "free" : feature.costOf(c[0]) + " " + currency;
                ui.append("#ColorGrid", "Pages/GesColorRow.ui");
                ui.append(sel + " #BtnSlot", "Pages/BasicTextButton.ui");
                ui.set(sel + " #BtnSlot[0].TextSpans",
                        Message.raw(c[2] + " - " + price + (owned ? "  (active)" : ""))
                                .color(Color.decode(c[3])));
                ev.addEventBinding(CustomUIEventBindingType.Activating, sel + " #BtnSlot[0]",
                        EventData.of("Action", "pick").append("Value", c[0]), false);
            }
        }

        @Override
        public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, PerksEventData data) {
            PlayerData pd = plugin.players().get(playerRef.getUuid());
            String action = data.action == null ? "" : data.action;

            // Clears the color and notifies the player only when one was set. The page is reopened
            // in both cases.
            if ("reset".equals(action)) {
                if (pd.chatColor != null) {
                    pd.chatColor = null;
                    plugin.players().markDirty(playerRef.getUuid());
                    playerRef.sendMessage(plugin.messages().msg("chatColorReset"));
                }
                module.reopenColorLater(playerRef);
                return;
            }
            // Any action other than reset or pick is ignored, and the page is not reopened.
            if (!"pick".equals(action)) return;
            // colorDef checks the sent Value, and an unknown id ends the event silently.
            String[] sel = ChatModule.colorDef(data.value);
            if (sel == null) return;
            // Picking the color the player already has sends a notice and never charges.
            if (sel[0].equals(pd.chatColor)) {
                playerRef.sendMessage(plugin.messages().msg("chatColorAlready"));
                module.reopenColorLater(playerRef);
                return;
            }
            EssConfig.ChatColorFeature feature = plugin.config().paidFeatures.chatColor;
            boolean op = plugin.isOp(playerRef.getUuid());
            // This check comes after the already-owned check. When the feature is off, a
            // non-operator's pick is dropped without a message.
            if (!feature.enabled && !op) return;
            // Operators pay 0, and a configured price of 0 also skips the withdrawal. If withdraw
            // fails, the player gets the insufficient-funds message, the color stays unchanged and
            // the page is not reopened.
            long price = op ? 0L : feature.costOf(sel[0]);
            if (price > 0 && !plugin.economy().withdraw(playerRef.getUuid(), price)) {
                playerRef.sendMessage(plugin.messages().msg("insufficientFunds",
                        "cost", String.valueOf(price), "currency", plugin.economy().currency()));
                return;
            }
            // The color is stored only after a successful charge. markDirty queues the player data
            // for the next save.
            pd.chatColor = sel[0];
            plugin.players().markDirty(playerRef.getUuid());
            playerRef.sendMessage(plugin.messages().msg("chatColorBought", "color", "&" + sel[1], "name", sel[2]));
            if (price > 0) {
                playerRef.sendMessage(plugin.messages().msg("costCharged", "cost", String.valueOf(price), "currency", plugin.economy().currency()));
            }
            module.reopenColorLater(playerRef);
        }
    }
}
