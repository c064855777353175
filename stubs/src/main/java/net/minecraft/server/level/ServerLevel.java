// Stand-in for Minecraft's ServerLevel.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.server.MinecraftServer;

public record ServerLevel(List<ServerPlayer> m_6907_, MinecraftServer m_7654_) {}
