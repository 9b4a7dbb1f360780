package lang;

import markers.Marker;

// Sentinel marking a lazy value that has not been computed yet.
public final class UninitializedValue implements Marker {
	/**
	 * Checks compare against this single instance by reference.
	 */
	public static final UninitializedValue INSTANCE = new UninitializedValue();
}
