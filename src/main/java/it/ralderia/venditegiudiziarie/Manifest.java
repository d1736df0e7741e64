/*
 * Holds the maps receive permission name as a string constant.
 */
package it.ralderia.venditegiudiziarie;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE="it.ralderia.venditegiudiziarie.permission.MAPS_RECEIVE";
	}
}
