/*
 * Password-based DES cipher: a password key and an 8-byte salt are hashed repeatedly to derive a
 * DES key and IV, and all data processing is then forwarded to an inner DESCipher fixed to one
 * block mode and padding. Every engineInit overload funnels into the AlgorithmParameterSpec one,
 * which validates mode, key and parameters, records salt and iterationCount, and keys the inner
 * cipher. engineGetParameters reads those same two fields back, so it returns null until an init
 * has set a salt. Update, doFinal, wrap and unwrap rely on that prior init. Messages and names
 * come from a string table built at class load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * CipherSpi implementation of PBEWithMD2AndDES
 *
 * @see CipherSpi
 */

public final
class PBEWithMD2AndDESCipher extends CipherSpi {

    /**
     * Inner cipher that does all block work; created once in the constructor and re-keyed by every
     * engineInit with the derived DES key and IV.
     */
    protected DESCipher cipher;
    /**
     * Eight-byte salt from the last init, either random (when no parameters are given) or taken
     * from a PBEParameterSpec; it stays null before the first init, which makes
     * engineGetParameters return null.
     */
    protected byte[] salt;
    /**
     * Number of digest rounds for key derivation; starts at 10, is replaced only by a supplied
     * PBEParameterSpec, and otherwise keeps whatever the previous init left.
     */
    protected int iterationCount = 10;

    // Constructs a new <code>Cipher<code> for PBE with MD2 and DES.

    public PBEWithMD2AndDESCipher()
        throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (debug != null)
            debug.entry(Consts.PROV_MISC, className,
               strings[Strings.PBEWITHMD2ANDDESCIPHER_CONSTRUCTOR]);

        // Provider setup runs before the verification check below, which asks the same provider
        // class whether this class is verified.
        IBMJCECCA.initialize();

        // An unverified class cannot be constructed at all: the SecurityException stops
        // construction before the inner cipher exists.
        if (!IBMJCECCA.isVerified(getClass())) {
            if (debug != null)
                debug.text(Consts.PROV_MISC, className,
                   strings[Strings.PBEWITHMD2ANDDESCIPHER_CONSTRUCTOR],
                   strings[Strings.SECURITY_ERROR]);

            throw new SecurityException(strings[Strings.SECURITY_ERROR]);
        }

        // Mode and padding come from the same table entries that engineSetMode and
        // engineSetPadding accept, so those setters can only confirm this choice, never change it.
        cipher = new DESCipher(strings[Strings.BLOCK_MODE], strings[Strings.PADDING_TYPE]);

        if (debug != null)
            debug.exit(Consts.PROV_MISC, className,
               strings[Strings.PBEWITHMD2ANDDESCIPHER_CONSTRUCTOR]);
    }

    // Sets the mode of this cipher.

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (debug != null)
            debug.entry(Consts.PROV_MISC, className,
               strings[Strings.ENGINESETMODE], mode);

        // A null mode is accepted as a no-op; any other name must equal the fixed block mode
        // ignoring case, so a different letter case of that mode passes while any other mode
        // throws. Nothing is stored, because the inner cipher's mode was fixed at construction.
        if (mode != null && ! mode.equalsIgnoreCase(strings[Strings.BLOCK_MODE])) {
            if (debug != null)
                debug.text(Consts.PROV_MISC, className,
                   strings[Strings.ENGINESETMODE], strings[Strings.INVALID_BLOCK_MODE] + mode);

            throw new NoSuchAlgorithmException(strings[Strings.INVALID_BLOCK_MODE] + mode);
        }

        if (debug != null)
            debug.exit(Consts.PROV_MISC, className, strings[Strings.ENGINESETMODE]);
    }

    // Sets the padding mechanism of this cipher.

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (debug != null)
            debug.entry(Consts.PROV_MISC, className,
               strings[Strings.ENGINESETPADDING], padding);

        // Same rule as engineSetMode: null is ignored and only the fixed padding name, in any
        // letter case, is accepted; nothing is stored because the inner cipher's padding was fixed
        // at construction.
        if (padding != null && ! padding.equalsIgnoreCase(strings[Strings.PADDING_TYPE])) {
            if (debug != null)
                debug.text(Consts.PROV_MISC, className,
                   strings[Strings.ENGINESETPADDING], strings[Strings.INVALID_PADDING] + padding);

            throw new NoSuchPaddingException(strings[Strings.INVALID_PADDING] + padding);
        }

        if (debug != null)
            debug.exit(Consts.PROV_MISC, className, strings[Strings.ENGINESETPADDING]);
    }

    // Returns the block size (in bytes).

    @Override
    protected int engineGetBlockSize() {
        if (debug != null)
            debug.entry(Consts.PROV_MISC, className,
               strings[Strings.ENGINEGETBLOCKSIZE]);

        // Block size, output size and IV are all answered by the inner DES cipher, since this
        // class adds no framing of its own.
        int outStat = cipher.engineGetBlockSize();

        if (debug != null)
            debug.exit(Consts.PROV_MISC, className,
               strings[Strings.ENGINEGETBLOCKSIZE], outStat);

        return outStat;
    }

    // Returns output size.

    @Override
    protected int engineGetOutputSize(int inputLen) {
        if (debug != null)
            debug.entry(Consts.PROV_MISC, className,
               strings[Strings.ENGINEGETOUTPUTSIZE]);

        // The output length depends on the inner cipher's padding and buffered data; key
        // derivation adds no bytes to the output.
        int outStat = cipher.engineGetOutputSize(inputLen);

        if (debug != null)
            debug.exit(Consts.PROV_MISC, className,
               strings[Strings.ENGINEGETOUTPUTSIZE], outStat);

        return outStat;
    }

    // Returns the initialization vector (IV).

    @Override
    protected byte[] engineGetIV() {
        if (debug != null)
            debug.entry(Consts.PROV_MISC, className,
               strings[Strings.ENGINEGETIV]);

        // After an init this is the IV derived from the digest (its bytes 8 to 15), not a value
        // supplied by the caller.
        byte[] outStat = cipher.engineGetIV();

        if (debug != null)
            debug.exit(Consts.PROV_MISC, className,
               strings[Strings.ENGINEGETIV],
               outStat);

        return outStat;
    }

    // Returns the parameters used with this cipher.

    @Override
    protected AlgorithmParameters engineGetParameters() {
        if (debug != null)
            debug.entry(Consts.PROV_MISC, className,
               strings[Strings.ENGINEGETPARAMETERS]);

        AlgorithmParameters outStat = null;
        // No salt means no init has happened yet, so there are no parameters to report; this early
        // return also skips the exit trace.
        if (salt == null) {
            return null;
        }

        // The spec is rebuilt from the current fields, so a later init with a different salt or
        // count changes what the next call returns.
        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
        try {
            // If the preferred provider is not installed, the fallback provider is asked instead;
            // engineInit chooses its digest provider by the same rule.
            if (Security.getProvider(strings[Strings.PREFERRED_PROVIDER]) == null) {
                outStat = AlgorithmParameters.getInstance(strings[Strings.ALGORITHM],
                                                          strings[Strings.FALLBACK_PROVIDER]);
            } else {
                outStat = AlgorithmParameters.getInstance(strings[Strings.ALGORITHM],
                                                          strings[Strings.PREFERRED_PROVIDER]);
            }
        } catch (NoSuchAlgorithmException nsae) {
            if (debug != null)
                debug.exception(Consts.PROV_MISC, className,
                    strings[Strings.ENGINEGETPARAMETERS], nsae);
            // engineGetParameters cannot throw checked exceptions, so lookup failures become
            // unchecked RuntimeExceptions with a fixed message.
            throw new RuntimeException(strings[Strings.PARAMS_INSTANCE_ERROR]);
        } catch (NoSuchProviderException nspe) {
            if (debug != null)
                debug.exception(Consts.PROV_MISC, className,
                    strings[Strings.ENGINEGETPARAMETERS], nspe);
            throw new RuntimeException(strings[Strings.PARAMS_INSTANCE_ERROR]);
        }
        try {
            // Loading the salt and count into the parameters object lets a decrypting side pass it
            // to the AlgorithmParameters init overload and rebuild the same key.
            outStat.init(pbeSpec);
        } catch (InvalidParameterSpecException ipse) {
            if (debug != null)
                debug.exception(Consts.PROV_MISC, className,
                    strings[Strings.ENGINEGETPARAMETERS], ipse);
            // fail to initialize the parameters object
            throw new RuntimeException(strings[Strings.PARAMS_INIT_ERROR]);
        }

        if (debug != null)
            debug.exit(Consts.PROV_MISC, className,
               strings[Strings.ENGINEGETPARAMETERS], outStat);

        return outStat;
    }

    // Initializes this cipher with a key and a source of randomness.

    @Override
    protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
        throws InvalidKeyException {
        if (debug != null) {
            Object[] mp = { new Integer(opmode), key, random };
            debug.entry(Consts.PROV_MISC, className,
               strings[Strings.ENGINEINIT1], mp);
        }

        // decryption and unwrapping need the salt and iteration count as parameters
        if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
            if (debug != null)
                debug.text(Consts.PROV_MISC, className,
                   strings[Strings.ENGINEINIT1],
                   strings[Strings.PARAMS_REQUIRED_ERROR]);

            // Thrown as InvalidKeyException because this overload's signature allows no other
            // checked exception.
            throw new InvalidKeyException(strings[Strings.PARAMS_REQUIRED_ERROR]);
        }
        try {
            // The cast selects the AlgorithmParameterSpec overload; a bare null would be ambiguous
            // with the AlgorithmParameters overload. With null parameters that overload generates
            // a random salt.
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        } catch (InvalidAlgorithmParameterException e) {
            if (debug != null)
                debug.exception(Consts.PROV_MISC, className,
                    strings[Strings.ENGINEINIT1], e);
            // An InvalidAlgorithmParameterException cannot be declared here, so it is rethrown
            // unchecked, keeping only its message.
            throw new RuntimeException(e.getMessage());
        }

        if (debug != null)
            debug.exit(Consts.PROV_MISC, className,
               strings[Strings.ENGINEINIT1]);
    }

    // Initializes this cipher with the key and parameters and using a source of randomness.

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
                              java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {

        if (debug != null) {
            Object[] mp = { new Integer(opmode), key, params, random };
            debug.entry(Consts.PROV_MISC, className,
               strings[Strings.ENGINEINIT1], mp);
        }

        // Decrypt and unwrap must get the salt and count from the caller, since a fresh random
        // salt would derive a different key from the one used to encrypt.
        if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) &&
                (params == null)) {
            if (debug != null)
                debug.text(Consts.PROV_MISC, className,
                   strings[Strings.ENGINEINIT1],
                   strings[Strings.PARAMS_REQUIRED_ERROR]);

            throw new InvalidAlgorithmParameterException(strings[Strings.PARAMS_REQUIRED_ERROR]);
        }

        try {
            // The key's algorithm name, upper-cased, must start with the table entry at index
            // ALGORITHM, the same entry used to look up AlgorithmParameters; a null key fails here
            // before getAlgorithm is called.
            if ((key == null) ||
                (! key.getAlgorithm().toUpperCase().startsWith(strings[Strings.ALGORITHM]))) {
                if (debug != null)
                    debug.text(Consts.PROV_MISC, className,
                       strings[Strings.ENGINEINIT1],
                       strings[Strings.INVALID_KEY_ERROR]);

                throw new InvalidKeyException(strings[Strings.INVALID_KEY_ERROR]);
            }

            if (params == null) {
                // Only encryption or wrapping reaches this branch, since decrypt and unwrap with
                // null parameters were rejected above; the iteration count is left as it was.
                salt = new byte[8];
                random.nextBytes(salt);
            } else {
                // Any other spec type, such as an IvParameterSpec, is refused because it carries
                // no salt or count.
                if (!(params instanceof PBEParameterSpec)) {
                    if (debug != null)
                        debug.text(Consts.PROV_MISC, className,
                           strings[Strings.ENGINEINIT1],
                           strings[Strings.INVALID_PARAM_ERROR]);

                    throw new InvalidAlgorithmParameterException(strings[Strings.INVALID_PARAM_ERROR]);
                }
                salt = ((PBEParameterSpec) params).getSalt();
                // The salt must be exactly 8 bytes; for example, a 16-byte salt from a spec is
                // rejected.
                if (salt.length != 8) {
                    if (debug != null)
                        debug.text(Consts.PROV_MISC, className,
                           strings[Strings.ENGINEINIT1],
                           strings[Strings.SALTV_LEN_ERROR]);

                    throw new InvalidAlgorithmParameterException(strings[Strings.SALTV_LEN_ERROR]);
                }
                // The count is taken as given and kept in the field so engineGetParameters can
                // report it.
                iterationCount = ((PBEParameterSpec) params).getIterationCount();
            }

            // formulate a new password with the original password
            // plus the salt
            byte[] passBytes = key.getEncoded();
            // newBytes holds the encoded password followed by the salt; a 6-byte password and the
            // 8-byte salt give 14 bytes, password at 0..5 and salt at 6..13.
            byte[] newBytes = new byte[passBytes.length + salt.length];
            System.arraycopy(passBytes, 0, newBytes, 0, passBytes.length);
            // The password copy is zeroed once it is in newBytes; its length is still valid for
            // the next copy because zeroing does not resize the array.
            Arrays.fill(passBytes, (byte) 0);
            System.arraycopy(salt, 0, newBytes, passBytes.length, salt.length);

            MessageDigest md = null;
            // The digest provider is chosen with the same preferred-then-fallback rule as
            // engineGetParameters.
            if (Security.getProvider(strings[Strings.PREFERRED_PROVIDER]) == null) {
                md = MessageDigest.getInstance(strings[Strings.DIGEST_ALGORITHM],
                                               strings[Strings.FALLBACK_PROVIDER]);
            } else {
                md = MessageDigest.getInstance(strings[Strings.DIGEST_ALGORITHM],
                                               strings[Strings.PREFERRED_PROVIDER]);
            }
            byte[] bytes = newBytes;
            // The first round hashes password plus salt and each later round hashes the previous
            // digest, because digest() both returns the hash and resets md; with the default count
            // of 10 the result is the tenth digest.
            for (int i=0; i<iterationCount; i++) {
                md.update(bytes);
                bytes = md.digest();
            }
            // Once digesting has run, the concatenated password and salt are no longer needed and
            // are cleared.
            Arrays.fill(newBytes, (byte) 0);

            // first half of the digest is the DES key, second half the IV
            DESKey desKey = new DESKey(bytes);
            // IvParameterSpec reads 8 bytes starting at offset 8, so the digest must be at least
            // 16 bytes long or this constructor throws.
            IvParameterSpec idps = new IvParameterSpec(bytes, 8, 8);
            // The inner cipher is keyed with the caller's own opmode, so the same derived key and
            // IV serve encryption, decryption, wrapping and unwrapping.
            cipher.engineInit(opmode, desKey, idps, random);
        } catch (NoSuchAlgorithmException nsae) {
            if (debug != null)
                debug.exception(Consts.PROV_MISC, className,
                    strings[Strings.ENGINEINIT1], nsae);
            // Failure to find the digest is a configuration error here and is rethrown unchecked
            // with the original message.
            throw new RuntimeException(nsae.getMessage());
        } catch (NoSuchProviderException nspe) {
            if (debug != null)
                debug.exception(Consts.PROV_MISC, className,
                    strings[Strings.ENGINEINIT1], nspe);
            throw new RuntimeException(nspe.getMessage());
        }

        if (debug != null)
            debug.exit(Consts.PROV_MISC, className, strings[Strings.ENGINEINIT1]);
    }

    // Initializes this cipher with a key, a set of algorithm parameters, and a source of randomness.

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
                              java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Stays null when no parameters object is given, so the spec overload then applies its
        // null-parameter rules: random salt for encryption, rejection for decryption and
        // unwrapping.
        PBEParameterSpec algorithmParameterSpec = null;

        if (debug != null) {
            Object[] mp = { new Integer(opmode), key, params, random };
            debug.entry(Consts.PROV_MISC, className,
                strings[Strings.ENGINEINIT1],
                mp);
        }

        if (params != null) {
            try {
                // Only parameters that can be viewed as a PBEParameterSpec are accepted; any other
                // kind is reported with the NOT_PBE message.
                algorithmParameterSpec = params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException ex) {
                if (debug != null)
                    debug.exception(Consts.PROV_MISC, className,
                        strings[Strings.ENGINEINIT1], ex);

                throw new InvalidAlgorithmParameterException(strings[Strings.NOT_PBE]);
            }
        }

        engineInit(opmode, key, algorithmParameterSpec, random);

        if (debug != null)
            debug.exit(Consts.PROV_MISC, className, strings[Strings.ENGINEINIT1]);
    }

    // Continues a multiple-part encryption or decryption operation (depending on the cipher mode that was used to initialize this cipher), processing another data part.

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        if (debug != null) {
            Object[] mp = { input, new Integer(inputOffset), new Integer(inputLen) };
            debug.entry(Consts.PROV_MISC, className,
                 strings[Strings.ENGINEUPDATE1], mp);
        }

        // Forwarded unchanged; the result depends on the inner cipher having been keyed by a prior
        // engineInit.
        byte[] outStat = cipher.engineUpdate(input, inputOffset, inputLen);

        if (debug != null)
            debug.exit(Consts.PROV_MISC, className,
               strings[Strings.ENGINEUPDATE1], outStat);

        return outStat;
    }

    // Continues a multiple-part encryption or decryption operation (depending on the cipher mode that was used to initialize this cipher), processing another data part.

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset) throws ShortBufferException {

        if (debug != null) {
            Object[] mp = { input, new Integer(inputOffset), new Integer(inputLen),
                            output, new Integer(outputOffset) };
            debug.entry(Consts.PROV_MISC, className,
                strings[Strings.ENGINEUPDATE1], mp);
        }

        // The inner cipher writes straight into the caller's buffer, so a too-small buffer
        // surfaces as its ShortBufferException.
        int outStat = cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);

        if (debug != null)
            debug.exit(Consts.PROV_MISC, className,
               strings[Strings.ENGINEUPDATE1], outStat);

        return outStat;
    }

    // Encrypts or decrypts data in a single-part operation.

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {

        if (debug != null) {
            Object[] mp = { input, new Integer(inputOffset), new Integer(inputLen)
};
            debug.entry(Consts.PROV_MISC, className,
                strings[Strings.ENGINEDOFINAL1], mp);
        }

        // Padding and block-size checks happen in the inner cipher; engineWrap and engineUnwrap in
        // this class reuse this method.
        byte[] outStat = cipher.engineDoFinal(input, inputOffset, inputLen);

        if (debug != null)
            debug.exit(Consts.PROV_MISC, className, strings[Strings.ENGINEDOFINAL1], outStat);

        return outStat;
    }

    // Encrypts or decrypts data in a single-part operation.

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException,
               BadPaddingException {
        if (debug != null) {
            Object[] mp = { input, new Integer(inputOffset), new Integer(inputLen),
                            output, new Integer(outputOffset) };
            debug.entry(Consts.PROV_MISC, className,
               strings[Strings.ENGINEDOFINAL1], mp);
        }

        // Returns the number of bytes the inner cipher stored into output starting at
        // outputOffset.
        int outStat = cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);

        if (debug != null)
            debug.exit(Consts.PROV_MISC, className,
               strings[Strings.ENGINEDOFINAL1], outStat);

        return outStat;
    }

    // Returns the key's size in bytes.

    @Override
    protected int engineGetKeySize(Key key) {
        // Forwarded without tracing; the size reported is the inner cipher's view of the given
        // key.
        return cipher.engineGetKeySize(key);
    }

    // Wraps a key.

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {

        if (debug != null)
            debug.entry(Consts.PROV_MISC, className,
               strings[Strings.ENGINEWRAP], key);

        byte[] outStat = null;

        // Asymmetric keys are refused in both forms, public here and private below; only keys with
        // a non-empty encoding go on to be wrapped.
        if (key instanceof PublicKey) {
            InvalidKeyException ike = new InvalidKeyException(strings[Strings.NO_PUBLIC_KEY_ERROR]);
            if (debug != null)
                debug.exception(Consts.PROV_MISC, className,
                    strings[Strings.ENGINEWRAP], ike);

            throw ike;
        }

        if (key instanceof PrivateKey) {
            InvalidKeyException ike = new InvalidKeyException(strings[Strings.NO_PRIVATE_KEY_ERROR]);
            if (debug != null)
                debug.exception(Consts.PROV_MISC, className,
                    strings[Strings.ENGINEWRAP], ike);

            throw ike;
        }

        try {
            // The wrapped form is the encryption of the key's encoded bytes under the derived DES
            // key; a null or empty encoding is refused with InvalidKeyException.
            byte[] bytes = key.getEncoded();
            if ((bytes != null) && (bytes.length != 0)) {
                outStat = engineDoFinal(bytes, 0, bytes.length);
            } else {
                if (debug != null)
                    debug.text(Consts.PROV_MISC, className,
                       strings[Strings.ENGINEWRAP],
                       strings[Strings.ENCODED_KEY_ERROR]);

                throw new InvalidKeyException(strings[Strings.ENCODED_KEY_ERROR]);
            }
        } catch (BadPaddingException bpe) {
            if (debug != null)
                debug.exception(Consts.PROV_MISC, className,
                    strings[Strings.ENGINEWRAP], bpe);
        }

        if (debug != null)
            debug.exit(Consts.PROV_MISC, className,
               strings[Strings.ENGINEWRAP], outStat);

        return outStat;
    }

    // Unwraps a key.

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
                               int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] bytes = null;
        SecretKey keyStatus = null;

        if (debug != null) {
            Object[] mp = { wrappedKey, wrappedKeyAlgorithm, new Integer(wrappedKeyType) };
            debug.entry(Consts.PROV_MISC, className,
               strings[Strings.ENGINEUNWRAP], mp);
        }

        try {
            // Decrypts the whole wrapped blob in one step; padding and block-size failures are
            // both reported as InvalidKeyException without a message.
            bytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException bpe) {
            if (debug != null)
                debug.exception(Consts.PROV_MISC, className,
                    strings[Strings.ENGINEUNWRAP], bpe);

            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException ibse) {
            if (debug != null)
                debug.exception(Consts.PROV_MISC, className,
                    strings[Strings.ENGINEUNWRAP], ibse);

            throw new InvalidKeyException();
        }

        // Only secret keys can be rebuilt; private and public key types throw, and any other type
        // value leaves keyStatus null, so null is returned.
        switch (wrappedKeyType) {
        case Cipher.SECRET_KEY:
            // ConstructKeys builds the key from the decrypted bytes and the caller's algorithm
            // name.
            keyStatus = ConstructKeys.toSecretKey(bytes, wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            IllegalArgumentException iae = new IllegalArgumentException(strings[Strings.PRIVATE_EXT_NOT_AVAILABLE]);
            if (debug != null)
                debug.exception(Consts.PROV_MISC, className,
                    strings[Strings.ENGINEUNWRAP], iae);

            throw iae;
        case Cipher.PUBLIC_KEY:
            iae = new IllegalArgumentException(strings[Strings.PUBLIC_EXT_NOT_AVAILABLE]);
            if (debug != null)
                debug.exception(Consts.PROV_MISC, className,
                    strings[Strings.ENGINEUNWRAP], iae);

            throw iae;
        }

        if (debug != null)
            debug.exit(Consts.PROV_MISC, className,
               strings[Strings.ENGINEUNWRAP], keyStatus);

        return keyStatus;
    }

    /**
     * Every trace call in this class checks this field for null first, so when it is null no trace
     * output or argument arrays are produced.
     */
    static private Debug           debug;
    /**
     * Class name string passed as the origin of each trace call.
     */
    static private String          className;

    /**
     * Table of messages, algorithm names, provider names and method names, built once in the
     * static initializer; the Strings indices select entries from it.
     */
    static private final      String[]      strings;
                                private  final  static  class    Consts {
                                    /**
                                     * Trace category bit, 1 << 14 = 16384, passed as the first
                                     * argument of every trace call.
                                     */
                                    private     final   static     long     PROV_MISC  =   1 <<  14;
                                }
                                // indices into the decoded strings table
                                private  static  class   Strings  {
                                    /**
                                     * Each index must be below the table length of 33; the indices
                                     * in use span 0 to 32, and ALGORITHM, for instance, serves
                                     * both the key check in engineInit and the parameters lookup.
                                     */
                                    private     final  static   int       PBEWITHMD2ANDDESCIPHER_CONSTRUCTOR        =    24;
                                    private     final  static   int       BLOCK_MODE                                =    15;
                                    private     final  static   int       PADDING_TYPE                              =    25;
                                    private     final  static   int       ENGINESETMODE                             =    14;
                                    private     final  static   int       INVALID_BLOCK_MODE                        =    16;
                                    private     final  static   int       ENGINESETPADDING                          =    31;
                                    private     final  static   int       INVALID_PADDING                           =    32;
                                    private     final  static   int       ENGINEGETBLOCKSIZE                        =    10;
                                    private     final  static   int       ENGINEGETOUTPUTSIZE                       =     9;
                                    private     final  static   int       ENGINEGETIV                               =    11;
                                    private     final  static   int       ENGINEGETPARAMETERS                       =    21;
                                    private     final  static   int       PREFERRED_PROVIDER                        =     6;
                                    private     final  static   int       ALGORITHM                                 =     0;
                                    private     final  static   int       FALLBACK_PROVIDER                         =     7;
                                    private     final  static   int       PARAMS_INSTANCE_ERROR                     =    20;
                                    private     final  static   int       PARAMS_INIT_ERROR                         =    22;
                                    private     final  static   int       ENGINEINIT1                               =     1;
                                    private     final  static   int       PARAMS_REQUIRED_ERROR                     =     4;
                                    private     final  static   int       INVALID_KEY_ERROR                         =     2;
                                    private     final  static   int       INVALID_PARAM_ERROR                       =     5;
                                    private     final  static   int       SALTV_LEN_ERROR                           =     8;
                                    private     final  static   int       DIGEST_ALGORITHM                          =     3;
                                    private     final  static   int       NOT_PBE                                   =    23;
                                    private     final  static   int       ENGINEUPDATE1                             =    12;
                                    private     final  static   int       ENGINEDOFINAL1                            =    13;
                                    private     final  static   int       ENGINEWRAP                                =    29;
                                    private     final  static   int       NO_PUBLIC_KEY_ERROR                       =    27;
                                    private     final  static   int       NO_PRIVATE_KEY_ERROR                      =    28;
                                    private     final  static   int       ENCODED_KEY_ERROR                         =    30;
                                    private     final  static   int       ENGINEUNWRAP                              =    17;
                                    private     final  static   int       PRIVATE_EXT_NOT_AVAILABLE                 =    18;
                                    private     final  static   int       PUBLIC_EXT_NOT_AVAILABLE                  =    19;
                                    private     final  static   int       SECURITY_ERROR                            =    26;
                                    /**
                                     * Private constructor: only the constants are used, never an
                                     * instance.
                                     */
                                    private  Strings  () {}
                                }

    static {
        // Each entry is stored masked and restored by toChars then decode; position in this array
        // is the index named in Strings, so reordering entries changes every lookup.
        strings = new String[] {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
        };
        // The Debug instance and className are set after the table; tracing then depends on
        // whatever Debug.getInstance returns, since every trace call is guarded by a null check.
        debug = Debug.getInstance(decode(toChars("")));
        className = decode(toChars(""));
    }

    // Single-character strings get an extra mask on their only character.
    private static char[] toChars(String s) {
        // toCharArray gives a fresh array, so the in-place masking here and in decode never
        // touches the source string.
        char[] chars = s.toCharArray();
        // Empty input is returned untouched, and decode then yields an empty string.
        if (chars.length == 0) {
            return chars;
        }
        // A one-character string gets 0x42 XORed onto its character before decode XORs index 0
        // with 83 (0x53), so its total mask is 0x42 ^ 0x53 = 0x11; longer strings pass through
        // unchanged.
        if (chars.length < 2) {
            chars[0] ^= 0x42;
        }
        return chars;
    }

    // Undoes the rolling XOR mask on the string table entries.
    private static String decode(char[] chars) {
        // Each character is XORed with a mask chosen by its position modulo 5, cycling 83, 6, 35,
        // 34, 66; index 7, for example, uses 7 % 5 = 2 and so mask 35. Because XOR undoes itself,
        // applying the same sequence again restores the stored form.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 83;
                    break;
                case 1:
                    mask = 6;
                    break;
                case 2:
                    mask = 35;
                    break;
                case 3:
                    mask = 34;
                    break;
                default:
                    mask = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal table entries share one String instance; the char array is
        // overwritten in place, relying on toChars having handed over a fresh copy.
        return new String(chars).intern();
    }
}
