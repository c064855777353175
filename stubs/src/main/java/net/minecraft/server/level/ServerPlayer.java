// Stand-in for Minecraft's ServerPlayer.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public record ServerPlayer(ChunkPos m_146902_) {}
