/*
 * Parses a flat byte array holding a private CRT key token into named fields, and can rebuild a
 * java.security PrivateKey from them. The constructor walks the array with one running offset. It
 * reads a 140-byte fixed private header, then seven variable-length values sized by two-byte
 * big-endian length fields, then a 12-byte public header and the public exponent. An extension
 * block follows only when the offset has not reached the declared section length.
 * generatePrivateCrtkey turns the stored bytes into unsigned BigIntegers and hands them to a
 * KeyFactory. The static initializer fills the shared string table and debug handle that every
 * trace path reads.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;

/**
 * One instance holds one token, and the constructor fills all of its fields; the other methods
 * only read them.
 */
public class CrtToken {

	/**
	 * Fixed-width fields of the private section, in the exact order the constructor copies them;
	 * each array's length is the number of bytes consumed, 140 in total, so resizing or reordering
	 * one shifts every later offset.
	 */
	private byte[] tokenVersion = new byte[1];
	private byte[] usageFlags = new byte[1];
	private byte[] sectionLength = new byte[2];
	private byte[] serialNumber = new byte[4];
	private byte[] algorithmId = new byte[1];
	private byte[] formatFlags = new byte[1];
	private byte[] headerLength = new byte[2];
	private byte[] ownerId = new byte[20];
	private byte[] creationTime = new byte[4];
	/**
	 * The key format byte sits at offset 36; generatePrivateCrtkey builds a key only when it
	 * equals 64.
	 */
	private byte[] keyFormat = new byte[1];
	private byte[] keyUsageType = new byte[1];
	private byte[] labelHash = new byte[20];
	private byte[] expiryTime = new byte[4];
	/**
	 * Two-byte length fields at offsets 62 to 73, read as unsigned big-endian counts by
	 * parseHexInt; they size P, Q, the two prime exponents, the coefficient and the modulus below,
	 * in the order the constructor reads those values.
	 */
	private byte[] primePLength = new byte[2];
	private byte[] primeQLength = new byte[2];
	private byte[] primeExpPLength = new byte[2];
	private byte[] primeExpQLength = new byte[2];
	private byte[] crtCoefficientLength = new byte[2];
	private byte[] modulusLength = new byte[2];
	private byte[] sessionId = new byte[4];
	/**
	 * Sizes privateExponentData, which is read after the coefficient and before the modulus.
	 */
	private byte[] extraLength = new byte[2];
	private byte[] nonce = new byte[4];
	private byte[] iv = new byte[16];
	private byte[] sessionKey = new byte[32];
	private byte[] reserved = new byte[8];
	/**
	 * Variable-length values allocated by the constructor from the decoded lengths; a zero length
	 * gives an empty array, which BigInteger(1, ...) reads as zero.
	 */
	private byte[] primeP = null;
	private byte[] primeQ = null;
	private byte[] primeExponentP = null;
	private byte[] primeExponentQ = null;
	private byte[] crtCoefficient = null;
	private byte[] privateExponentData = null;
	private byte[] modulus = null;

	/* Public exponent section fields */
	private byte[] tokenType = new byte[1];
	/**
	 * Public section fields, 12 bytes in all, read directly after the modulus with no gap or
	 * alignment.
	 */
	private byte[] tokenSubtype = new byte[1];
	private byte[] controlFlags = new byte[2];
	private byte[] algorithmMode = new byte[2];
	/**
	 * Sizes publicExponent; signatureLength below is only decoded for the trace.
	 */
	private byte[] publicExponentLength = new byte[2];
	private byte[] signatureLength = new byte[2];
	private byte[] padding = new byte[2];
	private byte[] publicExponent = null;

	/* Extensions */
	private byte[] extensionType = new byte[1];
	/**
	 * Extension fields keep these initial zero bytes, and extensionData its 64-byte default, when
	 * the token has no extension or the array ends before a field.
	 */
	private byte[] extensionReserved = new byte[1];
	private byte[] extensionLength = new byte[2];
	private byte[] extensionData  = new byte[64];

	/**
	 * Sizes decoded from the length fields; fields left without an initializer still start at zero
	 * as instance fields.
	 */
	private int primePSize, primeQSize, primeExpPSize, primeExpQSize, crtCoefficientSize, extraSize, modulusSize, 
	publicExponentSize = 0;

	/**
	 * <p>Parses a private CRT key token.
	 */
	public CrtToken(byte[] bArray, byte[] prefix) {

		// The labelled block lets one break skip extension parsing; everything before it always
		// runs. No bounds checks precede the copies, so a null bArray fails at the first
		// System.arraycopy with a NullPointerException, and a short one with an
		// IndexOutOfBoundsException.
		endBlock1: {
			// prefix is used only in this trace, and both arguments are null-checked here so the
			// trace text can be built for any input.
			if (debug != null) {
				HexDumpEncoder e = new HexDumpEncoder();
				StringBuffer sBuf = new StringBuffer(strings[26]);

				if (null == bArray)
					sBuf = sBuf.append("");
				else
					sBuf = sBuf.append(bArray.length).append(strings[31]);

				sBuf = sBuf.append(strings[27]);

				if (null == prefix)
					sBuf = sBuf.append("");
				else
					sBuf = sBuf.append(prefix.length).append(strings[29])
					.append(e.encodeBuffer(prefix));

				String ts = new String(sBuf);
				debug.text(8192L, debugSource, strings[14], ts);
			} // end if(debug != null)

			// copy and parse Private Crt Structure Fields

			int startIndex = 0;
			// startIndex is the single cursor: every copy reads at it and then advances it by the
			// field width, so tokenVersion is offset 0 and usageFlags offset 1.
			System
			.arraycopy(bArray, startIndex, tokenVersion, 0,
					tokenVersion.length);
			startIndex += tokenVersion.length;

			System
			.arraycopy(bArray, startIndex, usageFlags, 0, usageFlags.length);
			startIndex += usageFlags.length;

			// sectionLength occupies offsets 2 and 3; its value is compared later with the total
			// bytes consumed to decide whether extensions follow.
			System.arraycopy(bArray, startIndex, sectionLength, 0,
					sectionLength.length);
			startIndex += sectionLength.length;

			System.arraycopy(bArray, startIndex, serialNumber, 0,
					serialNumber.length);
			startIndex += serialNumber.length;

			System.arraycopy(bArray, startIndex, algorithmId, 0,
					algorithmId.length);
			startIndex += algorithmId.length;

			System.arraycopy(bArray, startIndex, formatFlags, 0,
					formatFlags.length);
			startIndex += formatFlags.length;

			System.arraycopy(bArray, startIndex, headerLength, 0,
					headerLength.length);
			startIndex += headerLength.length;

			System.arraycopy(bArray, startIndex, ownerId, 0, ownerId.length);
			startIndex += ownerId.length;

			System.arraycopy(bArray, startIndex, creationTime, 0,
					creationTime.length);
			startIndex += creationTime.length;

			System.arraycopy(bArray, startIndex, keyFormat, 0, keyFormat.length);
			startIndex += keyFormat.length;

			System.arraycopy(bArray, startIndex, keyUsageType, 0,
					keyUsageType.length);
			startIndex += keyUsageType.length;

			System
			.arraycopy(bArray, startIndex, labelHash, 0, labelHash.length);
			startIndex += labelHash.length;

			System.arraycopy(bArray, startIndex, expiryTime, 0,
					expiryTime.length);
			startIndex += expiryTime.length;

			System.arraycopy(bArray, startIndex, primePLength, 0,
					primePLength.length);
			startIndex += primePLength.length;

			System.arraycopy(bArray, startIndex, primeQLength, 0,
					primeQLength.length);
			startIndex += primeQLength.length;

			System.arraycopy(bArray, startIndex, primeExpPLength, 0,
					primeExpPLength.length);
			startIndex += primeExpPLength.length;

			System.arraycopy(bArray, startIndex, primeExpQLength, 0,
					primeExpQLength.length);
			startIndex += primeExpQLength.length;

			System.arraycopy(bArray, startIndex, crtCoefficientLength, 0,
					crtCoefficientLength.length);
			startIndex += crtCoefficientLength.length;

			System.arraycopy(bArray, startIndex, modulusLength, 0,
					modulusLength.length);
			startIndex += modulusLength.length;

			System
			.arraycopy(bArray, startIndex, sessionId, 0, sessionId.length);
			startIndex += sessionId.length;

			System.arraycopy(bArray, startIndex, extraLength, 0,
					extraLength.length);
			startIndex += extraLength.length;

			System.arraycopy(bArray, startIndex, nonce, 0, nonce.length);
			startIndex += nonce.length;

			System.arraycopy(bArray, startIndex, iv, 0, iv.length);
			startIndex += iv.length;

			System.arraycopy(bArray, startIndex, sessionKey, 0,
					sessionKey.length);
			startIndex += sessionKey.length;

			// After reserved, startIndex is 140, where the first variable value begins.
			System.arraycopy(bArray, startIndex, reserved, 0, reserved.length);
			startIndex += reserved.length;

			// Parse Integer length fields

			// parse Prime P
			primePSize = parseHexInt(primePLength);
			// Example: primePLength {0x00,0x40} decodes to 64, so primeP takes bytes 140 to 203
			// and startIndex moves to 204. Each value starts where the previous one ended, so this
			// read order must match the length-field order.
			primeP = new byte[primePSize];
			System.arraycopy(bArray, startIndex, primeP, 0, primePSize);
			startIndex += primePSize;

			// parse Prime Q
			primeQSize = parseHexInt(primeQLength);
			primeQ = new byte[primeQSize];
			System.arraycopy(bArray, startIndex, primeQ, 0, primeQSize);
			startIndex += primeQSize;

			// parse Prime Exp P
			primeExpPSize = parseHexInt(primeExpPLength);
			primeExponentP = new byte[primeExpPSize];
			System.arraycopy(bArray, startIndex, primeExponentP, 0,
					primeExpPSize);
			startIndex += primeExpPSize;

			// parse Prime ExpQ
			primeExpQSize = parseHexInt(primeExpQLength);
			primeExponentQ = new byte[primeExpQSize];
			System.arraycopy(bArray, startIndex, primeExponentQ, 0,
					primeExpQSize);
			startIndex += primeExpQSize;

			// parse Crt Coefficient
			crtCoefficientSize = parseHexInt(crtCoefficientLength);
			crtCoefficient = new byte[crtCoefficientSize];
			System.arraycopy(bArray, startIndex, crtCoefficient, 0,
					crtCoefficientSize);
			startIndex += crtCoefficientSize;

			// parse private Exp
			extraSize = parseHexInt(extraLength);
			// privateExponentData only advances the cursor; within this class it is read elsewhere
			// only for its length in the trace.
			privateExponentData = new byte[extraSize];
			System.arraycopy(bArray, startIndex, privateExponentData, 0,
					extraSize);
			startIndex += extraSize;

			// parse modulus
			modulusSize = parseHexInt(modulusLength);
			// The modulus is the last private value; its end is where the public section starts.
			modulus = new byte[modulusSize];
			System.arraycopy(bArray, startIndex, modulus, 0, modulusSize);
			startIndex += modulusSize;

			// Logs the cursor and every private field before the public section is read.
			if (debug != null) {
				StringBuffer sBuf = new StringBuffer(strings[28]).append(
						startIndex);
				String ts = new String(sBuf);
				debug.text(8192L, debugSource, strings[14], ts);
				dumpFields();
			} // end if(debug != null)

			// START ----- Parse public exponent section

			System.arraycopy(bArray, startIndex, tokenType, 0,
					tokenType.length);
			// The six fixed public fields take 12 bytes, so the exponent starts 12 bytes past the
			// end of the modulus.
			startIndex += tokenType.length;

			System.arraycopy(bArray, startIndex, tokenSubtype, 0,
					tokenSubtype.length);
			startIndex += tokenSubtype.length;

			System.arraycopy(bArray, startIndex, controlFlags, 0,
					controlFlags.length);
			startIndex += controlFlags.length;

			System.arraycopy(bArray, startIndex, algorithmMode, 0,
					algorithmMode.length);
			startIndex += algorithmMode.length;

			System.arraycopy(bArray, startIndex, publicExponentLength, 0,
					publicExponentLength.length);
			startIndex += publicExponentLength.length;

			System.arraycopy(bArray, startIndex, signatureLength, 0,
					signatureLength.length);
			startIndex += signatureLength.length;

			System.arraycopy(bArray, startIndex, padding, 0, padding.length);
			startIndex += padding.length;

			// Example: a length of {0x00,0x03} reads three bytes, such as 01 00 01, which
			// getPublicExponentFromToken turns into 65537.
			publicExponentSize = parseHexInt(publicExponentLength);
			publicExponent = new byte[publicExponentSize];
			System.arraycopy(bArray, startIndex, publicExponent, 0,
					publicExponentSize);
			startIndex += publicExponentSize;

			// Called only here, after publicExponent exists, because the dump reads its bytes.
			if (debug != null) {
				dumpHeaderSection();
			} // end if(debug != null)

			// END ----- Parse public exponent section

			if (debug != null) {
				StringBuffer sBuf = new StringBuffer(strings[28]).append(
						startIndex);
				String ts = new String(sBuf);
				debug.text(8192L, debugSource, strings[14], ts);
			} // end if(debug != null)

			// Parse extensions if they exist
			if (startIndex == parseHexInt(sectionLength)) {
				// The section length counts from the start of bArray, so equality means no bytes
				// remain for an extension; an offset short of it or past it both fall through to
				// the extension parse.
				break endBlock1;
			}

			// The extension type byte is copied without a remaining-bytes check, unlike the fields
			// after it.
			if (debug != null) {
				StringBuffer sBuf = new StringBuffer(strings[30]);
				String ts = new String(sBuf);
				debug.text(8192L, debugSource, strings[14], ts);
			}

			// Parse Extension Type
			System.arraycopy(bArray, startIndex, extensionType, 0,
					extensionType.length);
			startIndex += extensionType.length;

			// Each later extension field is read only if bytes remain, so a token that ends after
			// the type byte leaves reserved, length and data at their defaults.
			if (startIndex != bArray.length) {
				System.arraycopy(bArray, startIndex, extensionReserved, 0,
						extensionReserved.length);
				startIndex += extensionReserved.length;
			}

			if (startIndex != bArray.length) {
				// Parse Extension Length
				System.arraycopy(bArray, startIndex, extensionLength, 0,
						extensionLength.length);
				startIndex += extensionLength.length;
			}
			if (startIndex != bArray.length) {
				// Parse Extension Data, as long as its length says
				extensionData = new byte[Math.min(parseHexInt(extensionLength),
						bArray.length - startIndex)];
				// The data length is the smaller of the declared length and the bytes left: a
				// declared 0x0040 with 10 bytes remaining gives a 10-byte array, bytes past the
				// declared length are ignored, and a declared 0 gives an empty array.
				System.arraycopy(bArray, startIndex, extensionData, 0,
						extensionData.length);
				startIndex += extensionData.length;

			}
			// Logs the extension fields, including any still at their defaults.
			if (debug != null) {
				dumpExtensions();
			}
		}

	}

	/**
	 * Checks whether the token version equals the given one-byte version.
	 * 
	 * @return boolean.
	 */
	private boolean checkVersion(byte[] versionStructure) {
		// Arrays.equals compares length as well as content, so a versionStructure of any length
		// but one never matches; the only caller passes 30, so only tokens whose first byte is 30
		// convert.
		byte[] maxSupportedVersion = new byte[1];
		maxSupportedVersion[0] = tokenVersion[0];
		return Arrays.equals(versionStructure, maxSupportedVersion);
	}

	/**
	 * Get key format.
	 * 
	 * @return byte.
	 */
	public byte getKeyFormatSecurityFromToken() {
		// Returned as a signed byte; the check against 64 in generatePrivateCrtkey is unaffected
		// because 64 is positive.
		return keyFormat[0];
	}

	/**
	 * Get Modulus.
	 * 
	 * @return BigInteger.
	 */
	private BigInteger getModulus() {
		BigInteger bi1 = new BigInteger(1, modulus);
		if (debug != null) {
			StringBuffer sBuf = new StringBuffer(strings[73]).append(
					toHexString(modulus));
			String ts = new String(sBuf);
			debug.text(8192L, debugSource, strings[14], ts);
		}

		// Signum 1 reads the bytes as an unsigned big-endian magnitude, so a leading byte of 0x80
		// or above still gives a positive value; every getter below builds its result the same
		// way.
		return new BigInteger(1, modulus);
	}

	/**
	 * Get PrimeExponentP.
	 * 
	 * @return BigInteger.
	 */
	private BigInteger getPrimeExponentP() {
		return new BigInteger(1, primeExponentP);
	}

	/**
	 * Get PrimeExponentQ.
	 * 
	 * @return BigInteger.
	 */
	private BigInteger getPrimeExponentQ() {
		return new BigInteger(1, primeExponentQ);
	}

	/**
	 * Get CrtCoeffecient.
	 * 
	 * @return BigInteger.
	 */
	private BigInteger getCrtCoefficient() {
		return new BigInteger(1, crtCoefficient);
	}

	/**
	 * Get Prime.
	 * 
	 * @return BigInteger.
	 */
	private BigInteger getPrimeP() {
		return new BigInteger(1, primeP);
	}

	/**
	 * Get Prime.
	 * 
	 * @return BigInteger.
	 */
	private BigInteger getPrimeQ() {
		return new BigInteger(1, primeQ);
	}

	/**
	 * Get public exponent.
	 * 
	 * @return BigInteger.
	 */
	public BigInteger getPublicExponentFromToken() {
		// Reads the exponent parsed from the public section, not from the private header.
		return new BigInteger(1, publicExponent);
	}

	/**
	 * Builds an RSA private CRT key from the token fields.
	 * 
	 * @return PrivateKey, or null if the key format is not 64.
	 */
	public PrivateKey generatePrivateCrtkey() throws Exception {
		// All values come from arrays the constructor filled, and they are built before the format
		// and version checks.
		BigInteger primeP = getPrimeP();
		BigInteger primeQ = getPrimeQ();
		BigInteger modulus = getModulus();
		BigInteger pubExponent = getPublicExponentFromToken();
		BigInteger exponentP = getPrimeExponentP();
		BigInteger exponentQ = getPrimeExponentQ();
		BigInteger crtCoeff = getCrtCoefficient();

		byte maxSupportedVersion[] = new byte[1];

		// Any format byte other than 64 returns null rather than throwing, so callers must check
		// the result.
		if (getKeyFormatSecurityFromToken() != 64)
			return null;

		BigInteger privExponent = BigInteger.ONE;
		// The version check sits outside the try block, so a token whose first byte is not 30
		// surfaces as the IOException rather than as a ProviderException.
		maxSupportedVersion[0] = 30;
		if (!checkVersion(maxSupportedVersion)) {
			throw new IOException(strings[11]);
		}
		try {
			// The trace shows the exponents and modulus in decimal but the primes, coefficient and
			// prime exponents only as bit lengths.
			if (debug != null) {
				StringBuffer sBuf = new StringBuffer(strings[19]).append(
						privExponent.toString());
				sBuf = sBuf.append("\n").append(strings[13]).append(
						pubExponent.toString());
				sBuf = sBuf.append("\n").append(strings[9]).append(
						"<" + primeP.bitLength() + " bits>");
				sBuf = sBuf.append("\n").append(strings[17]).append(
						"<" + primeQ.bitLength() + " bits>");
				sBuf = sBuf.append("\n").append(strings[15]).append(
						modulus.toString());
				sBuf = sBuf.append("\n").append(strings[10]).append(
						"<" + crtCoeff.bitLength() + " bits>");
				sBuf = sBuf.append("\n").append(strings[18]).append(
						"<" + exponentP.bitLength() + " bits>");
				sBuf = sBuf.append("\n").append(strings[16]).append(
						"<" + exponentQ.bitLength() + " bits>");
				sBuf = sBuf.append("\n");
				String ts = new String(sBuf);
				debug.text(8192L, debugSource, strings[14], ts);
			} // end if(debug != null)

			// The spec takes one as its private exponent; the modulus, public exponent, primes,
			// prime exponents and coefficient all come from the token.
			RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(modulus,
					pubExponent, privExponent, primeP, primeQ, exponentP,
					exponentQ, crtCoeff);

			// The algorithm and provider names come from the string table; an unknown algorithm or
			// provider, or a spec the factory rejects, lands in the catch below.
			KeyFactory kf = KeyFactory.getInstance(strings[12],
			strings[20]);
			return (PrivateKey) kf.generatePrivate(spec);
		} catch (Exception ioe) {
			// Any failure inside the try is rethrown as the unchecked ProviderException with only
			// the message, so the original exception type and stack are not kept as its cause.
			throw new ProviderException(ioe.getMessage());
		}

	}

	/**
	 * <p>
	 * Interprets the bytes as a hexadecimal number.
	 * 
	 * @param bArray byte[] holding the value
	 * 
	 * @return int value of bArray
	 * 
	 */
	private int parseHexInt(byte[] bArray) {
		// Formats the bytes as hex text and parses it back: two digits per byte, high byte first,
		// trimmed of surrounding whitespace, then read in radix 16. For {0x01,0x2C} the digits are
		// 012C, giving 300. Every caller passes a two-byte field, so results range from 0 to
		// 65535.
		String str = toHexString(bArray).trim();
		return Integer.parseInt(str, 16);
	}

	/**
	 * <p>
	 * Convert byte[] to printable characters.
	 * 
	 * @param bArray byte[] representing binary data
	 * 
	 * @return String String containing printable characters representing data in bArray
	 * 
	 */
	private static String toHexString(byte[] bArray) {
		StringBuffer sBuf = new StringBuffer();

		// The separator from strings[72] precedes bytes 0, 4, 8 and so on, and a line break
		// precedes bytes 32, 64 and so on; arrays of at most four bytes get only the leading
		// separator, and an empty array gives an empty string.
		for (int i = 0; i < bArray.length; i++) {
			if ((i % 32 == 0) && (i > 0))
				sBuf.append("\n");
			if ((i % 4) == 0)
				sBuf.append(strings[72]);
			sBuf.append(toHexPair(bArray[i]));

		}

		String s = new String(sBuf);

		return s;
	}

	/**
	 * <p>
	 * Convert byte to printable characters.
	 * 
	 * @param value byte value
	 * 
	 * @return String String containing printable characters representing byte
	 * 
	 */
	private static String toHexPair(int value) {
		char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
				'B', 'C', 'D', 'E', 'F' };
		// The byte arrives sign-extended, and masking each nibble with 0x0F undoes that:
		// (byte)0xAB is -85, whose shifted high nibble masks to A and low nibble to B, giving
		// "AB".
		char[] chArray = { hex[(value >>> 4) & 0x0F], hex[value & 0x0F] };

		String s = new String(chArray);
		return s;
	}

	/**
	 * <p>
	 * Writes the key fields to the debug trace.
	 * 
	 */
	private void dumpFields() {
		// Most fields are written in hex, but the session key, primes, prime exponents,
		// coefficient and private exponent data appear only as sizes and byte counts, while the
		// modulus is written in full. This method reads the variable arrays, so it must run after
		// they are allocated.
		StringBuffer sBuf = new StringBuffer(strings[58]).append(
				toHexString(tokenVersion));
		sBuf = sBuf.append(strings[46]).append(toHexString(usageFlags));
		sBuf = sBuf.append(strings[34]).append(toHexString(sectionLength));
		sBuf = sBuf.append(strings[63]).append(toHexString(serialNumber));
		sBuf = sBuf.append(strings[51]).append(toHexString(algorithmId));
		sBuf = sBuf.append(strings[39]).append(toHexString(formatFlags));
		sBuf = sBuf.append(strings[68]).append(toHexString(headerLength));
		sBuf = sBuf.append(strings[56]).append(toHexString(ownerId));
		sBuf = sBuf.append(strings[44]).append(toHexString(creationTime));
		sBuf = sBuf.append(strings[32]).append(toHexString(keyFormat));
		sBuf = sBuf.append(strings[61]).append(toHexString(keyUsageType));
		sBuf = sBuf.append(strings[49]).append(toHexString(labelHash));
		sBuf = sBuf.append(strings[37]).append(toHexString(expiryTime));
		sBuf = sBuf.append(strings[66]).append(toHexString(primePLength));
		sBuf = sBuf.append(strings[54]).append(toHexString(primeQLength));
		sBuf = sBuf.append(strings[42]).append(toHexString(primeExpPLength));
		sBuf = sBuf.append(strings[71]).append(toHexString(primeExpQLength));
		sBuf = sBuf.append(strings[60]).append(toHexString(crtCoefficientLength));
		sBuf = sBuf.append(strings[48]).append(toHexString(modulusLength));
		sBuf = sBuf.append(strings[36]).append(toHexString(sessionId));
		sBuf = sBuf.append(strings[65]).append(toHexString(extraLength));
		sBuf = sBuf.append(strings[53]).append(toHexString(nonce));
		sBuf = sBuf.append(strings[41]).append(toHexString(iv));
		sBuf = sBuf.append(strings[70]).append("<" + sessionKey.length + " bytes>");
		sBuf = sBuf.append(strings[59]).append(toHexString(reserved));
		sBuf = sBuf.append(strings[47]).append(primePSize);
		sBuf = sBuf.append(strings[35]).append("<" + primeP.length + " bytes>");
		sBuf = sBuf.append(strings[64]).append(primeQSize);
		sBuf = sBuf.append(strings[52]).append("<" + primeQ.length + " bytes>");
		sBuf = sBuf.append(strings[40]).append(primeExpPSize);
		sBuf = sBuf.append(strings[69]).append("<" + primeExponentP.length + " bytes>");
		sBuf = sBuf.append(strings[57]).append(primeExpQSize);
		sBuf = sBuf.append(strings[45]).append("<" + primeExponentQ.length + " bytes>");
		sBuf = sBuf.append(strings[33]).append(crtCoefficientSize);
		sBuf = sBuf.append(strings[62]).append("<" + crtCoefficient.length + " bytes>");
		sBuf = sBuf.append(strings[50]).append(extraSize);
		sBuf = sBuf.append(strings[38]).append("<" + privateExponentData.length + " bytes>");
		sBuf = sBuf.append(strings[67]).append(modulusSize);
		sBuf = sBuf.append(strings[55]).append(toHexString(modulus));

		String s = new String(sBuf);
		debug.text(8192L, debugSource, strings[43], s);

	}

	/**
	 * <p>
	 * Writes the public exponent section to the debug trace.
	 * 
	 */
	private void dumpHeaderSection() {
		// Reads only public section fields, so it runs after the exponent copy; the two length
		// fields appear decoded in decimal, the rest in hex.
		StringBuffer sBuf = new StringBuffer(strings[8]).append(
				toHexString(tokenType));
		sBuf = sBuf.append(strings[3]).append(toHexString(tokenSubtype));

		sBuf = sBuf.append(strings[6]).append(toHexString(controlFlags));

		sBuf = sBuf.append(strings[1]).append(toHexString(algorithmMode));

		sBuf = sBuf.append(strings[4])
		.append(parseHexInt(publicExponentLength));

		sBuf = sBuf.append(strings[7]).append(parseHexInt(signatureLength));

		sBuf = sBuf.append(strings[2]).append(publicExponentSize);

		sBuf = sBuf.append(strings[5]).append(toHexString(publicExponent));

		String s = new String(sBuf);
		debug.text(8192L, debugSource, strings[0], s);

	}

	/**
	 * <p> 
	 * Writes the extension fields to the debug trace.
	 * 
	 */
	private void dumpExtensions() {
		// The buffer is never reset between entries, so each of the four trace entries repeats the
		// earlier fields and adds one; the last holds type, reserved byte, length and data.
		StringBuffer sBuf = new StringBuffer(strings[22]).append(
				toHexString(extensionType));
		String ts = new String(sBuf);
		debug.text(8192L, debugSource, strings[24], ts); 

		sBuf = sBuf.append(strings[21]).append(toHexString(extensionReserved));
		ts = new String(sBuf);
		debug.text(8192L, debugSource, strings[24], ts); 

		sBuf = sBuf.append(strings[23]).append(toHexString(extensionLength));
		ts = new String(sBuf);
		debug.text(8192L, debugSource, strings[24], ts); 

		sBuf = sBuf.append(strings[25]).append(toHexString(extensionData));
		ts = new String(sBuf);
		debug.text(8192L, debugSource, strings[24], ts); 

	}

	/** debug facility */
	private static Debug debug = null;

	/** debugSource defines the string used to describe the source of an entry*/
	private static String debugSource;
	
	/** String utility variables */
	private static final String[] strings;

	static {
		// Builds the 74-entry table that every trace call and the exception text index into; each
		// entry passes through xorChars and then xorString.
		String tmpStrings[] = new String[74];
		tmpStrings[0] = xorString(xorChars(""));
		tmpStrings[1] = xorString(xorChars(""));
		tmpStrings[2] = xorString(xorChars(""));
		tmpStrings[3] = xorString(xorChars(""));
		tmpStrings[4] = xorString(xorChars(""));
		tmpStrings[5] = xorString(xorChars(""));
		tmpStrings[6] = xorString(xorChars(""));
		tmpStrings[7] = xorString(xorChars(""));
		tmpStrings[8] = xorString(xorChars(""));
		tmpStrings[9] = xorString(xorChars(""));
		tmpStrings[10] = xorString(xorChars(""));
		tmpStrings[11] = xorString(xorChars(""));
		tmpStrings[12] = xorString(xorChars(""));
		tmpStrings[13] = xorString(xorChars(""));
		tmpStrings[14] = xorString(xorChars(""));
		tmpStrings[15] = xorString(xorChars(""));
		tmpStrings[16] = xorString(xorChars(""));
		tmpStrings[17] = xorString(xorChars(""));
		tmpStrings[18] = xorString(xorChars(""));
		tmpStrings[19] = xorString(xorChars(""));
		tmpStrings[20] = xorString(xorChars(""));
		tmpStrings[21] = xorString(xorChars(""));
		tmpStrings[22] = xorString(xorChars(""));
		tmpStrings[23] = xorString(xorChars(""));
		tmpStrings[24] = xorString(xorChars(""));
		tmpStrings[25] = xorString(xorChars(""));
		tmpStrings[26] = xorString(xorChars(""));
		tmpStrings[27] = xorString(xorChars(""));
		tmpStrings[28] = xorString(xorChars(""));
		tmpStrings[29] = xorString(xorChars(""));
		tmpStrings[30] = xorString(xorChars(""));
		tmpStrings[31] = xorString(xorChars(""));
		tmpStrings[32] = xorString(xorChars(""));
		tmpStrings[33] = xorString(xorChars(""));
		tmpStrings[34] = xorString(xorChars(""));
		tmpStrings[35] = xorString(xorChars(""));
		tmpStrings[36] = xorString(xorChars(""));
		tmpStrings[37] = xorString(xorChars(""));
		tmpStrings[38] = xorString(xorChars(""));
		tmpStrings[39] = xorString(xorChars(""));
		tmpStrings[40] = xorString(xorChars(""));
		tmpStrings[41] = xorString(xorChars(""));
		tmpStrings[42] = xorString(xorChars(""));
		tmpStrings[43] = xorString(xorChars(""));
		tmpStrings[44] = xorString(xorChars(""));
		tmpStrings[45] = xorString(xorChars(""));
		tmpStrings[46] = xorString(xorChars(""));
		tmpStrings[47] = xorString(xorChars(""));
		tmpStrings[48] = xorString(xorChars(""));
		tmpStrings[49] = xorString(xorChars(""));
		tmpStrings[50] = xorString(xorChars(""));
		tmpStrings[51] = xorString(xorChars(""));
		tmpStrings[52] = xorString(xorChars(""));
		tmpStrings[53] = xorString(xorChars(""));
		tmpStrings[54] = xorString(xorChars(""));
		tmpStrings[55] = xorString(xorChars(""));
		tmpStrings[56] = xorString(xorChars(""));
		tmpStrings[57] = xorString(xorChars(""));
		tmpStrings[58] = xorString(xorChars(""));
		tmpStrings[59] = xorString(xorChars(""));
		tmpStrings[60] = xorString(xorChars(""));
		tmpStrings[61] = xorString(xorChars(""));
		tmpStrings[62] = xorString(xorChars(""));
		tmpStrings[63] = xorString(xorChars(""));
		tmpStrings[64] = xorString(xorChars(""));
		tmpStrings[65] = xorString(xorChars(""));
		tmpStrings[66] = xorString(xorChars(""));
		tmpStrings[67] = xorString(xorChars(""));
		tmpStrings[68] = xorString(xorChars(""));
		tmpStrings[69] = xorString(xorChars(""));
		tmpStrings[70] = xorString(xorChars(""));
		tmpStrings[71] = xorString(xorChars(""));
		tmpStrings[72] = xorString(xorChars(""));
		tmpStrings[73] = xorString(xorChars(""));
		// strings is final, so this single assignment in the static block is its only write.
		strings = tmpStrings;

		// The null initializer on debug's declaration comes before this block, so it runs first
		// and this assignment replaces it; if getInstance returns null, every trace branch in the
		// class is skipped.
		debug = Debug.getInstance(xorString(xorChars("")));

		debugSource = xorString(xorChars(""));
	}

	/*
	 * String function to handle internal String data.
	 */
	/**
	 * Description for method xorString.
	 *
	 * @param chars The characters converted to String. 
	 * @return String representation of chars.
	 */
	private static String xorString(char[] chars) {
		// Each character is XORed in place with one of five constants chosen by its index modulo
		// 5, so index 7 uses the constant of case 2; the changed array is then interned as a
		// String.
		int len = chars.length;
		int i = 0;

		// The empty case returns early because the do-while reads chars[0] before testing the
		// length.
		if (len == 0)
			return new String(chars).intern();

		do {
			switch (i % 5) {
			case 0: {
				chars[i] = (char) (chars[i] ^ 0x61);
				break;
			}
			case 1: {
				chars[i] = (char) (chars[i] ^ 0x10);
				break;
			}
			case 2: {
				chars[i] = (char) (chars[i] ^ 0x35);
				break;
			}
			case 3: {
				chars[i] = (char) (chars[i] ^ 0x77);
				break;
			}
			default: {
				chars[i] = (char) (chars[i] ^ 0x48);
				break;
			}
			}
			i++;
		} while (i < len);

		return new String(chars).intern();
	}

	/**
	 * Description for method xorChars.
	 *
	 * @param s The String to be converted to characters.
	 * @return Array of characters representing String s.
	 */
	private static char[] xorChars(String s) {
		// Arrays of length zero, or two or more, are returned unchanged; only a one-character
		// input is altered, by XOR with the constant xorString applies at positions 4, 9 and so
		// on.
		char[] chars = s.toCharArray();
		if (chars.length == 0)
			return chars;

		int c;
		// The empty case has already returned, so c is never zero here and the loop body runs
		// once.
		do {
			c = chars.length;
			if (c >= 2)
				return chars;
		} while (c == 0);
		chars[0] = (char) (chars[0] ^ 0x48);
		return chars;
	}

}
