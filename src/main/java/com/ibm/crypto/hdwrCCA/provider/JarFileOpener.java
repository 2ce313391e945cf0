/*
 * Opens the JAR file behind a URL through a JarURLConnection, as a privileged action that the
 * verifier hands to AccessController.doPrivileged. The verifier supplies the URL, already turned
 * into a jar-protocol URL where needed, and gets back the JarFile. Entry and exit are traced
 * through the verifier's shared debug object only when it is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.net.JarURLConnection;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.jar.JarFile;

class JarFileOpener implements PrivilegedExceptionAction {

    final URL url;
    final JarCertVerifier owner;
    private static final String traceName;

    static {
        // Unmask the trace name with the rotating five value key
        char[] chars = "".toCharArray();
        // Each character is XORed with a key picked by its index mod 5; for example, index 7 gives
        // 7 % 5 = 2 and so key 104.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        traceName = new String(chars).intern();
    }

    JarFileOpener(JarCertVerifier owner, URL url) {
        this.owner = owner;
        this.url = url;
    }
    /**
     * A checked exception thrown here reaches the verifier wrapped in PrivilegedActionException,
     * which it rethrows as a SecurityException.
     */
    @Override
    public Object run() throws Exception {
    if(JarCertVerifier.getDebug()!=null)JarCertVerifier.getDebug().entry((long)0x4000L, JarCertVerifier.getClassName(), traceName);
        JarURLConnection jarURLConnection = (JarURLConnection)url.openConnection();
        JarFile retVal = jarURLConnection.getJarFile();
    if(JarCertVerifier.getDebug()!=null)JarCertVerifier.getDebug().exit((long)0x4000L, JarCertVerifier.getClassName(), traceName, retVal);
        return retVal;
    }
}
