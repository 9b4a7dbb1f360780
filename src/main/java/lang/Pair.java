/*
 * Immutable two-value holder whose equality and hash depend on both components, either of which
 * may be null.
 */
package lang;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Pair<A, B> implements Serializable {
	public final A first;
	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) return true;
		if (other instanceof Pair) {
			Pair p = (Pair<A, B>) other;
			return Intrinsics.areEqual(first, p.first) && Intrinsics.areEqual(second, p.second);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		int a = 0;
		int b = 0;
		if (first != null) a = first.hashCode();
		if (second != null) b = second.hashCode();
		// A null component counts as 0, so (null, x) hashes to x's own hash.
		return a * 31 + b;
	}

	@Override
	public final String toString() {
		return "(" + first + ", " + second + ")";
	}
}
