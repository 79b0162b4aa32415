/*
 * Stand-in for the "Crypto" security provider of older Android, whose SHA1PRNG SecureRandom gives
 * the same bytes for the same seed when setSeed comes before the first nextBytes.
 * Its SHA1PRNG hands each call on to a fresh SHA1PRNG of the host's "SUN" provider, which behaves
 * that way. The host registers it with Security.addProvider.
 */
package org.apache.harmony.security.provider.crypto;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public class CryptoProvider extends Provider {

	public CryptoProvider() {
		super("Crypto", "1.0", "SHA1PRNG SecureRandom on the host's SUN provider");
		put("SecureRandom.SHA1PRNG", Sha1Prng.class.getName());
	}

	public static class Sha1Prng extends SecureRandomSpi {
		private final SecureRandom mRandom;

		public Sha1Prng() throws GeneralSecurityException {
			mRandom = SecureRandom.getInstance("SHA1PRNG", "SUN");
		}

		@Override
		protected void engineSetSeed(byte[] seed) {
			mRandom.setSeed(seed);
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			mRandom.nextBytes(bytes);
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			return mRandom.generateSeed(numBytes);
		}
	}
}
