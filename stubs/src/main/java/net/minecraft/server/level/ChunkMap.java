// Stand-in for Minecraft's ChunkMap.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import java.util.function.BooleanSupplier;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel f_140133_;
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> loaded = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads = new Long2ObjectLinkedOpenHashMap<>();

    public ChunkMap(ServerLevel level) { f_140133_ = level; }

    public void load(int x, int z) { ChunkPos p = new ChunkPos(x, z); loaded.put(p.m_45588_(), new ChunkHolder(p)); }

    public void queueUnload(int x, int z) { long key = new ChunkPos(x, z).m_45588_(); pendingUnloads.put(key, loaded.get(key)); }

    public int loadedCount() { return loaded.size(); }

    /**
     * hasTimeLeft is ignored in this stub, unlike Minecraft, which stops unloading early when it
     * reports false.
     */
    public void processUnloads(BooleanSupplier hasTimeLeft) {
        for (int i = 0; i < 200 && !pendingUnloads.isEmpty(); i++)
            loaded.remove(pendingUnloads.removeFirst().m_140092_().m_45588_());
    }
}
