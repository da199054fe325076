// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import java.util.List;

/** Block types by name; a block in a chunk is stored as its type's index. */
public final class BlockType {
    private static final AssetMap ASSETS = new AssetMap(List.of("Empty", "Rock"));

    private BlockType() {}

    public static AssetMap getAssetMap() { return ASSETS; }

    public static final class AssetMap {
        private final List<String> names;

        AssetMap(List<String> names) { this.names = names; }

        public int getIndex(String name) {
            int index = names.indexOf(name);
            if (index < 0) throw new IllegalArgumentException("unknown block type " + name);
            return index;
        }
    }
}
