// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.windows.ContainerWindow;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder.Command;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The page (and windows) a player has open. A custom page is checked as the client would: every appended document
 * must exist under Common/UI/Custom/ on the classpath, and every #Id a command names must stand in one of the
 * page's documents or inline markup. An opened page prints its texts and buttons.
 */
public class PageManager {
    private static final Pattern ID = Pattern.compile("#([A-Za-z][A-Za-z0-9_]*)");
    private static final Pattern TEXT = Pattern.compile("Text: \"([^\"]*)\"");

    private final PlayerRef player;
    private InteractiveCustomUIPage<?> page;
    private Map<String, EventData> bindings = Map.of();
    private List<Window> windows = List.of();

    public PageManager(PlayerRef player) { this.player = player; }

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> newPage) {
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        newPage.build(ref, commands, events, store);
        String name = newPage.getClass().getSimpleName();
        try {
            check(newPage.getClass().getClassLoader(), commands, events);
        } catch (IllegalStateException e) {
            print("page " + name + " failed: " + e.getMessage());
            return;
        }
        page = newPage;
        bindings = events.getBindings();
        print("page " + name + " opened");
        for (Command c : commands.getCommands()) {
            if (c.kind() == UICommandBuilder.Kind.SET && c.selector().endsWith(".Text")) {
                print("  " + c.selector().substring(0, c.selector().length() - 5) + ": " + c.value());
            } else if (c.kind() == UICommandBuilder.Kind.APPEND_INLINE) {
                Matcher m = TEXT.matcher((String) c.value());
                while (m.find()) print("  " + m.group(1));
            }
        }
        for (String selector : bindings.keySet()) print("  button " + selector + ": " + label(commands, selector));
    }

    public void setPageWithWindows(Ref<EntityStore> ref, Store<EntityStore> store, Page kind, boolean canClose,
                                   Window... opened) {
        page = null;
        bindings = Map.of();
        windows = List.of(opened);
        StringBuilder sb = new StringBuilder("page " + kind + " opened with");
        for (Window w : opened) {
            sb.append(w instanceof ContainerWindow cw ? " a window of " + cw.getItemContainer().getCapacity() + " slots"
                    : " a window");
        }
        print(sb.toString());
    }

    /** The player activates a bound button; its event data goes to the open page. */
    public void click(Ref<EntityStore> ref, Store<EntityStore> store, String selector) {
        EventData data = bindings.get(selector);
        if (page == null || data == null) {
            print("nothing to click at " + selector);
            return;
        }
        page.receive(ref, store, data.values());
    }

    /** The player moves a hotbar stack into the open container window. */
    public void put(ItemContainer hotbar, short slot) {
        for (Window w : windows) {
            if (!(w instanceof ContainerWindow cw) || !w.isOpen()) continue;
            ItemStack stack = hotbar.getItemStack(slot);
            short free = cw.getItemContainer().firstEmptySlot();
            if (stack == null || free < 0) break;
            hotbar.removeItemStackFromSlot(slot);
            cw.getItemContainer().addItemStackToSlot(free, stack);
            print("put " + stack + " into the window (" + count(cw.getItemContainer()) + " stacks inside)");
            return;
        }
        print("nothing to put");
    }

    /** The player closes the page and its windows. */
    public void close(Ref<EntityStore> ref, Store<EntityStore> store) {
        for (Window w : windows) {
            w.onClose0(ref, store);
            if (w instanceof ContainerWindow cw) print("window closed with " + count(cw.getItemContainer()) + " stacks inside");
        }
        page = null;
        bindings = Map.of();
        windows = List.of();
        print("page closed");
    }

    private static int count(ItemContainer c) {
        int n = 0;
        for (short i = 0; i < c.getCapacity(); i++) if (c.getItemStack(i) != null && !c.getItemStack(i).isEmpty()) n++;
        return n;
    }

    private static String label(UICommandBuilder commands, String selector) {
        for (Command c : commands.getCommands()) {
            if (c.kind() == UICommandBuilder.Kind.SET && c.selector().equals(selector + ".TextSpans")) {
                return c.value() instanceof Message m ? m.plain() : String.valueOf(c.value());
            }
        }
        return "";
    }

    private static void check(ClassLoader loader, UICommandBuilder commands, UIEventBuilder events) {
        Set<String> known = new HashSet<>();
        for (Command c : commands.getCommands()) {
            if (c.kind() == UICommandBuilder.Kind.APPEND) known.addAll(ids(document(loader, (String) c.value())));
            if (c.kind() == UICommandBuilder.Kind.APPEND_INLINE) known.addAll(ids((String) c.value()));
        }
        for (Command c : commands.getCommands()) {
            if (c.selector() != null) requireKnown(known, c.selector());
        }
        for (String selector : events.getBindings().keySet()) requireKnown(known, selector);
    }

    private static void requireKnown(Set<String> known, String selector) {
        for (String id : ids(selector)) {
            if (!known.contains(id)) throw new IllegalStateException("#" + id + " is in none of the page's documents");
        }
    }

    private static Set<String> ids(String text) {
        Set<String> ids = new HashSet<>();
        Matcher m = ID.matcher(text);
        while (m.find()) ids.add(m.group(1));
        return ids;
    }

    private static String document(ClassLoader loader, String path) {
        try (InputStream in = loader.getResourceAsStream("Common/UI/Custom/" + path)) {
            if (in == null) throw new IllegalStateException("document " + path + " not found");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("document " + path + " unreadable");
        }
    }

    private void print(String text) { HytaleServer.print("[" + player.getUsername() + "] " + text); }
}
