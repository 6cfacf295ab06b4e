/*
 * Tests RSATool by generating two RSA key pairs once per class, writing them as PEM files in a
 * temporary folder and loading them through the reader methods. The tests check that the loaded
 * keys match the pair, that text longer than one RSA block survives an encode and decode round
 * trip, that the readers throw IOException on a wrong key kind or a missing file, and that encode
 * and decode return null when keys are absent or mismatched.
 */
package es.galvifen.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RSAToolTest {

    /**
     * Shared by every test and generated once in generateKeys; otherPair supplies a public key
     * that does not match pair's private key.
     */
    private static KeyPair pair;
    private static KeyPair otherPair;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void generateKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        pair = generator.generateKeyPair();
        otherPair = generator.generateKeyPair();
    }

    /** Escribe un PEM con líneas cortas, como los de openssl. */
    private String pem(String type, byte[] der) throws IOException {
        File file = folder.newFile();
        Files.writeString(file.toPath(), "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n");
        return file.getPath();
    }

    private RSATool toolWithKeys(KeyPair privatePair, KeyPair publicPair) throws IOException {
        RSATool tool = new RSATool();
        // Default RSA encodings are PKCS#8 for the private key and X.509 for the public key, which
        // match these PEM headers.
        tool.readRsaPrivateKeyPEM(pem("PRIVATE KEY", privatePair.getPrivate().getEncoded()));
        tool.readRsaPublicKeyPEM(pem("PUBLIC KEY", publicPair.getPublic().getEncoded()));
        return tool;
    }

    @Test
    public void readersLoadTheKeysOfThePair() throws IOException {
        RSATool tool = toolWithKeys(pair, pair);
        assertArrayEquals(pair.getPrivate().getEncoded(), tool.getRsaPrivateKey().getEncoded());
        assertArrayEquals(pair.getPublic().getEncoded(), tool.getRsaPublicKey().getEncoded());
    }

    @Test
    public void decodeGivesBackTheEncodedTextOverSeveralBlocks() throws IOException {
        RSATool tool = toolWithKeys(pair, pair);
        // 19 characters times 20 gives 380 characters, more than one 1024-bit RSA block of 128
        // bytes can carry.
        String text = "Canción de España. ".repeat(20);
        assertEquals(text, tool.decode(tool.encode(text)));
    }

    @Test
    public void readersRejectWrongOrMissingFiles() throws IOException {
        RSATool tool = new RSATool();
        String publicPem = pem("PUBLIC KEY", pair.getPublic().getEncoded());
        IOException wrongKind = assertThrows(IOException.class, () -> tool.readRsaPrivateKeyPEM(publicPem));
        assertEquals("Invalid Key Spec", wrongKind.getMessage());
        String missing = new File(folder.getRoot(), "missing.pem").getPath();
        assertThrows(IOException.class, () -> tool.readRsaPublicKeyPEM(missing));
        assertThrows(IOException.class, () -> tool.readRsaPrivateKeyPEM(missing));
    }

    @Test
    public void encodeAndDecodeFailWithoutTheRightKey() throws IOException {
        assertNull(new RSATool().encode("texto"));
        RSATool tool = toolWithKeys(pair, otherPair);
        // The private key comes from pair and the public key from otherPair, so the keys do not
        // match.
        assertNull(tool.decode(tool.encode("texto")));
    }
}
