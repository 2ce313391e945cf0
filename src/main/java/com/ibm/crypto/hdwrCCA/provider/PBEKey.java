/*
 * Holds a password as a secret key made of bytes. The constructor accepts three kinds of key spec,
 * extracts the password characters, and requires each one to be printable ASCII (space through
 * tilde). It stores one byte per character and blanks the temporary character array. `getEncoded`
 * hands out copies, `equals` compares the bytes with any `SecretKey` whose upper-cased algorithm
 * name starts with this key's algorithm name, and `hashCode` mixes the bytes with that name. The
 * bytes are copied again after deserialization and zeroed in `finalize`.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class PBEKey implements SecretKey
{

    /**
     * One byte per password character; the constructor only stores values from 0x20 to 0x7E.
     */
    private byte key[];
    /**
     * Fixed so that serialized keys stay readable as long as the fields do not change.
     */
    static final long serialVersionUID = 6550714301310581595L;
    private static com.ibm.misc.Debug debug;
    private static String className;
    private static final String[] strings;

    // Decodes the string table, then sets up tracing.
    static {
		// Nineteen slots: the first pass (`j` = -1) fills slot 0, cases 0 to 16 fill slots 1 to
		// 17, and case 17 fills slot 18 before publishing the table.
		String[] as = new String[19];
		String[] target = as;
		int i = 0;
		String s = "";
		int j = -1;
		label01:
		    while (true) {
			String s1 = decodeString(toXorChars(s));
			switch (j) {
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
			    {
				target[i] = s1;
				strings = as;
				String s2 = "";
				int k = -1;
				while (true) {
				    String s3 = decodeString(toXorChars(s2));
				    switch (k) {
				    case 0:
					className = s3;
					break label01;
				    default:
					debug = com.ibm.misc.Debug.getInstance(s3);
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
    
    public PBEKey(KeySpec keyspec)
        throws InvalidKeySpecException
    {
        if(debug != null)
            debug.entry(16384L, className, strings[14], keyspec);
        // Any other spec type is rejected before any password data is read.
        if(!(keyspec instanceof PBEKeySpec) && !(keyspec instanceof PKCS5DerivedKeySpec) && !(keyspec instanceof SecretKeySpec))
        {
            if(debug != null)
                debug.text(16384L, className, strings[14], strings[16]);
            throw new InvalidKeySpecException(strings[16]);
        }
        char ac[] = null;
        if(keyspec instanceof PBEKeySpec)
            ac = ((PBEKeySpec)keyspec).getPassword();
        if(keyspec instanceof PKCS5DerivedKeySpec)
            ac = ((PKCS5DerivedKeySpec)keyspec).getPassword();
        if(keyspec instanceof SecretKeySpec)
            try
            {
                byte abyte0[] = ((SecretKeySpec)keyspec).getEncoded();
                // The raw key bytes are decoded as characters using the charset named by
                // `strings[18]`. An unsupported charset becomes an unchecked exception.
                ac = (new String(abyte0, strings[18])).toCharArray();
            }
            catch(UnsupportedEncodingException unsupportedencodingexception)
            {
                if(debug != null)
                    debug.exception(16384L, className, strings[14], unsupportedencodingexception);
                throw new RuntimeException(strings[15]);
            }
        // An empty array passes this check and the range check, and yields a zero-length key.
        if(ac == null)
        {
            if(debug != null)
                debug.text(16384L, className, strings[14], strings[17]);
            throw new InvalidKeySpecException(strings[17]);
        }
        // Allowed characters run from ' ' (0x20) to '~' (0x7E). For example, 'A' (0x41) passes and
        // a tab (0x09) is rejected.
        for(int i = 0; i < ac.length; i++)
            if(ac[i] < ' ' || ac[i] > '~')
            {
                if(debug != null)
                    debug.text(16384L, className, strings[14], strings[13]);
                throw new InvalidKeySpecException(strings[13]);
            }

        key = new byte[ac.length];
        for(int j = 0; j < ac.length; j++)
            key[j] = (byte)(ac[j] & 0x7f);

        // Overwrites the temporary characters so the password does not linger in this array.
        Arrays.fill(ac, ' ');
        if(debug != null)
            debug.exit(16384L, className, strings[14]);
    }

    public byte[] getEncoded()
    {
        if(debug != null)
        {
            debug.entry(16384L, className, strings[9]);
            debug.exit(16384L, className, strings[9]);
        }
        // Returns a copy, so callers cannot alter the stored key.
        return (byte[])key.clone();
    }

    public String getAlgorithm()
    {
        if(debug != null)
        {
            debug.entry(16384L, className, strings[7]);
            debug.exit(16384L, className, strings[6], strings[3]);
        }
        // The same string serves as the algorithm prefix that `equals` checks.
        return strings[3];
    }

    public String getFormat()
    {
        if(debug != null)
        {
            debug.entry(16384L, className, strings[6]);
            debug.exit(16384L, className, strings[6], strings[11]);
        }
        return strings[11];
    }

    public int hashCode()
    {
        int i = 0;
        if(debug != null)
            debug.entry(16384L, className, strings[12]);
        // Weighted sum of the bytes, with position as the weight. For key bytes {0x41, 0x42,
        // 0x43}, the loop adds 0x42*1 + 0x43*2 = 66 + 134 = 200, and that sum is then XORed with
        // the hash of the lower-cased algorithm name.
        for(int j = 1; j < key.length; j++)
            i += key[j] * j;

        i ^= getAlgorithm().toLowerCase().hashCode();
        if(debug != null)
            debug.exit(16384L, className, strings[12], i);
        return i;
    }

    public boolean equals(Object obj)
    {
        if(debug != null)
            debug.entry(16384L, className, strings[4]);
        if(obj == this)
        {
            if(debug != null)
                debug.exit(16384L, className, strings[0], true);
            return true;
        }
        if(!(obj instanceof SecretKey))
        {
            if(debug != null)
                debug.exit(16384L, className, strings[2], false);
            return false;
        }
        SecretKey secretkey = (SecretKey)obj;
        // The other key's algorithm is upper-cased before the prefix test, so the match ignores
        // case on that side.
        if(!secretkey.getAlgorithm().toUpperCase().startsWith(strings[3]))
        {
            if(debug != null)
                debug.exit(16384L, className, strings[5], false);
            return false;
        }
        byte abyte0[] = secretkey.getEncoded();
        boolean flag = Arrays.equals(key, abyte0);
        // The other key's encoded bytes are zeroed once compared, so they do not linger after the
        // check.
        Arrays.fill(abyte0, (byte)0);
        if(debug != null)
            debug.exit(16384L, className, strings[1], flag);
        return flag;
    }

    private void readObject(ObjectInputStream objectinputstream)
        throws IOException, ClassNotFoundException
    {
        if(debug != null)
            debug.entry(8192L, className, strings[8], objectinputstream);
        objectinputstream.defaultReadObject();
        // Replaces the array produced by the stream with this object's own copy.
        key = (byte[])key.clone();
        if(debug != null)
            debug.exit(8192L, className, strings[8]);
    }

    protected void finalize()
    {
        if(debug != null)
            debug.entry(16384L, className, strings[10]);
        // The null check lets finalization run safely even when the key has already been cleared.
        if(key != null)
        {
            Arrays.fill(key, (byte)0);
            key = null;
        }
        if(debug != null)
            debug.exit(16384L, className, strings[10]);
    }
    
    // Single-character strings get their only character masked.
    private static char[] toXorChars(String s) {
		// Only a one-character input is changed, by XOR with 0x41. Empty input and input of two or
		// more characters come back as they are.
		char c[] = s.toCharArray();
		if (c.length == 0)
		    return c;
		int length;
		do {
		    length = c.length;
		    if (length >= 2)
			return c;
		} while (length == 0);
		c[0] = (char)(c[0] ^ 0x41);
		return c;
	    }

	    // Undoes the five-byte rolling XOR mask.
	    private static String decodeString(char[] cs) {
		// Works in place on the caller's array, because `cs2` is the same array.
		int i = cs.length;
		char[] cs2 = cs;
		for (int index = 0; index < i; index++) {
		    char c = cs2[index];
		    // Each character is XORed with one of five constants chosen by index % 5. For example,
		    // index 6 gives 1, so it uses 0x42.
		    switch (index % 5) {
		    case 0:
			c = (char) (c ^ 0x51);
			break;
		    case 1:
			c = (char) (c ^ 0x42);
			break;
		    case 2:
			c = (char) (c ^ 0x49);
			break;
		    case 3:
			c = (char) (c ^ 0x3a);
			break;
		    default:
			c = (char) (c ^ 0x41);
			break;
		    }
		    cs2[index] = c;
		}
		// Interned, so equal decoded strings share one instance.
		return new String(cs2).intern();
	    }

    
}
