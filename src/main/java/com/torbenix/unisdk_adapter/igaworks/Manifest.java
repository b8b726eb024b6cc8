package com.torbenix.unisdk_adapter.igaworks;

/**
 * Holds the C2D_MESSAGE permission name under this package; keep the string equal to the one in
 * com.albevia.tks.g.Manifest.
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.albevia.tks.g.permission.C2D_MESSAGE";
	}
}
