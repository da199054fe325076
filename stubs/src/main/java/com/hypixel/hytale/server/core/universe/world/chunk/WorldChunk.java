// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

/**
 * A 32 x 32 column chunk. Every world here has the same plain terrain: rock below y 64 with an air cave from y 20
 * to 23, air from y 64 up. Coordinates inside a chunk run from 0 to 31.
 */
public class WorldChunk {
    public static final int HEIGHT = 320;

    /** The block type index at a column of this chunk. */
    public int getBlock(int x, int y, int z) {
        boolean rock = y >= 0 && y < 64 && (y < 20 || y > 23);
        return BlockType.getAssetMap().getIndex(rock ? "Rock" : "Empty");
    }

    /** The y of the highest block in a column that is not air. */
    public int getHeight(int x, int z) {
        int empty = BlockType.getAssetMap().getIndex("Empty");
        for (int y = HEIGHT - 1; y > 0; y--) {
            if (getBlock(x, y, z) != empty) return y;
        }
        return 0;
    }
}
