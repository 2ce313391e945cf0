package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

class JarCertVerifier {

    private URL baseUrl;
    private JarFile jarFile;
    private boolean jarFileFetched;
    private static Debug debug;
    private static String className;
    private static final String[] strings;

    static {
        String[] table = new String[36];
        table[0] = unmask(toMaskedChars(""));
        table[1] = unmask(toMaskedChars(""));
        table[2] = unmask(toMaskedChars(""));
        table[3] = unmask(toMaskedChars(""));
        table[4] = unmask(toMaskedChars(""));
        table[5] = unmask(toMaskedChars(""));
        table[6] = unmask(toMaskedChars(""));
        table[7] = unmask(toMaskedChars(""));
        table[8] = unmask(toMaskedChars(""));
        table[9] = unmask(toMaskedChars(""));
        table[10] = unmask(toMaskedChars(""));
        table[11] = unmask(toMaskedChars(""));
        table[12] = unmask(toMaskedChars(""));
        table[13] = unmask(toMaskedChars(""));
        table[14] = unmask(toMaskedChars(""));
        table[15] = unmask(toMaskedChars(""));
        table[16] = unmask(toMaskedChars(""));
        table[17] = unmask(toMaskedChars(""));
        table[18] = unmask(toMaskedChars(""));
        table[19] = unmask(toMaskedChars(""));
        table[20] = unmask(toMaskedChars(""));
        table[21] = unmask(toMaskedChars(""));
        table[22] = unmask(toMaskedChars(""));
        table[23] = unmask(toMaskedChars(""));
        table[24] = unmask(toMaskedChars(""));
        table[25] = unmask(toMaskedChars(""));
        table[26] = unmask(toMaskedChars(""));
        table[27] = unmask(toMaskedChars(""));
        table[28] = unmask(toMaskedChars(""));
        table[29] = unmask(toMaskedChars(""));
        table[30] = unmask(toMaskedChars(""));
        table[31] = unmask(toMaskedChars(""));
        table[32] = unmask(toMaskedChars(""));
        table[33] = unmask(toMaskedChars(""));
        table[34] = unmask(toMaskedChars(""));
        table[35] = unmask(toMaskedChars(""));
        strings = table;
        debug = Debug.getInstance(unmask(toMaskedChars("")));
        className = unmask(toMaskedChars(""));
    }

    JarCertVerifier(URL baseUrl) {
        if (debug != null) {
            debug.entry(16384L, className, strings[3], baseUrl);
            debug.exit(16384L, className, strings[3]);
        }
        this.baseUrl = baseUrl;
    }

    public void verify(X509Certificate cert[])
            throws JarException, IOException {

        if (debug != null) {
            debug.entry(16384L, className, strings[34], cert);
        }

        try{
            verifyJarChain(baseUrl, null, cert);
        } catch(NoSuchProviderException e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[34], e);
            }
            throw new JarException(strings[35]+baseUrl.toString());
        } catch(CertificateException e) {
            if (debug != null) {
                debug.exception(16384L, className, strings[34], e);
            }
            throw new JarException(strings[35]+baseUrl.toString());
        }

        if (debug != null) {
            debug.exit(16384L, className, strings[34]);
        }
    }

    public JarFile getJarFile() {

        if (debug != null) {
            debug.entry(16384L, className, strings[4]);
            debug.exit(16384L, className, strings[4], jarFile);
        }
        
        jarFileFetched = true;

        return jarFile;
    }
    
    // Decends recursively into the Class-Path of the JAR file to
    // determine if the JAR files on the Class-Path are trusted (signed)
    // by the certificates passed into verify() method
    private void verifyJarChain(URL url,
            Vector verifiedJars,
            X509Certificate cert[])
            throws NoSuchProviderException, 
                   CertificateException, 
                   IOException {
        
        String urlStr = new String(url.toString());
        
        if (debug != null) {
            debug.entry(8192L, className, strings[18], verifiedJars, cert);
        }

        // JAR file is added to the list of verified JARs so as to avoid
        // looping
        if (verifiedJars != null && verifiedJars.contains(urlStr)) {
            // do nothing
        } else {
            // Verify the JAR
            String classPath = verifyJarEntries(url, cert);

            if (verifiedJars != null) verifiedJars.addElement(urlStr);

            // Parse the Class-Path attribute of the JAR manifest. Each of the
	    	// classpath entry needs to be verifying recursively.
            if (classPath != null) {
                if (verifiedJars == null) {
                    verifiedJars = new Vector();
                    verifiedJars.addElement(urlStr);
                }
                verifyClassPath(url, classPath, verifiedJars, cert);
            }
        }

        if (debug != null) {
            debug.exit(8192L, className, strings[18]);
        }
    }

    // Verify that each of the classPath entries are trusted (signed) by 
	// one of the certs passed into verify() method
    private void verifyClassPath(URL url, String classPath, 
            Vector verifiedJars, 
            X509Certificate cert[])
            throws NoSuchProviderException, 
                   CertificateException, 
                   IOException {
        
        if (debug != null) {
            Object objectArray[] = { url, classPath, verifiedJars, cert };
            debug.entry(8192L, className, strings[28], objectArray);
        }

        // Parse the Class-Path attribute of the JAR manifest. Each of the
	// classpath entry needs to be verifying recursively.
        String urlStrings[] = parseClassPath(classPath);

        try {
            for(int i=0; i < urlStrings.length; i++) {
                URL currentURL = new URL(url, urlStrings[i]);
                verifyJarChain(currentURL, verifiedJars, cert);
            }
        } catch(MalformedURLException e) {
            if (debug != null) {
                debug.exception(8192L, className, strings[28], e);
            }
            throw new MalformedURLException(strings[25]+
                          url.toString() + strings[26] +
                          strings[27] + e);
        }

        if (debug != null) {
            debug.exit(8192L, className, strings[28]);
        }
    }

    // Verify that the JAR is trusted (signed) by one of the certs 
	// passed into verify() method
    private String verifyJarEntries(URL url, X509Certificate cert[])
            throws NoSuchProviderException, 
                   CertificateException, 
                   IOException {

        if (debug != null) {
            debug.entry(8192L, className, strings[5], url, cert);
        }

        InputStream is = null;
        String classPath = null;
        URL jarURL = null;
        
        // Create a JarURLConnection for the specified JAR URL
        if (url.getProtocol().equalsIgnoreCase(strings[12])) {
            jarURL = url;
        } else {
            jarURL = new URL(strings[9]+url.toString()+strings[6]);
        }

        JarFile jar = null;
        try {
            jar = (JarFile) AccessController.doPrivileged(new JarFileOpener(this, jarURL));
        } catch(PrivilegedActionException e) {
            if (debug != null) {
                debug.exception(8192L, className, strings[5], e);
            }
            throw new SecurityException(strings[13]
                + jarURL.toString() + e);
        }

        int bufLength = 8192;
        byte buf[] = new byte[bufLength];
        // Read in all the entries of the JAR file and cache them in
	// a Vector
        Vector jarEntries = new Vector();
        for (Enumeration e=jar.entries(); e.hasMoreElements() ;) {
            int num = 0;
            JarEntry je = (JarEntry) e.nextElement();
            jarEntries.addElement(je);
            is = jar.getInputStream(je);
            // This is just to read in the data
            while ((num=is.read(buf, 0, buf.length)) != -1) {
                // do nothing
            }
            is.close();
        }

        // save the jarFile when we verified it
        if (url.equals(baseUrl)) jarFile = jar;

        Manifest jarManifest = jar.getManifest();
        if (jarManifest == null) {
            if (debug != null) {
                debug.text(8192L, className, strings[5], url.toString()+strings[10]);
            }
            throw new JarException(url.toString()+strings[10]);
        }

        Vector verifiedCerts = new Vector(2);

        for(Enumeration e=jarEntries.elements(); e.hasMoreElements() ;) {
            JarEntry je = (JarEntry) e.nextElement();
            
            // Directories carry no signer info.
            if (je.isDirectory()) 
                continue;
	    
            // Get the signer cert info for the entry
            Certificate certs[] = je.getCertificates();
            
            // Unsigned entries are only accepted under the reserved
            // name prefix
            if(certs == null || certs.length == 0) {
                String name = je.getName();
                if (!name.startsWith(strings[7])) {
                    if (debug != null) {
                        debug.text(8192L, className, strings[5], url.toString()+strings[14]);
                    }
                    throw new JarException(url.toString()+strings[14]);
                }
                continue;
            }

            boolean isSigned = false;
            int index = 0;
            // certs are listed in JarEntry in the order they are found.
	    // So we need to group them into chains; the entry is signed
	    // once one of the chains is already verified or trusted.
            X509Certificate currentChain[] = null;

            while((currentChain = extractChain(certs, index)) != null) {
                for (int i=0; i < currentChain.length; i++) {
                    if (verifiedCerts.contains(currentChain[0])) {
                        isSigned = true;
                        break;
                    }
                    if (isTrustedChain(currentChain, cert)) {
                        isSigned = true;
                        verifiedCerts.addElement(currentChain[0]);
                        break;
                    }
                }
                index = index + currentChain.length;
                if (isSigned) break;
            }
            if (!isSigned) {
                throw new JarException(url.toString()+ 
                    strings[11] +
                    strings[8]);
            }
        }

        // Return the Class-Path attribute of the JAR manifest, if any.
        classPath = jarManifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);

        return classPath;
    }
    
    // Split the Class-Path attribute into its space separated entries
    private String[] parseClassPath(String classPath)
            throws JarException {

        if (debug != null) {
            debug.entry(8192L, className, strings[2], classPath);
        }
        
        String name = classPath;
        name = name.trim();
        int index = name.indexOf(' ');
        String retValue[] = null;
        String jarName;
        boolean done = false;

        Vector jarNames = new Vector();
        
        while (true) {
            if (index > 0) {
                jarName = name.substring(0, index);
                name = name.substring(index+1); // Skip a space
                name = name.trim();
                index = name.indexOf(' ');
            } else {
                jarName = name;
                done = true;
            }
        
            // Every classpath entry must carry the expected suffix
            if (!jarName.endsWith(strings[0])) {
                if (debug != null) {
                    debug.text(8192L, className, strings[2], strings[1]);
                }
                throw new JarException(strings[1]);
            }
            jarNames.addElement(jarName);
            
            if (done) {
                retValue = new String[jarNames.size()];
                jarNames.copyInto(retValue);
                break;
            }

        }
        
        if (debug != null) {
            debug.exit(8192L, className, strings[2], retValue);
        }
        
        return retValue;
    }

    // Certification path validation step to check trust
    // in the certificate chain
    private boolean isTrustedChain(X509Certificate chain[], 
            X509Certificate rootCerts[]) {

        if (debug != null) {
            debug.entry(8192L, className, strings[33], chain, rootCerts);
        }

	    // Check that there are no critical extensions on any of the certs 
        // in the chain that are not supported, and that each cert is
        // signed by the next one.
        for (int i=0; i < chain.length ; i++) {
            X509Certificate cert = chain[i];
            try {
                checkCriticalExtensions(cert, i);
                if (i + 1 < chain.length)
                    cert.verify(chain[i + 1].getPublicKey());
            } catch(Exception e) {
                if (debug != null) {
                    debug.exception(8192L, className, strings[33], e);
                    debug.exit(8192L, className, strings[30], false);
                }
                return false;
            }
        }

	    // Try to establish trust for the last certificate in the
        // chain.  If it is trusted, then we trust then entire chain.
        X509Certificate certToVerify = chain[chain.length - 1];

        for (int i=0; i < rootCerts.length; i++) {
            if(certToVerify.getSubjectDN().equals(rootCerts[i].getSubjectDN()) &&
                    certToVerify.equals(rootCerts[i])) {
                if (debug != null) {
                    debug.exit(8192L, className, strings[32], true);
                }
                return true;
            }
        }
    
        // So the last cert was not directly trusted, try to
        // verify it with a trusted certificate's public key.
        for (int i = 0; i < rootCerts.length; i++) {
            if (certToVerify.getIssuerDN().equals(rootCerts[i].getSubjectDN())) {
                try {
                    certToVerify.verify(rootCerts[i].getPublicKey());
                    if (debug != null) {
                        debug.exit(8192L, className, strings[29], true);
                    }
                    return true;
                } catch(Exception e) {
                    if (debug != null) {
                        debug.exception(8192L, className, strings[33], e);
                    }
                }
            }
        }
        
        if (debug != null) {
            debug.exit(8192L, className, strings[31], false);
        }

        return false;
    }

    // Check if there are any critical extensions on the certs in
    // certificate chain that are not supported
    private void checkCriticalExtensions(X509Certificate cert, int chainIndex) 
            throws Exception {

        if (debug != null) {
            debug.entry(8192L, className, strings[24], cert, new Integer(chainIndex));
        }
        
        Set criticalOids = cert.getCriticalExtensionOIDs();
        if (criticalOids == null || criticalOids.size() == 0) {
            if (debug != null) {
                debug.exit(8192L, className, strings[22]);
            }
            return;
        }

        // Basic constraint
        checkBasicConstraints(cert, criticalOids, chainIndex);

        // No other critical extension is supported
        Set unsupportedOids = new HashSet(criticalOids);
        unsupportedOids.remove(strings[16]);
        if (!unsupportedOids.isEmpty()) {
            throw new CertificateException(unsupportedOids.toString());
        }

        if (debug != null) {
            debug.exit(8192L, className, strings[23]);
        }
    }

    // Method to check for basic constraints
    private void checkBasicConstraints(X509Certificate cert, Set criticalOids, int chainIndex)
            throws Exception {

        if (debug != null) {
            Object objectArray[] = { cert, criticalOids, new Integer(chainIndex) };
            debug.entry(8192L, className, strings[15], objectArray);
        }

        if (criticalOids != null && !criticalOids.isEmpty() && criticalOids.contains(new String(strings[16]))) {
            int pathLen = cert.getBasicConstraints();
            if (pathLen >= 0) {
                if (chainIndex > 0 && (chainIndex-1) > pathLen) {
                    if (debug != null) {
                        debug.exit(8192L, className, strings[15], strings[17]);
                    }
                    throw new Exception(strings[17]);
                }
            }
        }

        if (debug != null) {
            debug.exit(8192L, className, strings[15]);
        }
    }

    // Extract the next chain of certs, each issued by the following one,
    // from the list of certs in JarEntry starting at start; null once
    // start is past the end of the list
    private X509Certificate[] extractChain(Certificate certs[], int start) {

        Vector chain = new Vector(3);
        
        if (debug != null) {
            debug.entry(8192L, className, strings[19], certs, new Integer(start));
        }
        
        if (start > certs.length-1) {
            if (debug != null) {
                debug.exit(8192L, className, strings[20], null);
            }
            return null;
        }

        int i=0;
        for (i=start; i < certs.length-1; i++) {
            if (((X509Certificate)certs[i+1]).getSubjectDN().equals(((X509Certificate)certs[i]).getIssuerDN())) {
                chain.addElement(certs[i]);
            } else {
                break;
            }
        }
        
        chain.addElement(certs[i]);
        
        X509Certificate retValue[] = new X509Certificate[chain.size()];
        chain.copyInto(retValue);
        
        if (debug != null) {
            debug.exit(8192L, className, strings[21], retValue);
        }
        
        return retValue;
    }

    static Debug getDebug() {
        return debug;
    }

    static String getClassName() {
        return className;
    }

    // Applies the extra mask to strings shorter than two characters
    private static char[] toMaskedChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 0) {
            return chars;
        }
        if (chars.length < 2) {
            chars[0] ^= 0x6a;
        }
        return chars;
    }

    // Unmasks the characters with the rotating five value key
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
