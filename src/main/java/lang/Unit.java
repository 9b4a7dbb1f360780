/*
 * Holds a shared INSTANCE that prints as "kotlin.Unit".
 */
package lang;

public final class Unit {
	public static final Unit INSTANCE = new Unit();

	@Override
	public final String toString() {
		return "kotlin.Unit";
	}
}
