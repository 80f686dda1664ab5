/*
 * Signs an APK from flag/value pairs and reports the result as an int code instead of exiting. The
 * codes are 1 for a missing flag, 2 for a mode other than testkey, 3 for an unreadable input, and
 * 0 after signing. All three checks run before the key store is opened, so a refused call writes
 * no output file. The private key and its single certificate come from a PKCS12 resource loaded
 * next to the class. They feed one apksig signer with v1 signing switched on.
 */
package com.pridenor.droide;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * Signs an APK: -I input, -O output, -M mode. Mode "testkey" signs with the test key that ships
 * with the app (testkey.p12 beside this class), with a v1 (JAR) signature for old devices.
 * Returns 0 when the signed file is written.
 */
public class clsSignApk {
    /**
     * Alias of both the private key and the certificate in the bundled store.
     */
    static final String KEY_ALIAS = "testkey";
    /**
     * Opens the store and also unlocks the key entry inside it.
     */
    static final char[] KEY_PASSWORD = "android".toCharArray();

    public static int main(String[] args) throws Exception {
        String tIn = null, tOut = null, tMode = null;
        // Reads flags two at a time and stops once no value follows, so a lone trailing flag is
        // dropped. Unknown flags are skipped, and a repeated flag keeps its last value. Example:
        // {"-I", "a.apk"} sets only tIn, so the next check returns 1.
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-I")) tIn = args[i + 1];
            else if (args[i].equals("-O")) tOut = args[i + 1];
            else if (args[i].equals("-M")) tMode = args[i + 1];
        }
        if (tIn == null || tOut == null || tMode == null) {
            System.out.println("Missing argument: -I <input apk> -O <output apk> -M testkey");
            return 1;
        }
        // The match is exact and case-sensitive, so "TestKey" also returns 2.
        if (!tMode.equals("testkey")) {
            System.out.println("Unknown mode '" + tMode + "'");
            return 2;
        }
        File tInFile = new File(tIn);
        // canRead is false for a file that does not exist too, which gives 3 before anything is
        // written.
        if (!tInFile.canRead()) {
            System.out.println("Cannot read '" + tIn + "'");
            return 3;
        }

        KeyStore tStore = KeyStore.getInstance("PKCS12");
        // The resource name has no leading slash, so it resolves in this class's own package.
        InputStream tKey = clsSignApk.class.getResourceAsStream("testkey.p12");
        try {
            tStore.load(tKey, KEY_PASSWORD);
        } finally {
            tKey.close();
        }
        // A single signer named CERT with a chain of one certificate; v1 signing uses the signer
        // name for its signature entry names.
        ApkSigner.SignerConfig tSigner = new ApkSigner.SignerConfig.Builder("CERT",
                (PrivateKey) tStore.getKey(KEY_ALIAS, KEY_PASSWORD),
                Collections.singletonList((X509Certificate) tStore.getCertificate(KEY_ALIAS))).build();
        new ApkSigner.Builder(Collections.singletonList(tSigner))
                .setInputApk(tInFile)
                .setOutputApk(new File(tOut))
                .setV1SigningEnabled(true)
                .build()
                .sign();
        System.out.println("Signed '" + tOut + "'");
        return 0;
    }
}
