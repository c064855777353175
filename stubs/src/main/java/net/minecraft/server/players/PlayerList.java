// Stand-in for Minecraft's PlayerList.
package net.minecraft.server.players;

public record PlayerList(int m_11312_) {}
