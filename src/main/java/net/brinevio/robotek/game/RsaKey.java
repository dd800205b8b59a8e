/*
 * Holds a modulus and exponent pair as plain mutable fields, with no checks on either value.
 */
package net.brinevio.robotek.game;

import java.math.BigInteger;

public final class RsaKey {
	public BigInteger modulus;
	public BigInteger exponent;
	
	public RsaKey() {
		super();
	}

	public RsaKey(BigInteger modulus, BigInteger exponent) {
		super();
		this.modulus = modulus;
		this.exponent = exponent;
	}
}
