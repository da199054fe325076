// Stand-in of the game's dedicated server (not the game): its own /give command.
package standin;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

/** give PLAYER ITEM [QTY] [DURABILITY MAX]: puts the stack into the player's inventory as Player.giveItem does. */
class GiveCommand extends CommandBase {
    private final RequiredArg<String> playerArg = withRequiredArg("player", "Player", ArgTypes.STRING);
    private final RequiredArg<String> itemArg = withRequiredArg("item", "Item id", ArgTypes.STRING);
    private final int shape;
    private RequiredArg<Integer> quantityArg;
    private RequiredArg<Integer> durabilityArg;
    private RequiredArg<Integer> maxArg;

    GiveCommand() {
        super("give", "Give a player an item");
        shape = 0;
        addUsageVariant(new GiveCommand(1));
        addUsageVariant(new GiveCommand(2));
    }

    private GiveCommand(int shape) {
        super("Give a player an item stack");
        this.shape = shape;
        quantityArg = withRequiredArg("quantity", "Quantity", ArgTypes.INTEGER);
        if (shape == 2) {
            durabilityArg = withRequiredArg("durability", "Durability", ArgTypes.INTEGER);
            maxArg = withRequiredArg("max", "Maximum durability", ArgTypes.INTEGER);
        }
    }

    @Override
    protected void executeSync(CommandContext ctx) {
        PlayerRef target = Universe.get().getPlayerByUsername(ctx.get(playerArg), NameMatching.EXACT_IGNORE_CASE);
        if (target == null) {
            HytaleServer.print("[server] give: " + ctx.get(playerArg) + " is not online");
            return;
        }
        int quantity = shape == 0 ? 1 : ctx.get(quantityArg);
        ItemStack stack = shape == 2 ? new ItemStack(ctx.get(itemArg), quantity, ctx.get(durabilityArg), ctx.get(maxArg))
                : new ItemStack(ctx.get(itemArg), quantity, null);
        Universe.get().getWorld(target.getWorldUuid()).execute(() -> {
            ItemStack rest = Player.giveItem(stack, target.getReference(), target.getReference().getStore()).getRemainder();
            HytaleServer.print("[server] gave " + stack + " to " + target.getUsername() + (rest != null ? ": no room" : ""));
        });
    }
}
