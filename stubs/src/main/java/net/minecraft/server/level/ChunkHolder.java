// Stand-in for Minecraft's ChunkHolder.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public record ChunkHolder(ChunkPos m_140092_) {}
