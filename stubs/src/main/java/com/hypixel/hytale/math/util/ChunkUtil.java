// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.math.util;

/** Chunk arithmetic: chunks are 32 x 32 block columns. */
public final class ChunkUtil {
    private ChunkUtil() {}

    public static long indexChunkFromBlock(int blockX, int blockZ) {
        return ((long) (blockX >> 5) << 32) | ((blockZ >> 5) & 0xFFFFFFFFL);
    }
}
