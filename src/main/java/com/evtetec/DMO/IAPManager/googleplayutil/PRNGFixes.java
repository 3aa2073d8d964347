package com.evtetec.DMO.IAPManager.googleplayutil;

import android.os.Build;
import android.os.Process;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * The SecureRandom fix for Android 4.3 and older, whose default PRNG could give predictable
 * output: on 4.1 to 4.3 the OpenSSL PRNG is seeded from /dev/urandom, and on every version up to
 * 4.3 a SecureRandom that reads /dev/urandom becomes the first provider. Newer versions need
 * nothing. A fix that cannot be applied throws SecurityException.
 */
public final class PRNGFixes {
	private static final File URANDOM = new File("/dev/urandom");
	
	private PRNGFixes() {}
	
	public static void apply() {
		// Above 4.3 nothing is done, so apply may be called on every version.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			seedOpenSSL();
		}
		Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
		// Inserted only when not already first, so calling apply again adds nothing.
		if (providers == null || providers.length == 0 || !(providers[0] instanceof UrandomProvider)) {
			Security.insertProviderAt(new UrandomProvider(), 1);
		}
	}
	
	private static void seedOpenSSL() {
		try {
			// Reached by reflection because NativeCrypto is not public API; any failure below
			// becomes SecurityException.
			Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
			nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) seed());
			int read = (Integer) nativeCrypto.getMethod("RAND_load_file", String.class, long.class)
					.invoke(null, URANDOM.getPath(), 1024L);
			// RAND_load_file returns the bytes it read; anything short of 1024 fails the fix.
			if (read != 1024) {
				throw new IOException("read " + read + " bytes of " + URANDOM);
			}
		} catch (Exception e) {
			throw new SecurityException("Failed to seed the OpenSSL PRNG", e);
		}
	}
	
	/**
	 * Layout: 8 bytes of time, 8 of nanoTime, 4 of pid, 4 of uid, then the fingerprint's UTF-8
	 * bytes.
	 */
	private static byte[] seed() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(System.currentTimeMillis());
		out.writeLong(System.nanoTime());
		out.writeInt(Process.myPid());
		out.writeInt(Process.myUid());
		out.write(Build.FINGERPRINT.getBytes("UTF-8"));
		out.close();
		return bytes.toByteArray();
	}
	
	private static class UrandomProvider extends Provider {
		UrandomProvider() {
			super("UrandomPRNG", 1.0, "SecureRandom that reads " + URANDOM);
			// Registered by class name, so the provider creates UrandomSecureRandom by reflection;
			// it must stay public with a no-argument constructor.
			put("SecureRandom.SHA1PRNG", UrandomSecureRandom.class.getName());
			put("SecureRandom.SHA1PRNG ImplementationType", "Software");
		}
	}
	
	public static class UrandomSecureRandom extends SecureRandomSpi {
		/**
		 * One lock for all instances; each call opens its own stream.
		 */
		private static final Object LOCK = new Object();
		
		@Override
		protected void engineSetSeed(byte[] seed) {
			synchronized (LOCK) {
				// the kernel mixes what is written in; a failure leaves its own seed in force
				try {
					FileOutputStream out = new FileOutputStream(URANDOM);
					try { out.write(seed); } finally { out.close(); }
				} catch (IOException e) {}
			}
		}
		
		@Override
		protected void engineNextBytes(byte[] bytes) {
			synchronized (LOCK) {
				try {
					DataInputStream in = new DataInputStream(new FileInputStream(URANDOM));
					try { in.readFully(bytes); } finally { in.close(); }
				} catch (IOException e) {
					// Thrown rather than returning a partly filled buffer.
					throw new SecurityException("Failed to read " + URANDOM, e);
				}
			}
		}
		
		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			byte[] seed = new byte[numBytes];
			engineNextBytes(seed);
			return seed;
		}
	}
}
