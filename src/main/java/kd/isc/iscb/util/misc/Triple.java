/*
 * Holds three values and compares them by value.
 */
package kd.isc.iscb.util.misc;

import java.util.Objects;

/**
 * An immutable triple of values.
 */
public class Triple<A, B, C> {

	private final A a;
	private final B b;
	private final C c;

	public Triple(A a, B b, C c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}

	public A getA() {
		return a;
	}

	public B getB() {
		return b;
	}

	public C getC() {
		return c;
	}

	@Override
	public boolean equals(Object o) {
		// A Triple subclass with equal values also counts as equal.
		if (!(o instanceof Triple)) {
			return false;
		}
		Triple<?, ?, ?> t = (Triple<?, ?, ?>) o;
		return Objects.equals(a, t.a) && Objects.equals(b, t.b) && Objects.equals(c, t.c);
	}

	@Override
	public int hashCode() {
		// Objects.hash depends on order, so (x, y, z) and (z, y, x) usually hash differently.
		return Objects.hash(a, b, c);
	}

	@Override
	public String toString() {
		return "(" + a + ", " + b + ", " + c + ")";
	}
}
