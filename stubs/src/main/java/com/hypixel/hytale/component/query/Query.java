// Stand-in of the game server's API (not the real server), written from the plugin's calls.
package com.hypixel.hytale.component.query;

/** Which entities a system looks at; this stand-in only has the query that matches every entity. */
public final class Query<ECS> {
    private static final Query<?> ANY = new Query<>();

    private Query() {}

    @SuppressWarnings("unchecked")
    public static <ECS> Query<ECS> any() { return (Query<ECS>) ANY; }
}
