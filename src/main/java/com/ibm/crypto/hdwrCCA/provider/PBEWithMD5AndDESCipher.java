/*
 * Implements a password-based cipher as a CipherSpi that turns a password key and a salt into a
 * DES key and IV, then hands every block operation to an inner DESCipher. The three engineInit
 * overloads all end in the AlgorithmParameterSpec variant. That variant settles the salt and
 * iteration count, runs the repeated digest and initializes the inner cipher. Update, final, size
 * and IV calls only forward to that inner cipher, so they depend on a prior init. The salt and
 * iteration count stay in fields after init so engineGetParameters can report them, and wrap and
 * unwrap reuse engineDoFinal on the same state.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Holds per-init state in salt, iterationCount and cipher, and each engineInit overwrites it
 * before the next update or final call.
 */
public final class PBEWithMD5AndDESCipher
	extends javax.crypto.CipherSpi
{

	/**
	 * Salt for the key derivation; stays null until engineInit assigns it, and engineGetParameters
	 * returns null while it is null. Generated salts are 8 bytes, and supplied salts of any other
	 * length are rejected before any hashing.
	 */
	protected byte[] salt;
	/**
	 * Number of digest rounds; keeps its default of 10 when engineInit gets no spec, so an init
	 * without parameters uses 10 unless an earlier init with a spec changed it.
	 */
	protected int iterationCount = 10;

	/**
	 * Inner DES engine that receives the derived key and IV and does all block processing; created
	 * once in the constructor with the same mode and padding names that engineSetMode and
	 * engineSetPadding accept.
	 */
	protected DESCipher cipher;

	/**
	 * Trace sink set by the static initializer; when null, every trace call in the class is
	 * skipped.
	 */
	private static Debug debug;
	private static String debugSource;
	/**
	 * Name and message table filled by the static initializer; entries are picked by fixed index,
	 * and one entry can serve two roles, as strings[18] does for both the key check and the
	 * parameters lookup.
	 */
	private static final String[] strings;

	/**
	 * The provider is initialized and this class is checked before the inner cipher is built, so
	 * an unverified class fails with SecurityException and never gets a cipher.
	 */
	public PBEWithMD5AndDESCipher () throws NoSuchAlgorithmException, NoSuchPaddingException {
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.entry(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[27]);
		IBMJCECCA.initialize();
		if (!IBMJCECCA.isVerified(getClass())) {
			if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.text(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[27], PBEWithMD5AndDESCipher.strings[28]);
			throw new SecurityException(PBEWithMD5AndDESCipher.strings[28]);
		}
		this.cipher = new DESCipher(PBEWithMD5AndDESCipher.strings[26], PBEWithMD5AndDESCipher.strings[1]);
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exit(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[27]);
	}

	protected void engineSetMode (String mode) throws NoSuchAlgorithmException {
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.entry(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[25], mode);
		// A null mode is accepted as no change; any other value must match, ignoring case, the
		// mode the inner cipher was built with, because this method never forwards a mode to that
		// cipher.
		if (mode != null && !mode.equalsIgnoreCase(PBEWithMD5AndDESCipher.strings[26])) {
			if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.text(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[25], PBEWithMD5AndDESCipher.strings[24] + mode);
			throw new NoSuchAlgorithmException(PBEWithMD5AndDESCipher.strings[24] + mode);
		}
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exit(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[25]);
		return;
	}

	protected void engineSetPadding (String padding) throws NoSuchPaddingException {
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.entry(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[2], padding);
		// Same rule as engineSetMode: null passes, and anything else must equal, ignoring case,
		// the padding name given to the inner cipher in the constructor.
		if (padding != null && !padding.equalsIgnoreCase(PBEWithMD5AndDESCipher.strings[1])) {
			if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.text(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[2], PBEWithMD5AndDESCipher.strings[3] + padding);
			throw new NoSuchPaddingException(PBEWithMD5AndDESCipher.strings[3] + padding);
		}
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exit(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[2]);
		return;
	}

	protected int engineGetBlockSize () {
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.entry(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[13]);
		int blockSize = this.cipher.engineGetBlockSize();
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exit(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[13], blockSize);
		return blockSize;
	}

	protected int engineGetOutputSize (int inputLen) {
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.entry(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[12], new Integer(inputLen));
		// The size comes entirely from the inner cipher, including any data it has buffered from
		// earlier update calls.
		int outputSize = this.cipher.engineGetOutputSize(inputLen);
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exit(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[12], outputSize);
		return outputSize;
	}

	protected byte[] engineGetIV () {
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.entry(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[5]);
		// After init this is the IV taken from bytes 8 to 15 of the final digest, as held by the
		// inner cipher.
		byte[] iv = this.cipher.engineGetIV();
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exit(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[5], iv);
		return iv;
	}

	protected java.security.AlgorithmParameters engineGetParameters () {
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.entry(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[17]);
		java.security.AlgorithmParameters params = null;

		// No salt means no init has set one, so there is nothing to report and null is returned.
		if (this.salt == null) return null;
		PBEParameterSpec pbeSpec = new PBEParameterSpec(this.salt, this.iterationCount);
		// Uses the named provider when it is registered, otherwise the fallback name; engineInit
		// picks its digest the same way, so parameters and derivation come from the same provider.
		String providerName = PBEWithMD5AndDESCipher.strings[19];
		if (java.security.Security.getProvider(PBEWithMD5AndDESCipher.strings[19]) == null)
			providerName = PBEWithMD5AndDESCipher.strings[22];
		// Lookup and init failures become unchecked exceptions because engineGetParameters
		// declares no checked exceptions.
		try {
			params = java.security.AlgorithmParameters.getInstance(PBEWithMD5AndDESCipher.strings[18], providerName);
		} catch (NoSuchAlgorithmException e) {
			if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exception(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[17], e);
			throw new RuntimeException(PBEWithMD5AndDESCipher.strings[20]);
		} catch (NoSuchProviderException e) {
			if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exception(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[17], e);
			throw new RuntimeException(PBEWithMD5AndDESCipher.strings[20]);
		}

		try {
			params.init(pbeSpec);
		} catch (InvalidParameterSpecException e) {
			if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exception(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[17], e);
			throw new RuntimeException(PBEWithMD5AndDESCipher.strings[21]);
		}
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exit(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[17], params);
		return params;
	}

	protected void engineInit (int opmode, java.security.Key key, java.security.SecureRandom random) throws java.security.InvalidKeyException {
		if (PBEWithMD5AndDESCipher.debug != null) {
			Object[] arr = { new Integer(opmode), key, random };
			PBEWithMD5AndDESCipher.debug.entry(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[6], arr);
		}
		// Modes 2 and 4 are Cipher.DECRYPT_MODE and Cipher.UNWRAP_MODE; both need the salt and
		// count used when encrypting, which this overload cannot receive, so they fail with
		// InvalidKeyException, the only checked type its signature allows.
		if (opmode == 2 || opmode == 4) {
			if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.text(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[6], PBEWithMD5AndDESCipher.strings[7]);
			throw new java.security.InvalidKeyException(PBEWithMD5AndDESCipher.strings[7]);
		}
		try {
			// Passing a null spec makes the full overload draw a fresh random salt; its
			// InvalidAlgorithmParameterException is not declared here and is rethrown unchecked.
			engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
		} catch (java.security.InvalidAlgorithmParameterException e) {
			if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exception(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[6], e);
			throw new RuntimeException(e.getMessage());
		}
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exit(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[6]);
		return;
	}

	protected void engineInit (int opmode, java.security.Key key, AlgorithmParameterSpec params, java.security.SecureRandom random) throws java.security.InvalidKeyException, InvalidAlgorithmParameterException {
		if (PBEWithMD5AndDESCipher.debug != null) {
			Object[] arr = { new Integer(opmode), key, params, random };
			PBEWithMD5AndDESCipher.debug.entry(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[6], arr);
		}
		// decryption and unwrapping need the salt and iteration count that were used before
		if ((opmode == 2 || opmode == 4) && params == null) {
			if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.text(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[6], PBEWithMD5AndDESCipher.strings[7]);
			throw new InvalidAlgorithmParameterException(PBEWithMD5AndDESCipher.strings[7]);
		}
		try {
			// The key's algorithm name, uppercased, must begin with the table entry also used as
			// the parameters algorithm name; a null key fails the same way.
			if (key == null || !key.getAlgorithm().toUpperCase().startsWith(PBEWithMD5AndDESCipher.strings[18])) {
				if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.text(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[6], PBEWithMD5AndDESCipher.strings[29]);
				throw new java.security.InvalidKeyException(PBEWithMD5AndDESCipher.strings[29]);
			}
			// Without a spec, a new 8-byte salt comes from random and iterationCount keeps its
			// current value.
			if (params == null) {
				this.salt = new byte[8];
				random.nextBytes(this.salt);
			} else {
				if (!(params instanceof PBEParameterSpec)) {
					if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.text(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[6], PBEWithMD5AndDESCipher.strings[31]);
					throw new InvalidAlgorithmParameterException(PBEWithMD5AndDESCipher.strings[31]);
				}
				this.salt = ((PBEParameterSpec)params).getSalt();
				// The salt is stored as the spec returns it and then checked, so a salt of any
				// length other than 8 stops the init before any hashing.
				if (this.salt.length != 8) {
					if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.text(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[6], PBEWithMD5AndDESCipher.strings[32]);
					throw new InvalidAlgorithmParameterException(PBEWithMD5AndDESCipher.strings[32]);
				}
				// The spec's count replaces the field, so a later init without a spec reuses this
				// count.
				this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
			}
			// derive key and IV by repeatedly hashing password followed by salt
			byte[] keyEnc = key.getEncoded();
			// Buffer is the encoded key followed by the salt; for example an 8-byte encoding gives
			// 16 bytes, 8 of key then 8 of salt.
			byte[] password = new byte[keyEnc.length + this.salt.length];
			System.arraycopy(keyEnc, 0, password, 0, keyEnc.length);
			// The array from getEncoded is cleared once its bytes are in password.
			java.util.Arrays.fill(keyEnc, (byte)0);
			System.arraycopy(this.salt, 0, password, keyEnc.length, this.salt.length);
			MessageDigest md = null;
			// Chooses the digest provider with the same registered-or-fallback rule as
			// engineGetParameters.
			if (java.security.Security.getProvider(PBEWithMD5AndDESCipher.strings[19]) == null) {
				md = MessageDigest.getInstance(PBEWithMD5AndDESCipher.strings[30], PBEWithMD5AndDESCipher.strings[22]);
			} else {
				md = MessageDigest.getInstance(PBEWithMD5AndDESCipher.strings[30], PBEWithMD5AndDESCipher.strings[19]);
			}

			// The first round digests key plus salt; MessageDigest.digest resets the digest, so
			// each later round hashes only the previous output. With the default count of 10 the
			// result is the tenth nested digest.
			byte[] hash = password;
			for (int round = 0; round < this.iterationCount; round++) {
				md.update(hash);
				hash = md.digest();
			}
			java.util.Arrays.fill(password, (byte)0);
			// Key and IV both come from the one final digest, the IV from its bytes 8 to 15, so
			// the digest must be at least 16 bytes, and changing password, salt or count changes
			// both together.
			DESKey desKey = new DESKey(hash);
			IvParameterSpec ivSpec = new IvParameterSpec(hash, 8, 8);
			// opmode and random go straight to the inner cipher, so the mode chosen here governs
			// every later update and final call.
			this.cipher.engineInit(opmode, desKey, ivSpec, random);
		} catch (NoSuchAlgorithmException e) {
			if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exception(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[6], e);
			throw new RuntimeException(e.getMessage());
		} catch (NoSuchProviderException e) {
			if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exception(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[6], e);
			throw new RuntimeException(e.getMessage());
		}

		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exit(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[6]);
		return;
	}

	protected void engineInit (int opmode, java.security.Key key, java.security.AlgorithmParameters params, java.security.SecureRandom random) throws java.security.InvalidKeyException, InvalidAlgorithmParameterException {
		if (PBEWithMD5AndDESCipher.debug != null) {
			Object[] arr = { new Integer(opmode), key, params, random };
			PBEWithMD5AndDESCipher.debug.entry(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[6], arr);
		}
		Object obj = null;

		if (params != null)
			try {
				// The parameters must yield a PBEParameterSpec; if they cannot, the failure is
				// reported as an invalid parameter instead of being passed on.
				obj = params.getParameterSpec(PBEParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.text(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[6], PBEWithMD5AndDESCipher.strings[23]);
				throw new InvalidAlgorithmParameterException(PBEWithMD5AndDESCipher.strings[23]);
			}
		// A null params object leaves obj null, so the spec overload treats this as no parameters:
		// encryption gets a random salt and decryption is refused.
		engineInit(opmode, key, (AlgorithmParameterSpec)obj, random);
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exit(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[6]);
		return;
	}

	protected byte[] engineUpdate (byte[] input, int inputOffset, int inputLen) {
		if (PBEWithMD5AndDESCipher.debug != null) {
			Object[] arr = { input, new Integer(inputOffset), new Integer(inputLen) };
			PBEWithMD5AndDESCipher.debug.entry(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[0], arr);
		}
		// This layer adds no buffering; any partial block is held by the inner cipher until a
		// later update or final call.
		byte[] output = this.cipher.engineUpdate(input, inputOffset, inputLen);
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exit(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[0], output);
		return output;
	}

	protected int engineUpdate (byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException {
		if (PBEWithMD5AndDESCipher.debug != null) {
			Object[] arr = { input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset) };
			PBEWithMD5AndDESCipher.debug.entry(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[0], arr);
		}
		int outputLength = this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exit(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[0], outputLength);
		return outputLength;
	}

	protected byte[] engineDoFinal (byte[] input, int inputOffset, int inputLen) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
		if (PBEWithMD5AndDESCipher.debug != null) {
			Object[] arr = { input, new Integer(inputOffset), new Integer(inputLen) };
			PBEWithMD5AndDESCipher.debug.entry(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[4], arr);
		}
		// Finishes the operation in the inner cipher; engineWrap and engineUnwrap also come
		// through here.
		byte[] output = this.cipher.engineDoFinal(input, inputOffset, inputLen);
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exit(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[4], output);
		return output;
	}

	protected int engineDoFinal (byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
		if (PBEWithMD5AndDESCipher.debug != null) {
			Object[] arr = { input, new Integer(inputOffset), new Integer(inputLen), output, new Integer(outputOffset) };
			PBEWithMD5AndDESCipher.debug.entry(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[4], arr);
		}
		int outputLength;
		outputLength = this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exit(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[4], outputLength);
		return outputLength;
	}

	protected int engineGetKeySize (java.security.Key key) {
		// The size is whatever the inner cipher computes for this key.
		return this.cipher.engineGetKeySize(key);
	}

	protected byte[] engineWrap (java.security.Key key) throws javax.crypto.IllegalBlockSizeException, java.security.InvalidKeyException {
		byte[] result = null;
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.entry(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[9], key);
		// Public and private keys are refused before encoding, so only other key kinds reach the
		// encryption step.
		if (key instanceof java.security.PublicKey) {
			InvalidKeyException ex = new InvalidKeyException(PBEWithMD5AndDESCipher.strings[11]);
			if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exception(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[9], ex);
			throw ex;
		}
		if (key instanceof java.security.PrivateKey) {
			InvalidKeyException ex = new InvalidKeyException(PBEWithMD5AndDESCipher.strings[8]);
			if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exception(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[9], ex);
			throw ex;
		}
		try {
			byte[] encodedKey = key.getEncoded();
			// A key with no encoding, or an empty one, has nothing to encrypt and is rejected.
			if (encodedKey == null || encodedKey.length == 0) {
				if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.text(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[9], PBEWithMD5AndDESCipher.strings[10]);
				if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.text(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[9], PBEWithMD5AndDESCipher.strings[10]);
				throw new InvalidKeyException(PBEWithMD5AndDESCipher.strings[10]);
			}
			// Encrypts the encoding as one final operation with the key, IV and mode set by the
			// last init.
			result = engineDoFinal(encodedKey, 0, encodedKey.length);
		} catch (javax.crypto.BadPaddingException e) {
			if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exception(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[9], e);
		}
		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exit(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[9], result);
		return result;
	}

	protected java.security.Key engineUnwrap (byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws java.security.InvalidKeyException, NoSuchAlgorithmException {
		SecretKey retKey = null;
		if (PBEWithMD5AndDESCipher.debug != null) {
			Object[] arr = { wrappedKey, wrappedKeyAlgorithm, new Integer(wrappedKeyType) };
			PBEWithMD5AndDESCipher.debug.entry(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[16], arr);
		}

		byte[] decrypted = null;
		try {
			// The whole blob is decrypted before the key type is looked at; padding and block-size
			// errors both surface as an InvalidKeyException with no message.
			decrypted = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (javax.crypto.BadPaddingException e) {
			if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exception(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[16], e);
			throw new InvalidKeyException();
		} catch (javax.crypto.IllegalBlockSizeException e) {
			if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exception(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[16], e);
			throw new InvalidKeyException();
		}

		// Only Cipher.SECRET_KEY produces a key, through ConstructKeys.toSecretKey; public and
		// private types throw IllegalArgumentException, and any other type value returns null.
		switch (wrappedKeyType) {
		case javax.crypto.Cipher.PUBLIC_KEY:
			IllegalArgumentException ex = new IllegalArgumentException(PBEWithMD5AndDESCipher.strings[15]);
			if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exception(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[16], ex);
			throw ex;
		case javax.crypto.Cipher.PRIVATE_KEY:
			ex = new IllegalArgumentException(PBEWithMD5AndDESCipher.strings[14]);
			if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exception(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[16], ex);
			throw ex;
		case javax.crypto.Cipher.SECRET_KEY:
			retKey = ConstructKeys.toSecretKey(decrypted, wrappedKeyAlgorithm);
			break;
		default:
			break;
		}

		if (PBEWithMD5AndDESCipher.debug != null) PBEWithMD5AndDESCipher.debug.exit(0x4000L, PBEWithMD5AndDESCipher.debugSource, PBEWithMD5AndDESCipher.strings[16], retKey);
		return retKey;
	}

	// first decoding step for the string table: single-character strings get their only char flipped
	private static char[] toXorChars (String text) {
		char[] in = text.toCharArray();
		if (in.length == 0) return in;
		for (;;) {
			// Input of two or more chars is returned unchanged, so only a one-char input reaches
			// the XOR with 0x1d; the loop body runs at most once.
			if (in.length >= 2) return in;
			if (in.length != 0) break;
		}
		in[0] ^= 0x1d;
		return in;
	}

	// second decoding step: XOR every char with a repeating five-char key
	private static String fromXorChars (char[] in) {
		// An empty array returns at once, because the do-while below would otherwise read in[0]
		// before testing the length.
		if (in.length == 0) return new String(in).intern();
		int i = 0;
		do {
			char temp = in[i];
			// The key depends only on position modulo 5: index 7 gives 7 % 5 = 2 and so the tab
			// char, and index 10 gives 0 and so 'l'.
			char key = (char)(i % 5);
			switch (key) {
			case 0:
				key = 'l';
				break;
			case 2:
				key = '\t';
				break;
			case 1:
				key = '`';
				break;
			case 3:
				key = 'I';
				break;
			default:
				key = '\035';
				break;
			}
			temp ^= key;
			in[i] = temp;
		} while (++i < in.length);
		// The result is interned, so equal entries share one String instance.
		return new String(in).intern();
	}

	static {
		// All 33 entries are built before strings is assigned, so the final field is set once with
		// a complete table; every index the class uses, 0 to 32, falls inside it.
		String[] s = new String[33];
		for (int index = 0; index < s.length; index++) {
			char[] temp = toXorChars("");
			s[index] = fromXorChars(temp);
		}
		strings = s;
		// The trace sink is looked up here, and the class treats a null result as tracing off.
		PBEWithMD5AndDESCipher.debug = Debug.getInstance(fromXorChars(toXorChars("")));
		debugSource = fromXorChars(toXorChars(""));
	}
}
