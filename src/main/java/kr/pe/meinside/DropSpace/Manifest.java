/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package kr.pe.meinside.DropSpace;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "kr.pe.meinside.DropSpace.permission.C2D_MESSAGE";
	}
}
