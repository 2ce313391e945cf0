/*
 * Signs and verifies data with RSA keys by hashing the data locally and handing only the finished
 * hash to the `Crypto` class. The constructor picks a `MessageDigest` from the first provider
 * found among up to three candidates. `engineInitSign` or `engineInitVerify` stores a key token
 * and resets the digest, `engineUpdate` feeds bytes into the digest, and `engineSign` or
 * `engineVerify` finishes the hash and passes it to `Crypto` with the stored token. The digest and
 * the two tokens are instance state shared across these calls, so an init call must come before
 * sign or verify. Every trace call is guarded by a null check on the static `debug` field.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateKey;

public final class MD5withRSA extends java.security.SignatureSpi
{
    /**
     * Key token set by `engineInitSign` and passed unchanged to `Crypto.sign`; it stays null until
     * a signing init succeeds.
     */
    private byte[] privateToken;
    /**
     * Key token set by `engineInitVerify` and passed unchanged to `Crypto.verify`; it stays null
     * until a verifying init succeeds.
     */
    private byte[] publicToken;
    /**
     * Created once in the constructor and reused for every operation; each init resets it, and
     * `digest()` in sign or verify both finishes and resets it.
     */
    private MessageDigest digest;
    /**
     * Passed unchanged to both `Crypto.sign` and `Crypto.verify`; it can read `strings` because
     * the static block has run before any instance exists.
     */
    private String algorithmId = strings[7];
    /**
     * Each use is preceded by a null check, so a null value here turns all tracing off.
     */
    private static com.ibm.misc.Debug debug;
    private static String className;
    /**
     * Twenty-two decoded strings, used as trace method labels, provider and algorithm names, and
     * exception messages.
     */
    private static final String[] strings;

    // Decodes the string table, then sets up tracing.
    static
    {
        // Sized to match the number of decode steps: the first pass (`j` = -1) fills slot 0, and
        // cases 0 to 20 fill slots 1 to 21.
        String[] as = new String[22];
        String[] target = as;
        int i = 0;
        String s = "";
        int j = -1;
        // A small state machine: `j` picks the step, each step stores the decoded `s1` at `i`,
        // then sets the next slot and step. For example, `j` = -1 stores slot 0 and moves to `i` =
        // 1, `j` = 0.
        label01:
        while(true)
        {
            String s1 = decodeString(toXorChars(s));
            switch(j)
            {
            case 0:
                target[i] = s1;
                target = as;
                i = 2;
                s = "";
                j = 1;
                continue;

            case 1:
                target[i] = s1;
                target = as;
                i = 3;
                s = "";
                j = 2;
                continue;

            case 2:
                target[i] = s1;
                target = as;
                i = 4;
                s = "";
                j = 3;
                continue;

            case 3:
                target[i] = s1;
                target = as;
                i = 5;
                s = "";
                j = 4;
                continue;

            case 4:
                target[i] = s1;
                target = as;
                i = 6;
                s = "";
                j = 5;
                continue;

            case 5:
                target[i] = s1;
                target = as;
                i = 7;
                s = "";
                j = 6;
                continue;

            case 6:
                target[i] = s1;
                target = as;
                i = 8;
                s = "";
                j = 7;
                continue;

            case 7:
                target[i] = s1;
                target = as;
                i = 9;
                s = "";
                j = 8;
                continue;

            case 8:
                target[i] = s1;
                target = as;
                i = 10;
                s = "";
                j = 9;
                continue;

            case 9:
                target[i] = s1;
                target = as;
                i = 11;
                s = "";
                j = 10;
                continue;

            case 10:
                target[i] = s1;
                target = as;
                i = 12;
                s = "";
                j = 11;
                continue;

            case 11:
                target[i] = s1;
                target = as;
                i = 13;
                s = "";
                j = 12;
                continue;

            case 12:
                target[i] = s1;
                target = as;
                i = 14;
                s = "";
                j = 13;
                continue;

            case 13:
                target[i] = s1;
                target = as;
                i = 15;
                s = "";
                j = 14;
                continue;

            case 14:
                target[i] = s1;
                target = as;
                i = 16;
                s = "";
                j = 15;
                continue;

            case 15:
                target[i] = s1;
                target = as;
                i = 17;
                s = "";
                j = 16;
                continue;

            case 16:
                target[i] = s1;
                target = as;
                i = 18;
                s = "";
                j = 17;
                continue;

            case 17:
                target[i] = s1;
                target = as;
                i = 19;
                s = "";
                j = 18;
                continue;

            case 18:
                target[i] = s1;
                target = as;
                i = 20;
                s = "";
                j = 19;
                continue;

            case 19:
                target[i] = s1;
                target = as;
                i = 21;
                s = "";
                j = 20;
                continue;

            case 20:
                {
                    target[i] = s1;
                    // Published only after slot 21 is filled, so no other code sees a partly
                    // filled table.
                    strings = as;
                    String s2 = "";
                    int k = -1;
                    // A second two-step loop: the first decoded string names the `Debug` instance,
                    // and the second becomes `className`, after which the outer loop is left.
                    while(true)
                    {
                        String s3 = decodeString(toXorChars(s2));
                        switch(k)
                        {
                        case 0:
                            className = s3;
                            break label01;

                        default:
                            debug = Debug.getInstance(s3);
                            s2 = "";
                            k = 0;
                            continue;
                        }
                    }
                }

            default:
                target[i] = s1;
                target = as;
                i = 1;
                s = "";
                j = 0;
                continue;
            }
        }
    }

    /**
     * Only unchecked exceptions leave the constructor, because both lookup failures are rethrown
     * as `RuntimeException` carrying only the original message.
     */
    public MD5withRSA()
        throws RuntimeException
    {
        if(debug != null)
            debug.entry(16384L, className, strings[9]);
        try
        {
            // Providers are tried in order. The third is used without a presence check, so its
            // absence surfaces as `NoSuchProviderException`.
            if(Security.getProvider(strings[6]) != null)
                digest = MessageDigest.getInstance(strings[11], strings[6]);
            else
            if(Security.getProvider(strings[8]) != null)
                digest = MessageDigest.getInstance(strings[11], strings[8]);
            else
                digest = MessageDigest.getInstance(strings[11], strings[10]);
        }
        catch(NoSuchAlgorithmException nosuchalgorithmexception)
        {
            if(debug != null)
                debug.exception(16384L, className, strings[9], nosuchalgorithmexception);
            throw new RuntimeException(nosuchalgorithmexception.getMessage());
        }
        catch(NoSuchProviderException nosuchproviderexception)
        {
            if(debug != null)
                debug.exception(16384L, className, strings[9], nosuchproviderexception);
            throw new RuntimeException(nosuchproviderexception.getMessage());
        }
        if(debug != null)
            debug.exit(16384L, className, strings[9]);
    }

    /**
     * Always throws; this signature takes no parameters.
     */
    protected void engineSetParameter(String s, Object obj)
        throws UnsupportedOperationException
    {
        if(debug != null)
        {
            Object aobj[] = {
                s, obj
            };
            debug.entry(16384L, className, strings[4], aobj);
            debug.text(16384L, className, strings[4], strings[5]);
        }
        throw new UnsupportedOperationException(strings[5]);
    }

    /**
     * Always throws; there are no parameters to read.
     */
    protected Object engineGetParameter(String s)
        throws UnsupportedOperationException
    {
        if(debug != null)
        {
            debug.entry(16384L, className, strings[15], s);
            debug.text(16384L, className, strings[15], strings[13]);
        }
        throw new UnsupportedOperationException(strings[14]);
    }

    /**
     * Accepts a hardware key directly, or converts any other `RSAPrivateKey` from its encoded
     * form. The digest is reset only after a token is obtained, so any data fed before re-init is
     * dropped.
     */
    protected void engineInitSign(PrivateKey privatekey)
        throws InvalidKeyException
    {
        if(debug != null)
            debug.entry(16384L, className, strings[18], privatekey);
        if(privatekey instanceof RSAPrivateHWKey)
        {
            privateToken = ((RSAPrivateHWKey)privatekey).getToken();
            digest.reset();
        } else
        if(privatekey instanceof RSAPrivateKey)
        {
            if(debug != null)
                debug.text(16384L, className, strings[18], strings[20] );
            try
            {
                // Any failure while building the hardware key from the encoded bytes is reported
                // as `InvalidKeyException` with the original message.
                RSAPrivateHWKey rsaprivatehwkey = new RSAPrivateHWKey(privatekey.getEncoded());
                privateToken = rsaprivatehwkey.getToken();
                digest.reset();
            }
            catch(Exception exception)
            {
                if(debug != null)
                    debug.exception(16384L, className, strings[18], exception);
                throw new InvalidKeyException(exception.getMessage());
            }
        } else
        {
            // Any key that is not RSA is rejected. `privateToken` and the digest keep their
            // earlier state.
            if(debug != null)
                debug.text(16384L, className, strings[18], strings[3] + privatekey + strings[19]);
            throw new InvalidKeyException(strings[21] + privatekey);
        }
        if(debug != null)
            debug.exit(16384L, className, strings[18]);
    }

    protected void engineInitVerify(PublicKey publickey)
        throws InvalidKeyException
    {
        if(debug != null)
            debug.entry(16384L, className, strings[0], publickey);
        // The unqualified `RSAPublicKey` is this package's class, which is distinct from the
        // standard interface tested in the next branch.
        if(publickey instanceof RSAPublicKey)
        {
            publicToken = ((RSAPublicKey)publickey).getToken();
            digest.reset();
        } else
        if(publickey instanceof java.security.interfaces.RSAPublicKey)
        {
            // Unlike the signing path, this conversion has no catch, so whatever the constructor
            // throws propagates unchanged.
            RSAPublicKey rsapublickey = new RSAPublicKey(publickey.getEncoded());
            publicToken = rsapublickey.getToken();
            digest.reset();
        } else
        {
            if(debug != null)
                debug.text(16384L, className, strings[0], strings[3] + publickey + strings[1]);
            // The exit is traced before the throw because nothing after it in this method runs on
            // this path.
            if(debug != null)
                debug.exit(16384L, className, strings[0]);
            throw new InvalidKeyException(strings[2] + publickey);
        }
        if(debug != null)
            debug.exit(16384L, className, strings[0]);
    }

    /**
     * Bytes go straight into the digest; nothing is buffered here.
     */
    protected void engineUpdate(byte byte0)
    {
        if(debug != null)
            debug.entry(16384L, className, strings[12], new Byte(byte0));
        digest.update(byte0);
        if(debug != null)
            debug.exit(16384L, className, strings[12]);
    }

    protected void engineUpdate(byte abyte0[], int i, int j)
    {
        if(debug != null)
        {
            Object aobj[] = {
                abyte0, new Integer(i), new Integer(j)
            };
            debug.entry(16384L, className, strings[12], aobj);
        }
        // The offset and length go to `MessageDigest.update` unchanged, which enforces their
        // range.
        digest.update(abyte0, i, j);
        if(debug != null)
            debug.exit(16384L, className, strings[12]);
    }

    protected byte[] engineSign()
        throws SignatureException
    {
        if(debug != null)
            debug.entry(16384L, className, strings[16]);
        // Finishing the digest also resets it, so the same instance can sign again after more
        // updates without a new init.
        byte abyte0[] = digest.digest();
        // The whole hash is passed (offset 0, full length) with the token chosen at init and the
        // fixed `algorithmId`. The returned bytes are the signature.
        byte abyte1[] = (new Crypto()).sign(privateToken, abyte0, 0, abyte0.length, true, algorithmId);
        if(debug != null)
            debug.exit(16384L, className, strings[16], abyte1);
        return abyte1;
    }

    protected boolean engineVerify(byte abyte0[])
        throws SignatureException
    {
        if(debug != null)
            debug.entry(16384L, className, strings[17], abyte0);
        // The hash comes from the same digest state that the updates built. Calling this also
        // resets the digest for the next verification.
        byte abyte1[] = digest.digest();
        Crypto crypto = new Crypto();
        // The computed hash and the whole supplied signature array are both passed. The boolean
        // result is returned as is.
        boolean flag = crypto.verify(publicToken, abyte1, 0, abyte1.length, abyte0, 0, abyte0.length, false, true, algorithmId);
        if(debug != null)
            debug.exit(16384L, className, strings[17], new Boolean(flag));
        return flag;
    }

    // Single-character strings get their only character masked.
    private static char[] toXorChars(String s) {
	// Empty input and input of two or more characters come back unchanged. Only a one-character
	// input has its character XORed with 0x7.
	char c[] = s.toCharArray();
	if (c.length == 0)
	    return c;
	int length;
	// The loop runs once, because `length` is at least 1 here. It returns for two or more
	// characters and falls through for exactly one.
	do {
	    length = c.length;
	    if (length >= 2)
		return c;
	} while (length == 0);
	c[0] = (char)(c[0] ^ 0x7);
	return c;
    }

    // Undoes the five-byte rolling XOR mask.
    private static String decodeString(char[] cs) {
	// Works in place: `cs2` aliases the argument, so the caller's array is overwritten.
	int i = cs.length;
	char[] cs2 = cs;
	for (int index = 0; index < i; index++) {
	    char c = cs2[index];
	    // The mask cycles by position. For example, index 7 gives 7 % 5 = 2, so it uses 0x44, and
	    // index 10 wraps back to 0x1f.
	    switch (index % 5) {
	    case 0:
		c = (char) (c ^ 0x1f);
		break;
	    case 1:
		c = (char) (c ^ 0x7c);
		break;
	    case 2:
		c = (char) (c ^ 0x44);
		break;
	    case 3:
		c = (char) (c ^ 0xa);
		break;
	    default:
		c = (char) (c ^ 0x7);
		break;
	    }
	    cs2[index] = c;
	}
	// Interning makes equal decoded strings share one instance.
	return new String(cs2).intern();
    }

    
}
