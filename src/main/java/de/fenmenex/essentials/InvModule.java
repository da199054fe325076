/*
 * Adds three inventory commands: a throwaway trash container, a page listing another player's
 * occupied inventory slots, and commands that clear a player's containers. register hands each
 * command factory to the plugin, which calls it with the name the command is registered under. The
 * invsee page keeps the slots it listed. A Take click from an operator re-reads that slot, moves
 * the stack to the viewer, puts back what does not fit, and then opens a fresh page so the list
 * matches the inventory again. Both target lookups match the name exactly, ignoring case, and
 * require the target to be in the caller's world.
 */
package de.fenmenex.essentials;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.entity.entities.player.windows.ContainerWindow;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Registers /invsee, /clearinv and /trash; each factory receives the registered command name and
 * builds the command with it.
 */
public class InvModule {

    /**
     * Shared with every command built here, which use it for config flags, message lookup and
     * operator checks.
     */
    private final FenmenexEssentials plugin;

    public InvModule(FenmenexEssentials plugin) {
        this.plugin = plugin;
    }

    /**
     * Each lambda passes the fixed key ("invsee", "clearinv", "trash") and the registered name to
     * EssCommand separately, so the key stays stable whatever name the plugin chooses.
     */
    public void register() {
        plugin.registerCommand("invsee", name -> new InvseeCommand(plugin, name));
        plugin.registerCommand("clearinv", name -> new ClearInvCommand(plugin, name));
        plugin.registerCommand("trash", name -> new TrashCommand(plugin, name));
    }

    // =========================================================================
    //  /trash -- throwaway storage that is cleared on close
    // =========================================================================
    public static class TrashCommand extends EssCommand {
        public TrashCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "trash", name, "Open a trash container (emptied on close)");
        }

        @Override
        protected void exec(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef playerRef, World world) {
            // Without a Player component the command stops without sending any message.
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) return;
            // A 27-slot container that exists only in this window; whatever is left
            // in it is cleared when the window closes.
            SimpleItemContainer trash = new SimpleItemContainer((short) 27);
            // Opens the inventory page with the trash window attached, so the player can move
            // items from their own inventory into the new container.
            player.getPageManager().setPageWithWindows(ref, store, Page.Inventory, true,
                    new Window[]{new TrashWindow(trash)});
            // Sent after the page is opened, so a failure in setPageWithWindows skips the message.
            context.sendMessage(plugin.messages().msg("trashOpened"));
        }
    }

    /** Container window that empties its items whenever it closes. */
    public static class TrashWindow extends ContainerWindow {
        public TrashWindow(ItemContainer container) { super(container); }

        /**
         * The container is cleared before super.onClose0 runs, so the base close logic already
         * sees it empty. A failing clear is swallowed so the base close still runs.
         */
        @Override
        public void onClose0(Ref<EntityStore> ref, ComponentAccessor<EntityStore> componentAccessor) {
            try { getItemContainer().clear(); } catch (Exception ignored) {}
            super.onClose0(ref, componentAccessor);
        }
    }

    // =========================================================================
    //  /invsee -- view another player's inventory (operators can take items).
    // =========================================================================
    public static class InvseeCommand extends EssCommand {
        /**
         * Taken as a plain string and resolved to an online player inside exec.
         */
        private final RequiredArg<String> playerArg =
                withRequiredArg("player", "Target player", ArgTypes.STRING);

        public InvseeCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "invsee", name, "View another player's inventory (read-only, for trading)");
        }

        @Override
        protected void exec(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef playerRef, World world) {
            // Operators always pass. Other players pass only when config invsee.playersEnabled is
            // set.
            if (!plugin.isOp(playerRef.getUuid()) && !plugin.config().invsee.playersEnabled) {
                context.sendMessage(plugin.messages().msg("featureNotEnabled")); return;
            }
            String name = context.get(playerArg);
            // EXACT_IGNORE_CASE means "alex" finds "Alex" but "ale" finds nobody.
            PlayerRef target = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
            if (target == null) { context.sendMessage(plugin.messages().msg("playerNotFound", "player", name)); return; }
            Ref<EntityStore> targetRef = target.getReference();
            // The same-world check matters because the target's Player component is then read from
            // the viewer's store, which holds only entities of that world.
            if (targetRef == null || !targetRef.isValid() || !target.getWorldUuid().equals(playerRef.getWorldUuid())) {
                context.sendMessage(plugin.messages().msg("invseeSameWorld")); return;
            }
            Player viewer = store.getComponent(ref, Player.getComponentType());
            Player targetPlayer = store.getComponent(targetRef, Player.getComponentType());
            // Either component missing ends the command without a message.
            if (viewer == null || targetPlayer == null) return;
            // The page captures the target's Player object and ref now. Later refreshes re-read
            // the Player from the store.
            viewer.getPageManager().openCustomPage(ref, store,
                    new InvseePage(playerRef, plugin, target.getUsername(), targetPlayer, targetRef));
        }
    }

    /** Event data for the invsee page (carries which entry was clicked). */
    public static class InvseeEventData {
        /**
         * Both keys arrive as strings. Index is turned into an int by parseInt, so any unparsable
         * value becomes -1 and is later rejected by the range check in handleDataEvent.
         */
        public static final BuilderCodec<InvseeEventData> CODEC = BuilderCodec.<InvseeEventData>builder(
                        InvseeEventData.class, InvseeEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING, true),
                        (d, v) -> d.action = v, d -> d.action).add()
                .append(new KeyedCodec<>("Index", Codec.STRING, true),
                        (d, v) -> d.index = parseInt(v), d -> String.valueOf(d.index)).add()
                .build();
        /**
         * For example, "3" gives 3, while "abc" or null gives -1.
         */
        private static int parseInt(String s) { try { return Integer.parseInt(s); } catch (Exception e) { return -1; } }
        /**
         * With these defaults, an event that lacks the keys carries no action and an out-of-range
         * index.
         */
        private String action = "";
        private int index = -1;
    }

    /**
     * Lists the target's occupied slots. Operators get a "Take" button per entry
     * that moves the stack to them; everyone else sees the list read-only.
     */
    public static class InvseePage extends InteractiveCustomUIPage<InvseeEventData> {
        private final FenmenexEssentials plugin;
        private final String targetName;
        private final Player targetPlayer;
        private final PlayerRef viewerRef;
        private final Ref<EntityStore> targetRef;
        /**
         * Rebuilt on every build. A Take event's Index is a position in this list as it stood at
         * the last build.
         */
        private final List<Entry> entries = new ArrayList<>();

        public InvseePage(PlayerRef viewerRef, FenmenexEssentials plugin, String targetName,
                          Player targetPlayer, Ref<EntityStore> targetRef) {
            super(viewerRef, CustomPageLifetime.CanDismiss, InvseeEventData.CODEC);
            this.plugin = plugin; this.targetName = targetName; this.targetPlayer = targetPlayer;
            this.viewerRef = viewerRef; this.targetRef = targetRef;
        }

        /** One occupied inventory slot, remembered so a click can act on it later. */
        private static class Entry {
            /**
             * The container and slot let a click re-read the live stack. itemId is kept to notice
             * whether the slot has changed since the list was built.
             */
            final ItemContainer container; final short slot; final String itemId; final int quantity;
            Entry(ItemContainer c, short s, String id, int qty) { container = c; slot = s; itemId = id; quantity = qty; }
        }

        /**
         * Walks slots 0 up to capacity minus 1 and records only non-empty stacks. An exception on
         * one slot skips just that slot.
         */
        private void collect(ItemContainer container, List<Entry> out) {
            if (container == null) return;
            for (short i = 0; i < container.getCapacity(); i++) {
                try {
                    ItemStack stack = container.getItemStack(i);
                    if (stack == null || stack.isEmpty()) continue;
                    out.add(new Entry(container, i, stack.getItemId(), stack.getQuantity()));
                } catch (Exception ignored) {}
            }
        }

        /**
         * The grid and entries are cleared first, then filled from the hotbar, storage, backpack
         * and armor in that order. For example, two hotbar stacks become entries 0 and 1, and the
         * first storage stack becomes entry 2.
         */
        @Override
        public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events,
                          Store<EntityStore> store) {
            cmd.append("Pages/GesInvseePage.ui");
            cmd.set("#PageTitle.Text", "Inventory of " + targetName + " (view only)");
            cmd.clear("#InvGrid");
            entries.clear();
            try {
                Inventory inv = targetPlayer.getInventory();
                collect(inv.getHotbar(), entries);
                collect(inv.getStorage(), entries);
                collect(inv.getBackpack(), entries);
                collect(inv.getArmor(), entries);
            } catch (Exception ignored) {}
            // With nothing to list, only the inline message is added and no buttons or event
            // bindings exist.
            if (entries.isEmpty()) {
                cmd.appendInline("#InvGrid",
                    "Group #EmptyMsg { Anchor: (Height: 60); LayoutMode: CenterMiddle;"
                    + " Label { Style: (FontSize: 14, TextColor: #7caacc, HorizontalAlignment: Center, VerticalAlignment: Center); Text: \"This inventory is empty.\"; } }");
                return;
            }
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                // The child index matches i because the grid was cleared above and rows are
                // appended in list order.
                String row = "#InvGrid[" + i + "]";
                cmd.append("#InvGrid", "Pages/GesInvseeRow.ui");
                cmd.set(row + " #ItemIcon.ItemId", e.itemId);
                // For example, quantity 5 of an id "Wood_Log" shows as "5x Wood Log".
                cmd.set(row + " #ItemLabel.Text", e.quantity + "x " + e.itemId.replace('_', ' '));
                // Take = OPERATOR click -> pull this stack to the viewer. Players see read-only.
                if (plugin.isOp(viewerRef.getUuid())) {
                    // The button sends Action "take" and Index i as strings. InvseeEventData.CODEC
                    // decodes them, and handleDataEvent looks the entry up again.
                    cmd.append(row + " #TakeBtnSlot", "Pages/BasicTextButton.ui");
                    cmd.set(row + " #TakeBtnSlot[0].TextSpans", Message.raw("Take").color(Color.ORANGE));
                    events.addEventBinding(CustomUIEventBindingType.Activating, row + " #TakeBtnSlot[0]",
                            EventData.of("Action", "take").append("Index", String.valueOf(i)), false);
                }
            }
        }

        @Override
        public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, InvseeEventData data) {
            // Every guard below returns silently. Operator status is checked again at click time,
            // not only when the button was built.
            if (!"take".equals(data.action)) return;            // read-only otherwise
            if (!plugin.isOp(viewerRef.getUuid())) return;
            // The index must lie within the entries collected by the last build.
            if (data.index < 0 || data.index >= entries.size()) return;
            if (targetRef == null || !targetRef.isValid()) return;
            Entry e = entries.get(data.index);
            try {
                // Only act if the slot still holds the same item we saw (avoid stale indices).
                ItemStack current = e.container.getItemStack(e.slot);
                // Only the item id is compared, so a changed quantity still passes. If the page
                // saw 10 and the slot now holds 7, those 7 are moved.
                if (current == null || current.isEmpty() || !current.getItemId().equals(e.itemId)) return;
                // The slot is emptied before the stack is given, so the stack is never in both
                // inventories at once.
                e.container.removeItemStackFromSlot(e.slot);
                // Given to the viewer, whose ref and store this event received.
                ItemStackTransaction txn = Player.giveItem(current, ref, store);
                ItemStack remainder = txn != null ? txn.getRemainder() : null;
                // For example, with current 16 and a remainder of 4, the 4 go back into the same
                // slot and the message reports 12.
                int taken = current.getQuantity();
                if (remainder != null && !remainder.isEmpty()) {
                    // Inventory full: put the leftover back so nothing is lost.
                    e.container.addItemStackToSlot(e.slot, remainder);
                    taken -= remainder.getQuantity();
                }
                // Sent only after a transfer attempt. Any exception skips the message but still
                // schedules the refresh.
                viewerRef.sendMessage(plugin.messages().msg("invseeTaken",
                        "count", String.valueOf(taken),
                        "item", current.getItemId(), "player", targetName));
            } catch (Exception ignored) {}
            // Refresh the view so taken items disappear.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                // Runs 250 ms later on the scheduled executor. Viewer and target are validated
                // again because either may have left in the meantime.
                try {
                    if (!viewerRef.isValid() || targetRef == null || !targetRef.isValid()) return;
                    // The callback receives the viewer's ref and store and opens a new page, whose
                    // build collects the entries again.
                    plugin.tp().runOnPlayerWorld(viewerRef, (vr, vs, w) -> {
                        Player vp = vs.getComponent(vr, Player.getComponentType());
                        // The target's Player is read from the viewer's current store. If the
                        // target is no longer in it, the result is null and no refresh happens.
                        Player tp = vs.getComponent(targetRef, Player.getComponentType());
                        if (vp == null || tp == null) return;
                        vp.getPageManager().openCustomPage(vr, vs,
                                new InvseePage(viewerRef, plugin, targetName, tp, targetRef));
                    });
                } catch (Exception ignored) {}
            }, 250, TimeUnit.MILLISECONDS);
        }
    }

    // =========================================================================
    //  /clearinv -- clear your own (or another player's, OP) inventory.
    // =========================================================================
    public static class ClearInvCommand extends EssCommand {
        /**
         * The variant with a player argument is handled by ClearInvOtherCommand.
         */
        public ClearInvCommand(FenmenexEssentials plugin, String name) {
            super(plugin, "clearinv", name, "Clear your own inventory");
            addUsageVariant(new ClearInvOtherCommand(plugin));
        }
        @Override
        protected void exec(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef playerRef, World world) {
            // Same gate as invsee, using config clearinv.playersEnabled.
            if (!plugin.isOp(playerRef.getUuid()) && !plugin.config().clearinv.playersEnabled) {
                context.sendMessage(plugin.messages().msg("featureNotEnabled")); return;
            }
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) return;
            Inventory inv = player.getInventory();
            // Each container is cleared in its own try, so one failure does not stop the rest.
            // Hotbar, storage, backpack and utility are cleared; armor is not touched.
            try { inv.getHotbar().clear(); } catch (Exception ignored) {}
            try { inv.getStorage().clear(); } catch (Exception ignored) {}
            try { inv.getBackpack().clear(); } catch (Exception ignored) {}
            try { inv.getUtility().clear(); } catch (Exception ignored) {}
            context.sendMessage(plugin.messages().msg("clearInvSuccess"));
        }
    }

    public static class ClearInvOtherCommand extends EssCommand {
        private final RequiredArg<String> playerArg =
                withRequiredArg("player", "Target player", ArgTypes.STRING);
        /**
         * Uses the three-argument EssCommand constructor, passing only the key and description.
         */
        public ClearInvOtherCommand(FenmenexEssentials plugin) {
            // No command name is passed here; access is decided by the operator check in
            // exec.
            super(plugin, "clearinv", "Clear another player's inventory (OP)");
        }
        @Override
        protected void exec(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                            PlayerRef playerRef, World world) {
            // Requires operator status whatever the config says.
            if (!plugin.isOp(playerRef.getUuid())) {
                context.sendMessage(plugin.messages().msg("noPermission")); return;
            }
            String name = context.get(playerArg);
            PlayerRef target = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
            // A missing target, an invalid ref and a different world all produce the same
            // invseeSameWorld message.
            if (target == null || target.getReference() == null || !target.getReference().isValid()
                    || !target.getWorldUuid().equals(playerRef.getWorldUuid())) {
                context.sendMessage(plugin.messages().msg("invseeSameWorld")); return;
            }
            // Reading the target from the caller's store relies on the same-world check above.
            Player tp = store.getComponent(target.getReference(), Player.getComponentType());
            if (tp == null) return;
            Inventory inv = tp.getInventory();
            try { inv.getHotbar().clear(); } catch (Exception ignored) {}
            try { inv.getStorage().clear(); } catch (Exception ignored) {}
            try { inv.getBackpack().clear(); } catch (Exception ignored) {}
            try { inv.getUtility().clear(); } catch (Exception ignored) {}
            // The caller gets clearInvOther naming the target, and the target gets the same
            // clearInvSuccess text as for a self-clear.
            context.sendMessage(plugin.messages().msg("clearInvOther", "player", target.getUsername()));
            target.sendMessage(plugin.messages().msg("clearInvSuccess"));
        }
    }
}
