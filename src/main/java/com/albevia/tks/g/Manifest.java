/*
 * Declares the C2D_MESSAGE permission name as a string constant nested in a permission class.
 */
package com.albevia.tks.g;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.albevia.tks.g.permission.C2D_MESSAGE";
	}
}
