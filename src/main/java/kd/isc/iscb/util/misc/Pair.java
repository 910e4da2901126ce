/*
 * Holds two values and compares them by value.
 */
package kd.isc.iscb.util.misc;

import java.util.Objects;

/**
 * An immutable pair of values (getKey/getValue are aliases of getA/getB).
 */
public class Pair<A, B> {

	private final A a;
	private final B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}

	public A getKey() {
		return a;
	}

	public B getValue() {
		return b;
	}

	@Override
	public boolean equals(Object o) {
		// Any Pair subclass with equal values also counts as equal.
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(a, p.a) && Objects.equals(b, p.b);
	}

	@Override
	public int hashCode() {
		// Because of the XOR, (x, y) and (y, x) hash alike, and (x, x) hashes to 0.
		return Objects.hashCode(a) ^ Objects.hashCode(b);
	}

	@Override
	public String toString() {
		return "(" + a + ", " + b + ")";
	}
}
