package de.fenmenex.essentials;

import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import javax.annotation.Nullable;

/** World and chunk look-ups for the surface commands in TravelModule. */
final class WorldHelper {
    private WorldHelper() {}

    /** The chunk with this index, or null while it is not loaded. */
    @Nullable
    static WorldChunk getChunkIfLoaded(World world, long chunkIndex) {
        return world.getChunkIfLoaded(chunkIndex);
    }

    /** The y of the highest non-air block of a column; x and z are inside the chunk (0 to 31). */
    static int getHeight(World world, WorldChunk chunk, int x, int z) {
        return chunk.getHeight(x, z);
    }

    /** The block type index at a world position. */
    static int getBlock(World world, int x, int y, int z) {
        return world.getBlock(x, y, z);
    }
}
