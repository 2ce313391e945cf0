/*
 * Stand-in for the native CCA/ICSF library: the crypto coprocessor, the CPACF
 * instructions and their JNI bindings, none of which exist here. Each method is
 * one hardware verb in the argument form its callers use; it does the verb's
 * work with the JDK's own crypto (the SUN and SunJCE providers, named so that
 * this provider never calls itself) and sets the return and reason codes and
 * the output arrays and lengths that the callers read. Digests keep their
 * running state in the caller's chaining block; the JDK cannot hand out a
 * digest's state, so the digest verbs use the Bouncy Castle digests, which can.
 *
 * Rule arrays are made from the callers' hidden strings, so no verb reads their
 * keywords (CSNDPKBJ's aside, below): a verb takes from the rule count and
 * from the form of its other arguments only what they fix, and otherwise what
 * CCA does by default:
 * CBC for enciphering with an IV (ECB without one), the initial chaining value
 * of each call's IV, a single-length DES DATA key for key generation, PKCS #1
 * v1.5 for RSA (block type 2 to encipher, type 1 to sign) and, for a one-way
 * hash, the algorithm that the hash length names (64 bytes: SHA-512).
 *
 * Key tokens, as this stand-in hands them out and reads them back:
 * - symmetric: 64 bytes, byte 0 = 0x01 (internal token), byte 1 = algorithm
 *   (1 DES/DESede, 2 AES), byte 2 = key length, the clear key from byte 8 on.
 *   Where a token may be, a 64-byte key label names a CKDS record instead; the
 *   CKDS records (label to token) are kept in memory, shared by all instances.
 * - PKA: byte 0 = 0x1E, bytes 2-3 = token length, a section from byte 8 on:
 *   0x04 RSA public key {0x04, 0, length(2), 0(2), e length(2), n bits(2),
 *   n length(2), e, n}; 0x08 RSA private CRT key, the layout CrtToken reads
 *   (its public part a 0x04 section with n length 0 and no n); 0x03 DSA public
 *   and 0x01 DSA private key {id, 0, length(2), X.509 or PKCS #8 encoding}, a
 *   private key's section followed by its public key's. A skeleton (CSNDPKBJ,
 *   for CSNDPKGJ to fill) is an RSA public section with no n, or a DSA public
 *   section holding the DER of the DSA parameters. Where a PKA token may be, a
 *   label names a PKDS record instead; the PKDS is kept in memory like the CKDS.
 *   CSNDPKBJ reads its one rule keyword (RSA-PUBL, RSA-CRT, DSS-PUBL, DSS-PRIV),
 *   which KeyPairUtils makes, and a CCA key value structure: the key size in
 *   bits, the lengths of n, e, d, p, q, dp, dq, U (RSA) or of p, q, g, y, x
 *   (DSA), then the values.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.ExtendedDigest;
import org.bouncycastle.crypto.digests.EncodableDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

public class HIKM {

	/** Return codes: success, warning (a signature that does not verify), error. */
	private static final int RC_OK = 0;
	private static final int RC_WARNING = 4;
	private static final int RC_ERROR = 8;
	/** Reason code of a signature that does not verify. */
	private static final int RS_SIGNATURE_NOT_VERIFIED = 11000;

	private static final int SYMMETRIC_TOKEN_LENGTH = 64;
	private static final byte INTERNAL_TOKEN = 0x01;
	private static final byte DES_KEY = 1;
	private static final byte AES_KEY = 2;

	private static final byte EXTERNAL_TOKEN = 0x1E;
	private static final byte RSA_PUBLIC = 0x04;
	private static final byte RSA_PRIVATE_CRT = 0x08;
	private static final byte DSA_PUBLIC = 0x03;
	private static final byte DSA_PRIVATE = 0x01;
	/** Offset of the prime p in an RSA private CRT token. */
	private static final int CRT_VALUES = 140;

	/** The CKDS: key label to symmetric key token (empty until written). */
	private static final Map<String, byte[]> ckds = new HashMap<String, byte[]>();
	/** The PKDS: key label to PKA key token. */
	private static final Map<String, byte[]> pkds = new HashMap<String, byte[]>();

	private static final java.security.SecureRandom random = newRandom();

	public HIKM() {
	}

	/** Writes the card's level into level; the assist flags stay as CryptoCapabilities sets them (none). */
	public void SetupCardInformation(CryptoCapabilities capabilities, byte[] level) {
		byte[] text = ("JDK " + Runtime.version().feature()).getBytes(StandardCharsets.US_ASCII);
		Arrays.fill(level, (byte) ' ');
		System.arraycopy(text, 0, level, 0, Math.min(text.length, level.length));
	}

	// ---- symmetric keys ----

	/** Clear key import: makes a DES key token of the clear key. */
	public void CSNBCKMJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleCount, byte[] rules,
			hikmNativeInteger keyLength, byte[] clearKey, byte[] keyIdentifier) {
		int length = keyLength.getValue();
		if (length != 8 && length != 16 && length != 24) {
			status(returnCode, reasonCode, RC_ERROR);
			return;
		}
		System.arraycopy(symmetricToken(DES_KEY, Arrays.copyOf(clearKey, length)), 0, keyIdentifier, 0, SYMMETRIC_TOKEN_LENGTH);
		status(returnCode, reasonCode, RC_OK);
	}

	/** Key generate: a single-length DES DATA key (odd parity) as a token in the first key field. */
	public void CSNBKGNJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, byte[] keyForm, byte[] keyLength,
			byte[] keyType1, byte[] keyType2, byte[] kek1, byte[] kek2, byte[] generatedKey1, byte[] generatedKey2) {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("DES", "SunJCE");
			generator.init(random);
			byte[] key = generator.generateKey().getEncoded();
			System.arraycopy(symmetricToken(DES_KEY, key), 0, generatedKey1, 0, SYMMETRIC_TOKEN_LENGTH);
			status(returnCode, reasonCode, RC_OK);
		} catch (GeneralSecurityException e) {
			status(returnCode, reasonCode, RC_ERROR);
		}
	}

	/** Key record create: a CKDS record with the label and no token yet. */
	public void CSNBKRCJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, byte[] keyLabel) {
		synchronized (ckds) {
			status(returnCode, reasonCode, ckds.putIfAbsent(label(keyLabel), new byte[0]) == null ? RC_OK : RC_ERROR);
		}
	}

	/** Key record write: stores the token in the existing CKDS record of the label. */
	public void CSNBKRWJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, byte[] keyToken, byte[] keyLabel) {
		synchronized (ckds) {
			status(returnCode, reasonCode, ckds.replace(label(keyLabel), keyToken.clone()) != null ? RC_OK : RC_ERROR);
		}
	}

	/** Key record delete: removes the CKDS record of the label. */
	public void CSNBKRDJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleCount, byte[] rules,
			byte[] keyLabel) {
		synchronized (ckds) {
			status(returnCode, reasonCode, ckds.remove(label(keyLabel)) != null ? RC_OK : RC_ERROR);
		}
	}

	// ---- symmetric encipher and decipher ----

	/** Encipher (DES, with a token or a label). */
	public void CSNBENCJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, byte[] keyIdentifier, hikmNativeInteger textLength,
			byte[] text, byte[] iv, hikmNativeInteger ruleCount, byte[] rules, hikmNativeInteger padCharacter,
			byte[] chainData, byte[] output) {
		byte[] token = resolve(keyIdentifier);
		crypt(returnCode, reasonCode, true, 8, token == null ? null : clearKey(token, DES_KEY),
				iv, chainData, textLength, text, null, output);
	}

	/** Decipher (DES, with a token or a label). */
	public void CSNBDECJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, byte[] keyIdentifier, hikmNativeInteger textLength,
			byte[] text, byte[] iv, hikmNativeInteger ruleCount, byte[] rules, byte[] chainData, byte[] output) {
		byte[] token = resolve(keyIdentifier);
		crypt(returnCode, reasonCode, false, 8, token == null ? null : clearKey(token, DES_KEY),
				iv, chainData, textLength, text, null, output);
	}

	/** Symmetric algorithm encipher: DES or AES by block size, with a clear key, a token or a label. */
	public void CSNBSYEJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleCount, byte[] rules,
			hikmNativeInteger keyIdentifierLength, byte[] keyIdentifier, hikmNativeInteger keyParmsLength,
			byte[] keyParms, hikmNativeInteger blockSize, hikmNativeInteger ivLength, byte[] iv,
			hikmNativeInteger chainDataLength, byte[] chainData, hikmNativeInteger textLength, byte[] text,
			hikmNativeInteger outputLength, byte[] output, hikmNativeInteger optionalDataLength, byte[] optionalData) {
		crypt(returnCode, reasonCode, true, blockSize.getValue(),
				keyOf(keyIdentifier, keyIdentifierLength.getValue(), blockSize.getValue()),
				Arrays.copyOf(iv, ivLength.getValue()), chainData, textLength, text, outputLength, output);
	}

	/** Symmetric algorithm decipher: DES or AES by block size, with a clear key, a token or a label. */
	public void CSNBSYDJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleCount, byte[] rules,
			hikmNativeInteger keyIdentifierLength, byte[] keyIdentifier, hikmNativeInteger keyParmsLength,
			byte[] keyParms, hikmNativeInteger blockSize, hikmNativeInteger ivLength, byte[] iv,
			hikmNativeInteger chainDataLength, byte[] chainData, hikmNativeInteger textLength, byte[] text,
			hikmNativeInteger outputLength, byte[] output, hikmNativeInteger optionalDataLength, byte[] optionalData) {
		crypt(returnCode, reasonCode, false, blockSize.getValue(),
				keyOf(keyIdentifier, keyIdentifierLength.getValue(), blockSize.getValue()),
				Arrays.copyOf(iv, ivLength.getValue()), chainData, textLength, text, outputLength, output);
	}

	/** CPACF DES/TDES encipher with a clear key. */
	public void KMDESE(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger ruleCount,
			byte[] rules, hikmNativeInteger keyLength, byte[] key, hikmNativeInteger ivLength, byte[] iv,
			hikmNativeInteger chainDataLength, byte[] chainData, hikmNativeInteger textLength, byte[] text,
			hikmNativeInteger outputLength, byte[] output) {
		crypt(returnCode, reasonCode, true, 8, Arrays.copyOf(key, keyLength.getValue()),
				Arrays.copyOf(iv, ivLength.getValue()), chainData, textLength, text, outputLength, output);
	}

	/** CPACF DES/TDES decipher with a clear key. */
	public void KMDESD(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger ruleCount,
			byte[] rules, hikmNativeInteger keyLength, byte[] key, hikmNativeInteger ivLength, byte[] iv,
			hikmNativeInteger chainDataLength, byte[] chainData, hikmNativeInteger textLength, byte[] text,
			hikmNativeInteger outputLength, byte[] output) {
		crypt(returnCode, reasonCode, false, 8, Arrays.copyOf(key, keyLength.getValue()),
				Arrays.copyOf(iv, ivLength.getValue()), chainData, textLength, text, outputLength, output);
	}

	/** CPACF AES encipher with a clear key. */
	public void KMAESE(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger ruleCount,
			byte[] rules, hikmNativeInteger keyLength, byte[] key, hikmNativeInteger ivLength, byte[] iv,
			hikmNativeInteger chainDataLength, byte[] chainData, hikmNativeInteger textLength, byte[] text,
			hikmNativeInteger outputLength, byte[] output) {
		crypt(returnCode, reasonCode, true, 16, Arrays.copyOf(key, keyLength.getValue()),
				Arrays.copyOf(iv, ivLength.getValue()), chainData, textLength, text, outputLength, output);
	}

	/** CPACF AES decipher with a clear key. */
	public void KMAESD(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger ruleCount,
			byte[] rules, hikmNativeInteger keyLength, byte[] key, hikmNativeInteger ivLength, byte[] iv,
			hikmNativeInteger chainDataLength, byte[] chainData, hikmNativeInteger textLength, byte[] text,
			hikmNativeInteger outputLength, byte[] output) {
		crypt(returnCode, reasonCode, false, 16, Arrays.copyOf(key, keyLength.getValue()),
				Arrays.copyOf(iv, ivLength.getValue()), chainData, textLength, text, outputLength, output);
	}

	// ---- digests ----

	/** One-way hash; the hash length names the algorithm (16 MD5, 20 SHA-1, 32 SHA-256, 64 SHA-512). */
	public void CSNBOWHJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleCount, byte[] rules,
			hikmNativeInteger textLength, byte[] text, hikmNativeInteger chainVectorLength, byte[] chainVector,
			hikmNativeInteger hashLength, byte[] hash) {
		hash(returnCode, reasonCode, hashLength.getValue(), textLength, text, chainVector, hash);
	}

	/** CPACF SHA-1. */
	public void KXMDSHA(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger ruleCount,
			byte[] rules, hikmNativeInteger textLength, byte[] text, byte[] chainVector, byte[] hash) {
		hash(returnCode, reasonCode, 20, textLength, text, chainVector, hash);
	}

	/** CPACF SHA-256. */
	public void KXMDSHA256(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger ruleCount,
			byte[] rules, hikmNativeInteger textLength, byte[] text, byte[] chainVector, byte[] hash) {
		hash(returnCode, reasonCode, 32, textLength, text, chainVector, hash);
	}

	/** CPACF SHA-384. */
	public void KXMDSHA384(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger ruleCount,
			byte[] rules, hikmNativeInteger textLength, byte[] text, byte[] chainVector, byte[] hash) {
		hash(returnCode, reasonCode, 48, textLength, text, chainVector, hash);
	}

	/** CPACF SHA-512. */
	public void KXMDSHA512(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, hikmNativeInteger ruleCount,
			byte[] rules, hikmNativeInteger textLength, byte[] text, byte[] chainVector, byte[] hash) {
		hash(returnCode, reasonCode, 64, textLength, text, chainVector, hash);
	}

	// ---- random numbers ----

	/** Random number generate: 8 random bytes. */
	public void CSNBRNGJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, byte[] form, byte[] randomNumber) {
		byte[] bytes = new byte[8];
		random.nextBytes(bytes);
		System.arraycopy(bytes, 0, randomNumber, 0, 8);
		status(returnCode, reasonCode, RC_OK);
	}

	/** Random number generate long: as many random bytes as asked for and the array holds. */
	public void CSNBRNGLJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleCount, byte[] rules,
			hikmNativeInteger keyIdentifierLength, byte[] keyIdentifier, hikmNativeInteger randomNumberLength,
			byte[] randomNumber) {
		byte[] bytes = new byte[Math.min(randomNumberLength.getValue(), randomNumber.length)];
		random.nextBytes(bytes);
		System.arraycopy(bytes, 0, randomNumber, 0, bytes.length);
		randomNumberLength.setValue(bytes.length);
		status(returnCode, reasonCode, RC_OK);
	}

	// ---- PKA verbs ----

	/** PKA encrypt: RSA, PKCS #1 v1.5 block type 2, with the public key of the token. */
	public void CSNDPKEJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleCount, byte[] rules,
			hikmNativeInteger dataLength, byte[] data, hikmNativeInteger dataStructureLength, byte[] dataStructure,
			hikmNativeInteger keyTokenLength, byte[] keyToken, hikmNativeInteger outputLength, byte[] output) {
		rsa(returnCode, reasonCode, Cipher.ENCRYPT_MODE, publicKey(keyToken),
				Arrays.copyOf(data, dataLength.getValue()), outputLength, output);
	}

	/** PKA decrypt: RSA, PKCS #1 v1.5 block type 2, with the private key of the token. */
	public void CSNDPKDJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleCount, byte[] rules,
			hikmNativeInteger dataLength, byte[] data, hikmNativeInteger dataStructureLength, byte[] dataStructure,
			hikmNativeInteger keyTokenLength, byte[] keyToken, hikmNativeInteger outputLength, byte[] output) {
		rsa(returnCode, reasonCode, Cipher.DECRYPT_MODE, privateKey(keyToken),
				Arrays.copyOf(data, dataLength.getValue()), outputLength, output);
	}

	/** Digital signature generate: RSA PKCS #1 v1.5 block type 1, or DSA giving r and s. */
	public void CSNDDSGJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleCount, byte[] rules,
			hikmNativeInteger keyTokenLength, byte[] keyToken, hikmNativeInteger dataLength, byte[] data,
			hikmNativeInteger signatureLength, hikmNativeInteger signatureBitLength, byte[] signature) {
		PrivateKey key = privateKey(keyToken);
		byte[] hash = Arrays.copyOf(data, dataLength.getValue());
		if (key instanceof DSAKey) {
			try {
				Signature dsa = Signature.getInstance("NONEwithDSAinP1363Format", "SUN");
				dsa.initSign(key);
				dsa.update(hash);
				byte[] rs = dsa.sign();
				if (rs.length > signature.length) {
					status(returnCode, reasonCode, RC_ERROR);
					return;
				}
				System.arraycopy(rs, 0, signature, 0, rs.length);
				signatureLength.setValue(rs.length);
				status(returnCode, reasonCode, RC_OK);
			} catch (GeneralSecurityException e) {
				status(returnCode, reasonCode, RC_ERROR);
			}
		} else {
			rsa(returnCode, reasonCode, Cipher.ENCRYPT_MODE, key, hash, signatureLength, signature);
		}
		signatureBitLength.setValue(signatureLength.getValue() * 8);
	}

	/** Digital signature verify: rc 4 / rs 11000 for a signature that does not verify. */
	public void CSNDDSVJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleCount, byte[] rules,
			hikmNativeInteger keyTokenLength, byte[] keyToken, hikmNativeInteger dataLength, byte[] data,
			hikmNativeInteger signatureLength, byte[] signature) {
		PublicKey key = publicKey(keyToken);
		byte[] hash = Arrays.copyOf(data, dataLength.getValue());
		byte[] sig = Arrays.copyOf(signature, signatureLength.getValue());
		if (key == null) {
			status(returnCode, reasonCode, RC_ERROR);
			return;
		}
		boolean verified;
		try {
			if (key instanceof DSAKey) {
				Signature dsa = Signature.getInstance("NONEwithDSAinP1363Format", "SUN");
				dsa.initVerify(key);
				dsa.update(hash);
				verified = dsa.verify(sig);
			} else {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
				cipher.init(Cipher.DECRYPT_MODE, key);
				verified = Arrays.equals(cipher.doFinal(sig), hash);
			}
		} catch (GeneralSecurityException e) {
			verified = false;
		}
		returnCode.setValue(verified ? RC_OK : RC_WARNING);
		reasonCode.setValue(verified ? 0 : RS_SIGNATURE_NOT_VERIFIED);
	}

	/** Symmetric key export: the clear key of a token or label, enciphered with the RSA public key. */
	public void CSNDSYXJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleCount, byte[] rules,
			hikmNativeInteger sourceKeyLength, byte[] sourceKey, hikmNativeInteger keyTokenLength, byte[] keyToken,
			hikmNativeInteger outputLength, byte[] output) {
		byte[] token = resolve(Arrays.copyOf(sourceKey, sourceKeyLength.getValue()));
		byte[] key = token == null ? null : Arrays.copyOfRange(token, 8, 8 + token[2]);
		if (key == null) {
			status(returnCode, reasonCode, RC_ERROR);
			return;
		}
		rsa(returnCode, reasonCode, Cipher.ENCRYPT_MODE, publicKey(keyToken), key, outputLength, output);
	}

	/** Symmetric key import: deciphers the key with the RSA private key into an internal token (rule count 2: AES). */
	public void CSNDSYIJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleCount, byte[] rules,
			hikmNativeInteger encipheredKeyLength, byte[] encipheredKey, hikmNativeInteger keyTokenLength,
			byte[] keyToken, hikmNativeInteger targetKeyLength, byte[] targetKey) {
		byte[] key = new byte[512];
		hikmNativeInteger keyLength = new hikmNativeInteger(key.length);
		rsa(returnCode, reasonCode, Cipher.DECRYPT_MODE, privateKey(keyToken),
				Arrays.copyOf(encipheredKey, encipheredKeyLength.getValue()), keyLength, key);
		if (returnCode.getValue() != RC_OK) {
			return;
		}
		byte algorithm = ruleCount.getValue() == 2 ? AES_KEY : DES_KEY;
		System.arraycopy(symmetricToken(algorithm, Arrays.copyOf(key, keyLength.getValue())), 0,
				targetKey, 0, SYMMETRIC_TOKEN_LENGTH);
		targetKeyLength.setValue(SYMMETRIC_TOKEN_LENGTH);
	}

	// ---- PKA key management ----

	/** PKA key token build: a public or private key token of the key values, or a skeleton. */
	public void CSNDPKBJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger ruleCount, byte[] rules,
			hikmNativeInteger keyValuesLength, byte[] keyValues, hikmNativeInteger keyTokenLength, byte[] keyToken) {
		String keyType = new String(rules, 0, 8, StandardCharsets.US_ASCII);
		byte[] values = Arrays.copyOf(keyValues, keyValuesLength.getValue());
		byte[] token;
		try {
			if (keyType.startsWith("RSA")) {
				BigInteger[] v = values(values, 8);
				if (keyType.equals("RSA-PUBL")) {
					token = rsaPublicToken((RSAPublicKey) KeyFactory.getInstance("RSA", "SunRsaSign")
							.generatePublic(new RSAPublicKeySpec(v[0], v[1])));
				} else if (!keyType.equals("RSA-CRT ")) {
					token = null;
				} else if (v[3] == null) {
					byte[] e = magnitude(v[1]);
					token = new byte[20 + e.length];
					header(token);
					publicSection(token, 8, e, get16(values, 0), new byte[0]);
				} else {
					BigInteger p1 = v[3].subtract(BigInteger.ONE);
					BigInteger q1 = v[4].subtract(BigInteger.ONE);
					BigInteger d = v[1].modInverse(p1.multiply(q1).divide(p1.gcd(q1)));
					token = rsaPrivateToken((RSAPrivateCrtKey) KeyFactory.getInstance("RSA", "SunRsaSign")
							.generatePrivate(new RSAPrivateCrtKeySpec(v[0], v[1], d, v[3], v[4], v[5], v[6], v[7])));
				}
			} else {
				BigInteger[] v = values(values, 5);
				KeyFactory factory = KeyFactory.getInstance("DSA", "SUN");
				if (keyType.equals("DSS-PUBL")) {
					token = dsaToken(factory.generatePublic(new DSAPublicKeySpec(v[3], v[0], v[1], v[2])));
				} else if (!keyType.equals("DSS-PRIV")) {
					token = null;
				} else if (v[4] == null) {
					AlgorithmParameters parameters = AlgorithmParameters.getInstance("DSA", "SUN");
					parameters.init(new DSAParameterSpec(v[0], v[1], v[2]));
					byte[] encoded = parameters.getEncoded();
					token = new byte[12 + encoded.length];
					header(token);
					token[8] = DSA_PUBLIC;
					put16(token, 10, token.length - 8);
					System.arraycopy(encoded, 0, token, 12, encoded.length);
				} else {
					token = dsaToken(factory.generatePrivate(new DSAPrivateKeySpec(v[4], v[0], v[1], v[2])),
							factory.generatePublic(new DSAPublicKeySpec(v[3], v[0], v[1], v[2])));
				}
			}
		} catch (GeneralSecurityException | IOException | RuntimeException e) {
			token = null;
		}
		if (token == null) {
			status(returnCode, reasonCode, RC_ERROR);
			return;
		}
		store(returnCode, reasonCode, token, keyTokenLength, keyToken);
	}

	/** PKA key generate: a key pair for the skeleton, as a token or into the PKDS record of a label. */
	public void CSNDPKGJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger skeletonLength, byte[] skeleton,
			hikmNativeInteger generatedKeyLength, byte[] generatedKey) {
		byte[] token;
		try {
			if (skeleton[8] == RSA_PUBLIC) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
				generator.initialize(new RSAKeyGenParameterSpec(get16(skeleton, 16),
						integer(skeleton, 20, get16(skeleton, 14))), random);
				token = rsaPrivateToken((RSAPrivateCrtKey) generator.generateKeyPair().getPrivate());
			} else {
				AlgorithmParameters parameters = AlgorithmParameters.getInstance("DSA", "SUN");
				parameters.init(Arrays.copyOfRange(skeleton, 12, 8 + get16(skeleton, 10)));
				KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", "SUN");
				generator.initialize(parameters.getParameterSpec(DSAParameterSpec.class), random);
				KeyPair pair = generator.generateKeyPair();
				token = dsaToken(pair.getPrivate(), pair.getPublic());
			}
		} catch (GeneralSecurityException | IOException | RuntimeException e) {
			status(returnCode, reasonCode, RC_ERROR);
			return;
		}
		store(returnCode, reasonCode, token, generatedKeyLength, generatedKey);
	}

	/** PKA key import: a clear private key token, as a token or into the PKDS record of a label. */
	public void CSNDPKIJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, hikmNativeInteger sourceKeyLength, byte[] sourceKey,
			hikmNativeInteger targetKeyLength, byte[] targetKey) {
		byte[] token = Arrays.copyOf(sourceKey, sourceKeyLength.getValue());
		if (privateKey(token) == null) {
			status(returnCode, reasonCode, RC_ERROR);
			return;
		}
		store(returnCode, reasonCode, token, targetKeyLength, targetKey);
	}

	/** PKDS key record read: the token in the record of the label. */
	public void CSNDKRRJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, byte[] keyLabel, hikmNativeInteger keyTokenLength,
			byte[] keyToken) {
		byte[] token;
		synchronized (pkds) {
			token = pkds.get(label(keyLabel));
		}
		if (token == null || token.length > keyToken.length) {
			status(returnCode, reasonCode, RC_ERROR);
			return;
		}
		System.arraycopy(token, 0, keyToken, 0, token.length);
		keyTokenLength.setValue(token.length);
		status(returnCode, reasonCode, RC_OK);
	}

	/** PKDS key record delete: removes the record of the label. */
	public void CSNDKRDJ(hikmNativeInteger returnCode, hikmNativeInteger reasonCode,
			hikmNativeInteger exitDataLength, byte[] exitData, byte[] keyLabel) {
		synchronized (pkds) {
			status(returnCode, reasonCode, pkds.remove(label(keyLabel)) != null ? RC_OK : RC_ERROR);
		}
	}

	// ---- helpers ----

	private static void status(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, int rc) {
		returnCode.setValue(rc);
		reasonCode.setValue(0);
	}

	private static java.security.SecureRandom newRandom() {
		try {
			return java.security.SecureRandom.getInstance("DRBG", "SUN");
		} catch (GeneralSecurityException e) {
			throw new ProviderException(e);
		}
	}

	/** The CKDS name of a key label: its bytes without trailing blanks or zeros. */
	private static String label(byte[] keyLabel) {
		int end = keyLabel.length;
		while (end > 0 && (keyLabel[end - 1] == 0 || keyLabel[end - 1] == ' ')) {
			end--;
		}
		return new String(keyLabel, 0, end, StandardCharsets.ISO_8859_1);
	}

	private static byte[] symmetricToken(byte algorithm, byte[] key) {
		byte[] token = new byte[SYMMETRIC_TOKEN_LENGTH];
		token[0] = INTERNAL_TOKEN;
		token[1] = algorithm;
		token[2] = (byte) key.length;
		System.arraycopy(key, 0, token, 8, key.length);
		return token;
	}

	/** The symmetric token itself, or the token of the CKDS record that the label names; null if none. */
	private static byte[] resolve(byte[] keyIdentifier) {
		if (keyIdentifier.length > 0 && keyIdentifier[0] == INTERNAL_TOKEN) {
			return keyIdentifier;
		}
		synchronized (ckds) {
			byte[] token = ckds.get(label(keyIdentifier));
			return token == null || token.length == 0 ? null : token;
		}
	}

	/** The clear key of a symmetric token of the given algorithm, else null. */
	private static byte[] clearKey(byte[] token, byte algorithm) {
		return token[1] == algorithm ? Arrays.copyOfRange(token, 8, 8 + token[2]) : null;
	}

	/** A 64-byte key identifier is a token or a label; a shorter one is the clear key itself. */
	private static byte[] keyOf(byte[] keyIdentifier, int length, int blockSize) {
		if (length < SYMMETRIC_TOKEN_LENGTH) {
			return Arrays.copyOf(keyIdentifier, length);
		}
		byte[] token = resolve(Arrays.copyOf(keyIdentifier, length));
		return token == null ? null : clearKey(token, blockSize == 8 ? DES_KEY : AES_KEY);
	}

	/**
	 * Enciphers or deciphers text with DES (block size 8; DESede for a 16 or
	 * 24-byte key) or AES: CBC from the IV, ECB when there is none, no padding.
	 * Writes the result and its length, and the last cipher block into the
	 * chaining data.
	 */
	private static void crypt(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, boolean encrypt,
			int blockSize, byte[] key, byte[] iv, byte[] chainData, hikmNativeInteger textLength, byte[] text,
			hikmNativeInteger outputLength, byte[] output) {
		if (key == null) {
			status(returnCode, reasonCode, RC_ERROR);
			return;
		}
		String algorithm = blockSize == 16 ? "AES" : key.length == 8 ? "DES" : "DESede";
		if (key.length == 16 && blockSize == 8) {
			key = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, key, 16, 8);
		}
		boolean chained = iv != null && iv.length > 0;
		try {
			Cipher cipher = Cipher.getInstance(algorithm + (chained ? "/CBC" : "/ECB") + "/NoPadding", "SunJCE");
			SecretKeySpec spec = new SecretKeySpec(key, algorithm);
			if (chained) {
				cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, spec,
						new IvParameterSpec(iv, 0, blockSize));
			} else {
				cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, spec);
			}
			int length = textLength.getValue();
			byte[] result = cipher.doFinal(text, 0, length);
			if (result.length > output.length) {
				status(returnCode, reasonCode, RC_ERROR);
				return;
			}
			System.arraycopy(result, 0, output, 0, result.length);
			byte[] last = encrypt ? result : text;
			if (length >= blockSize && chainData.length >= blockSize) {
				System.arraycopy(last, length - blockSize, chainData, 0, blockSize);
			}
			textLength.setValue(result.length);
			if (outputLength != null) {
				outputLength.setValue(result.length);
			}
			status(returnCode, reasonCode, RC_OK);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			status(returnCode, reasonCode, RC_ERROR);
		}
	}

	/**
	 * Hashes the text on from the state in the chaining vector (all zeros:
	 * a new hash), writes the new state back into it while it fits, and the
	 * hash so far into hash.
	 */
	private static void hash(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, int hashLength,
			hikmNativeInteger textLength, byte[] text, byte[] chainVector, byte[] hash) {
		int stateLength = chainVector[0] & 0xff;
		byte[] state = stateLength == 0 ? null : Arrays.copyOfRange(chainVector, 1, 1 + stateLength);
		ExtendedDigest digest;
		switch (hashLength) {
		case 16:
			digest = state == null ? new MD5Digest() : new MD5Digest(state);
			break;
		case 20:
			digest = state == null ? new SHA1Digest() : new SHA1Digest(state);
			break;
		case 32:
			digest = state == null ? new SHA256Digest() : new SHA256Digest(state);
			break;
		case 48:
			digest = state == null ? new SHA384Digest() : new SHA384Digest(state);
			break;
		case 64:
			digest = state == null ? new SHA512Digest() : new SHA512Digest(state);
			break;
		default:
			status(returnCode, reasonCode, RC_ERROR);
			return;
		}
		digest.update(text, 0, textLength.getValue());
		byte[] newState = ((EncodableDigest) digest).getEncodedState();
		Arrays.fill(chainVector, (byte) 0);
		if (newState.length < chainVector.length) {
			chainVector[0] = (byte) newState.length;
			System.arraycopy(newState, 0, chainVector, 1, newState.length);
		}
		digest.doFinal(hash, 0);
		status(returnCode, reasonCode, RC_OK);
	}

	/** RSA with PKCS #1 v1.5 padding: block type 2 with a public key, type 1 with a private one. */
	private static void rsa(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, int mode, Key key,
			byte[] data, hikmNativeInteger outputLength, byte[] output) {
		if (!(key instanceof RSAKey)) {
			status(returnCode, reasonCode, RC_ERROR);
			return;
		}
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
			cipher.init(mode, key);
			byte[] result = cipher.doFinal(data);
			if (result.length > Math.min(outputLength.getValue(), output.length)) {
				status(returnCode, reasonCode, RC_ERROR);
				return;
			}
			System.arraycopy(result, 0, output, 0, result.length);
			outputLength.setValue(result.length);
			status(returnCode, reasonCode, RC_OK);
		} catch (GeneralSecurityException e) {
			status(returnCode, reasonCode, RC_ERROR);
		}
	}

	/** Writes a PKA token into the key identifier: a label (not zeros) names the PKDS record for it. */
	private static void store(hikmNativeInteger returnCode, hikmNativeInteger reasonCode, byte[] token,
			hikmNativeInteger keyIdentifierLength, byte[] keyIdentifier) {
		if (keyIdentifier[0] != 0) {
			synchronized (pkds) {
				pkds.put(label(Arrays.copyOf(keyIdentifier, keyIdentifierLength.getValue())), token);
			}
		} else if (token.length > keyIdentifier.length) {
			status(returnCode, reasonCode, RC_ERROR);
			return;
		} else {
			System.arraycopy(token, 0, keyIdentifier, 0, token.length);
			keyIdentifierLength.setValue(token.length);
		}
		status(returnCode, reasonCode, RC_OK);
	}

	/** The PKA token itself, or the token of the PKDS record that the label names (empty if none). */
	private static byte[] pka(byte[] keyIdentifier) {
		if (keyIdentifier.length > 0 && keyIdentifier[0] == EXTERNAL_TOKEN) {
			return keyIdentifier;
		}
		synchronized (pkds) {
			byte[] token = pkds.get(label(keyIdentifier));
			return token == null ? new byte[0] : token;
		}
	}

	/** The key size and the lengths of count values from 2 on, then the values; null for length 0. */
	private static BigInteger[] values(byte[] keyValues, int count) {
		BigInteger[] values = new BigInteger[count];
		int offset = 2 + 2 * count;
		for (int i = 0; i < count; i++) {
			int length = get16(keyValues, 2 + 2 * i);
			values[i] = length == 0 ? null : integer(keyValues, offset, length);
			offset += length;
		}
		return values;
	}

	private static int get16(byte[] b, int offset) {
		return ((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff);
	}

	private static void put16(byte[] b, int offset, int value) {
		b[offset] = (byte) (value >> 8);
		b[offset + 1] = (byte) value;
	}

	private static BigInteger integer(byte[] b, int offset, int length) {
		return new BigInteger(1, Arrays.copyOfRange(b, offset, offset + length));
	}

	/** The unsigned big-endian bytes of a positive integer. */
	private static byte[] magnitude(BigInteger value) {
		byte[] b = value.toByteArray();
		return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
	}

	/** The public key of a PKA token (an RSA private CRT token holds n and e too); null if it holds none. */
	private static PublicKey publicKey(byte[] token) {
		try {
			token = pka(token);
			if (token.length < 12 || token[0] != EXTERNAL_TOKEN) {
				return null;
			}
			switch (token[8]) {
			case RSA_PUBLIC: {
				int eLength = get16(token, 14);
				BigInteger e = integer(token, 20, eLength);
				BigInteger n = integer(token, 20 + eLength, get16(token, 18));
				return KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(new RSAPublicKeySpec(n, e));
			}
			case RSA_PRIVATE_CRT: {
				RSAPrivateCrtKey key = (RSAPrivateCrtKey) privateKey(token);
				return KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(
						new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
			}
			case DSA_PUBLIC:
				return KeyFactory.getInstance("DSA", "SUN").generatePublic(
						new X509EncodedKeySpec(Arrays.copyOfRange(token, 12, 8 + get16(token, 10))));
			default:
				return null;
			}
		} catch (GeneralSecurityException | RuntimeException e) {
			return null;
		}
	}

	/** The private key of a PKA token; null if it holds none. */
	private static PrivateKey privateKey(byte[] token) {
		try {
			token = pka(token);
			if (token.length < 12 || token[0] != EXTERNAL_TOKEN) {
				return null;
			}
			if (token[8] == DSA_PRIVATE) {
				return KeyFactory.getInstance("DSA", "SUN").generatePrivate(
						new PKCS8EncodedKeySpec(Arrays.copyOfRange(token, 12, 8 + get16(token, 10))));
			}
			if (token[8] != RSA_PRIVATE_CRT) {
				return null;
			}
			BigInteger[] values = new BigInteger[7];
			int offset = CRT_VALUES;
			// p, q, dp, dq, U, the extra field, n
			int[] lengths = { get16(token, 62), get16(token, 64), get16(token, 66), get16(token, 68),
					get16(token, 70), get16(token, 78), get16(token, 72) };
			for (int i = 0; i < values.length; i++) {
				values[i] = integer(token, offset, lengths[i]);
				offset += lengths[i];
			}
			BigInteger e = integer(token, offset + 12, get16(token, offset + 6));
			BigInteger p = values[0];
			BigInteger q = values[1];
			BigInteger lambda = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE))
					.divide(p.subtract(BigInteger.ONE).gcd(q.subtract(BigInteger.ONE)));
			return KeyFactory.getInstance("RSA", "SunRsaSign").generatePrivate(new RSAPrivateCrtKeySpec(
					values[6], e, e.modInverse(lambda), p, q, values[2], values[3], values[4]));
		} catch (GeneralSecurityException | RuntimeException e) {
			return null;
		}
	}

	/** An RSA public key token. */
	private static byte[] rsaPublicToken(RSAPublicKey key) {
		byte[] e = magnitude(key.getPublicExponent());
		byte[] n = magnitude(key.getModulus());
		byte[] token = new byte[20 + e.length + n.length];
		header(token);
		publicSection(token, 8, e, key.getModulus().bitLength(), n);
		return token;
	}

	/** An RSA private CRT key token, in the layout that CrtToken reads. */
	private static byte[] rsaPrivateToken(RSAPrivateCrtKey key) {
		byte[][] values = { magnitude(key.getPrimeP()), magnitude(key.getPrimeQ()),
				magnitude(key.getPrimeExponentP()), magnitude(key.getPrimeExponentQ()),
				magnitude(key.getCrtCoefficient()), magnitude(key.getModulus()) };
		byte[] e = magnitude(key.getPublicExponent());
		int publicOffset = CRT_VALUES;
		for (byte[] value : values) {
			publicOffset += value.length;
		}
		byte[] token = new byte[publicOffset + 12 + e.length];
		header(token);
		token[8] = RSA_PRIVATE_CRT;
		put16(token, 10, publicOffset - 8);
		token[36] = 0x40;
		int offset = CRT_VALUES;
		for (int i = 0; i < values.length; i++) {
			put16(token, 62 + 2 * i, values[i].length);
			System.arraycopy(values[i], 0, token, offset, values[i].length);
			offset += values[i].length;
		}
		publicSection(token, publicOffset, e, key.getModulus().bitLength(), new byte[0]);
		return token;
	}

	/** A DSA private key token: the private key's section, then the public key's. */
	private static byte[] dsaToken(PrivateKey privateKey, PublicKey publicKey) {
		byte[] first = dsaToken(privateKey);
		byte[] second = dsaToken(publicKey);
		byte[] token = Arrays.copyOf(first, first.length + second.length - 8);
		System.arraycopy(second, 8, token, first.length, second.length - 8);
		put16(token, 2, token.length);
		return token;
	}

	/** A DSA public or private key section holding the key's X.509 or PKCS #8 encoding. */
	private static byte[] dsaToken(Key key) {
		byte[] encoded = key.getEncoded();
		byte[] token = new byte[12 + encoded.length];
		header(token);
		token[8] = key instanceof PublicKey ? DSA_PUBLIC : DSA_PRIVATE;
		put16(token, 10, token.length - 8);
		System.arraycopy(encoded, 0, token, 12, encoded.length);
		return token;
	}

	private static void header(byte[] token) {
		token[0] = EXTERNAL_TOKEN;
		put16(token, 2, token.length);
	}

	private static void publicSection(byte[] token, int offset, byte[] e, int modulusBits, byte[] n) {
		token[offset] = RSA_PUBLIC;
		put16(token, offset + 2, 12 + e.length + n.length);
		put16(token, offset + 6, e.length);
		put16(token, offset + 8, modulusBits);
		put16(token, offset + 10, n.length);
		System.arraycopy(e, 0, token, offset + 12, e.length);
		System.arraycopy(n, 0, token, offset + 12 + e.length, n.length);
	}
}
