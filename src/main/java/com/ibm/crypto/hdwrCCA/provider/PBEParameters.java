/*
 * Holds PBE algorithm parameters, a salt and an iteration count, and converts them between a
 * PBEParameterSpec and a DER encoding. Either engineInit overload fills the two fields, and the
 * getters read them, so an init call must come first. The spec path copies the salt, while the
 * byte path parses SEQUENCE { OCTET STRING salt, INTEGER iterationCount }; engineGetEncoded writes
 * that same layout back. The overloads that take a method name ignore it and delegate to the plain
 * forms. Messages and class names come from a static table decoded by XOR at class load, and
 * tracing uses a Debug instance that may be null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.PBEParameterSpec;

final public class PBEParameters extends AlgorithmParametersSpi
{
    private static final String strings[];

    // XOR key applied by position when decoding the string table
    final private static char[] KEY= { 111, 79, 127, 70, 91 };

    // Single-character strings get an extra XOR before decoding
    private static char[] toChars(final String s) {
        final char[] cs= s.toCharArray();
        if (cs.length == 0)
            return cs;
        int length;
        do {
            length= cs.length;
            if (length >= 2)
                return cs;
        } while (length == 0);
        cs[0]^= 0x5b;
        return cs;
    }

    private static String decode(final char[] cs) {
        if (cs.length == 0)
            return new String(cs).intern();
        int i= 0;
        do {
            // Position i uses KEY[i % 5], so index 6 uses KEY[1], which is 79; applying the same
            // XOR twice restores the input.
            cs[i]^= KEY[i%5];
            i++;
        } while (i < cs.length);
        return new String(cs).intern();
    }

    public PBEParameters() { super(); }
    private static String sourceClassName;
    private static Debug Debug;

    /**
     * Set by either engineInit; the spec path stores a clone, so later changes to the caller's
     * array do not reach this object.
     */
    private byte[] salt;
    /**
     * The DER path narrows the decoded INTEGER to an int with intValue.
     */
    private int iterationCount;

    protected void engineInit(final AlgorithmParameterSpec paramSpec)
        throws InvalidParameterSpecException
    {
        if (Debug != null) Debug.entry(16384L, sourceClassName, strings[5], paramSpec);

        // Any other spec type, null included, fails this instanceof test and is rejected with the
        // index 2 message.
        if (paramSpec instanceof PBEParameterSpec){
            salt= (byte[])((PBEParameterSpec)paramSpec).getSalt().clone();
            iterationCount= ((PBEParameterSpec)paramSpec).getIterationCount();
        }else{
            if (Debug != null) Debug.text(16384L, sourceClassName, strings[5], strings[2]);
            throw new InvalidParameterSpecException(strings[2]);
        }

        if (Debug != null) Debug.exit(16384L, sourceClassName, strings[5]);
    }

    protected void engineInit(byte[] params)
        throws IOException
    {
        if (Debug != null) Debug.entry(16384L, sourceClassName, strings[5], params);

        try{
            DerValue val= new DerValue(params);
            // Only a SEQUENCE tag is accepted; reset rewinds the content stream so the fields are
            // read in encoding order, salt first and then count.
            if (val.getTag() != DerValue.tag_Sequence)
                throw new IOException(strings[10]);
            val.getData().reset();

            salt= val.getData().getOctetString();
            iterationCount= val.getData().getInteger().intValue();

            // Any bytes left after the two fields make the parse fail, but by then salt and
            // iterationCount have already been overwritten.
            if (val.getData().available() != 0){
                if (Debug != null) Debug.text(16384L, sourceClassName, strings[5], strings[11]);
                throw new IOException(strings[11]);
            }
        }
        catch(NumberFormatException e){
            // A NumberFormatException raised while parsing is turned into an IOException with the
            // index 9 message, so callers see only IOException.
            if (Debug != null) Debug.exception(16384L, sourceClassName, strings[5], e);
            throw new IOException(strings[9]);
        }

        if (Debug != null) Debug.exit(16384L, sourceClassName, strings[5]);
    }

    protected void engineInit(byte[] params,
                              String decodingMethod)
        throws IOException
    {
        if (Debug != null) Debug.entry(16384L, sourceClassName, strings[5], params, decodingMethod);

        // decodingMethod is not examined; every input is parsed as DER.
        engineInit(params);

        if (Debug != null) Debug.exit(16384L, sourceClassName, strings[5]);
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
        throws InvalidParameterSpecException
    {
        try{
            if (Debug != null) Debug.entry(16384L, sourceClassName, strings[4], paramSpec);

            // The requested class must be the named spec class or a supertype of it; a null
            // argument makes isAssignableFrom throw NullPointerException instead of the message
            // below.
            Class pbeParameterSpecClass= Class.forName(strings[1]);

            if (!pbeParameterSpecClass.isAssignableFrom(paramSpec)){
                if (Debug != null) Debug.text(16384L, sourceClassName, strings[4], strings[2]);
                throw new InvalidParameterSpecException(strings[2]);
            }

            if (Debug != null) Debug.exit(16384L, sourceClassName, strings[4], new PBEParameterSpec(salt, iterationCount));
            // A new spec is built from the stored salt and count on each call.
            return new PBEParameterSpec(salt, iterationCount);
        }
        catch(ClassNotFoundException e){
            if (Debug != null) Debug.exception(16384L, sourceClassName, strings[4], e);
            throw new InvalidParameterSpecException(strings[3] + e.getMessage());
        }
    }

    protected byte[] engineGetEncoded()
        throws IOException
    {
        DerOutputStream tmp= new DerOutputStream();
        DerOutputStream out= new DerOutputStream();
        if (Debug != null) Debug.entry(16384L, sourceClassName, strings[0]);

        // For an 8-byte salt and a count of 1000 the content is 04 08 plus the salt, then 02 02 03
        // E8, which is 14 bytes; the SEQUENCE wrap prefixes 30 0E, giving 16 bytes in all.
        out.putOctetString(salt);
        out.putInteger(BigInteger.valueOf((long)iterationCount));

        tmp.write(DerValue.tag_Sequence, out);

        byte[] paramContent= tmp.toByteArray();
        if (Debug != null) Debug.exit(16384L, sourceClassName, strings[0], paramContent);
        return paramContent;
    }

    protected byte[] engineGetEncoded(final String decodeMethod)
        throws IOException
    {
        if (Debug != null) Debug.entry(16384L, sourceClassName, strings[0], decodeMethod);

        // decodeMethod is ignored, so the result is always the DER form.
        byte[] dst=engineGetEncoded();

        if (Debug != null) Debug.exit(16384L, sourceClassName, strings[0], dst);
        return dst;
    }

    protected String engineToString(){
        if (Debug != null) Debug.entry(16384L, sourceClassName, strings[6]);

        // The result is the index 8 label with a hex dump of the salt, then the index 7 label with
        // the count in decimal and a trailing newline.
        String dst= strings[8] + (new HexDumpEncoder()).encodeBuffer(salt);
        dst+= "";
        dst+=strings[7] + BigInteger.valueOf((long)iterationCount).toString() + "\n";

        if (Debug != null) Debug.exit(16384L, sourceClassName, strings[6], dst);
        return dst;
    }

    static
    {
        // All twelve entries are decoded and published before the Debug lookup, so a trace call
        // from any method can index the table.
        final String[] table= new String[12];
        table[0]= decode(toChars(""));
        table[1]= decode(toChars(""));
        table[2]= decode(toChars(""));
        table[3]= decode(toChars(""));
        table[4]= decode(toChars(""));
        table[5]= decode(toChars(""));
        table[6]= decode(toChars(""));
        table[7]= decode(toChars(""));
        table[8]= decode(toChars(""));
        table[9]= decode(toChars(""));
        table[10]= decode(toChars(""));
        table[11]= decode(toChars(""));
        strings= table;
        Debug= com.ibm.misc.Debug.getInstance(decode(toChars("")));
        sourceClassName= decode(toChars(""));
    }
}
