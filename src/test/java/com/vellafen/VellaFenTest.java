package com.vellafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ChunkMap;
import net.minecraftforge.fml.common.Mod;
import org.junit.jupiter.api.Test;
import standin.Server;

class VellaFenTest {

    static ChunkMap tick(ChunkMap map, int calls) {
        for (int i = 0; i < calls; i++) map.processUnloads(() -> true);
        return map;
    }

    @Test
    void modIdMatchesModsToml() throws Exception {
        String toml = new String(getClass().getResourceAsStream("/META-INF/mods.toml").readAllBytes());
        assertTrue(toml.contains("modId=\"" + VellaFen.class.getAnnotation(Mod.class).value() + "\""));
    }

    @Test
    void unloadsUpTo800QueuedChunksACall() {
        ChunkMap map = Server.world(8, 20);
        for (int x = -20; x <= 20; x++)
            for (int z = -20; z <= 20; z++) map.queueUnload(x, z);
        // All 41 × 41 = 1681 chunks are queued, so one call must leave 1681 - 800 = 881 loaded.
        assertEquals(1681 - 800, tick(map, 1).loadedCount());
    }

    @Test
    void sweepQueues128FarChunksEveryTenthCall() {
        ChunkMap map = Server.world(8, 20, 0, 0);
        assertEquals(1681, tick(map, 9).loadedCount());
        // Nine calls unload nothing and the tenth unloads 128; after 200 calls in all, only the 19
        // × 19 square around the player at 0,0 is left.
        assertEquals(1681 - 128, tick(map, 1).loadedCount());
        assertEquals(19 * 19, tick(map, 190).loadedCount());
    }

    @Test
    void sweepKeepsChunksNearEveryPlayerAndSkipsEmptyServers() {
        assertEquals(1681, tick(Server.world(8, 20), 200).loadedCount());
        // The player at 15,15 keeps chunks 6 to 20 on each axis, 15 × 15 = 225, and chunks 6 to 9
        // on each axis, 16 of them, lie in both players' squares.
        assertEquals(361 + 225 - 16, tick(Server.world(8, 20, 0, 0, 15, 15), 200).loadedCount());
    }
}
