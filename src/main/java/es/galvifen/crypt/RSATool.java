/*
 * Loads an RSA private key (PKCS#8) and an RSA public key (X.509) from PEM text files, then
 * encrypts strings with the private key and decrypts them with the public key. Both readers strip
 * the marker lines, Base64-decode the rest and build the key through an RSA KeyFactory. The two
 * keys are instance state, so the matching read method must run before encode or decode. Without
 * it, cipher initialisation fails and the method returns null. Input longer than one RSA block is
 * split into blocks, each block is processed separately, and the results are concatenated.
 */
package es.galvifen.crypt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
* Clase que puede firmar (privada) o  verificar
* (publica) utilizando el algoritmo de BouncyCastle
* Recibe claves de archivos PEM.
*
*/

public class RSATool {

    /**
     * Both keys are null after construction and are set only by the matching read method.
     */
    private PublicKey rsaPublicKey;
    private Key rsaPrivateKey;
    /**
     * PKCS#1 v1.5 padding takes 11 bytes of every block, so a block holds at most the modulus
     * length minus 11 bytes of data.
     */
    private static int paddingSize = 11;

    /**
    * Inicializa los campos
    */

    public RSATool() {
        // Registers Bouncy Castle so its Base64 encoder and RSA support are present; the
        // KeyFactory and Cipher lookups still name no provider.
        BouncyCastleProvider bcp = new BouncyCastleProvider();
        Security.addProvider(bcp);
        rsaPublicKey = null;
        rsaPrivateKey = null;
   }


    /**
    * Devuelve la clave privada
    * @return la clave privada.
    */

    public Key getRsaPrivateKey() {
        return rsaPrivateKey;
    }

    /**
    * Obtiene la clave privada a partir de un fichero en PEM
    * @param filename Nombre del fichero PEM
    */

    public void readRsaPrivateKeyPEM(String filename)throws IOException {
        try {
            //obtenemos la clave privada
            File keyFile = new File(filename);
            BufferedReader br=new BufferedReader(new FileReader(keyFile));
            StringBuffer keyBase64 = new StringBuffer();
            String _privateKey;
			_privateKey = br.readLine();
			while(_privateKey != null) {
			    // Only lines starting with the BEGIN or END markers are dropped, and every other
			    // line is joined into one Base64 string.
			    if(!_privateKey.startsWith("-----BEGIN") && !_privateKey.startsWith("-----END")) {
				   keyBase64.append(_privateKey);
			    }
			    _privateKey = br.readLine();
            }
            br.close();
            byte[] fileBytes = Base64.decode(keyBase64.toString());

            KeyFactory kf = KeyFactory.getInstance("RSA");
            // PKCS8EncodedKeySpec accepts only an unencrypted PKCS#8 body, so a traditional PKCS#1
            // "RSA PRIVATE KEY" body fails here.
            KeySpec ks = new PKCS8EncodedKeySpec(fileBytes);


            // A key that is not in CRT form fails the cast, and the final catch wraps that failure
            // in an IOException.
            rsaPrivateKey = (RSAPrivateCrtKey) kf.generatePrivate(ks);

        } catch (InvalidKeySpecException ex1) {
            throw new IOException("Invalid Key Spec");
        }
        catch (NoSuchAlgorithmException ex2) {
            throw new IOException("No Such Algorithm");
        }catch(Exception e){throw new IOException(e);}
    }


    /**
    * Devuelve la clave pública
    * @return la clave pública
    */

    public PublicKey getRsaPublicKey() {
        return rsaPublicKey;
    }

    /**
    * Obtiene la clave pública de un PEM
    *
    * @param filename Nombre del fichero PEM
    */

    public void readRsaPublicKeyPEM(String filename)throws IOException {
        try {

            File keyFile = new File(filename);
            BufferedReader br=new BufferedReader(new FileReader(keyFile));
            StringBuffer keyBase64 = new StringBuffer();
            String _certBase64;
			_certBase64 = br.readLine();
			while(_certBase64 != null)
			{
			    if(!_certBase64.startsWith("-----BEGIN") && !_certBase64.startsWith("-----END")) {
				   keyBase64.append(_certBase64);
			    }
			    _certBase64 = br.readLine();
            }
            br.close();
   			byte[] fileBytes = Base64.decode(keyBase64.toString());

            // The body must be an X.509 SubjectPublicKeyInfo, the form of a "PUBLIC KEY" PEM.
            X509EncodedKeySpec ks = new X509EncodedKeySpec(fileBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
	    rsaPublicKey = kf.generatePublic(ks);

        } catch (InvalidKeySpecException ex1) {
            // This method wraps only these two exceptions, so other runtime failures reach the
            // caller unchanged.
            throw new IOException("Invalid Key Spec");
        }
        catch (NoSuchAlgorithmException ex2) {
            throw new IOException("No Such Algorithm");
        }
    }

    
    /**
     * Returns the Base64 ciphertext, or null after printing the stack trace if any step fails,
     * including a missing private key.
     */
    public String encode(String data) {
    	String output = "";
    	
    	try {
	        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

	        rsaCipher.init(Cipher.ENCRYPT_MODE, rsaPrivateKey);

	        int outputBlockSize = rsaCipher.getOutputSize(1);
			// For a 2048-bit key the output block is 256 bytes, so inputBlockSize is 245. A
			// 500-byte input gives 2 full blocks plus a 10-byte tail, which is 3 blocks and 768
			// output bytes.
			int inputBlockSize = outputBlockSize - paddingSize;

			byte[] bytes = data.getBytes();
			int inputSize = bytes.length;
			
	        // Bloques enteros
	        int numBlocks = inputSize / inputBlockSize;
	        byte[][] rawOutput = null;

	
	    	if((inputSize % inputBlockSize) != 0) {

	        	// Preparamos el espacio de salida
	    		rawOutput = new byte[numBlocks + 1][outputBlockSize];
	    	}
	    	else {
	    		rawOutput = new byte[numBlocks][outputBlockSize];
	    	}

	     	// Añadimos cada bloque de salida.
	    	int blockCount;
	    	for(blockCount = 0; blockCount < numBlocks; blockCount++) {
	    		int index = blockCount * inputBlockSize;
	    		rawOutput[blockCount] = rsaCipher.doFinal(bytes, index, inputBlockSize);
	    	}

	    	if((inputSize % inputBlockSize) != 0) {
	    	// The count is raised so the merge loop also copies the shorter tail block.
	    	numBlocks++;
	    		int index = blockCount * inputBlockSize;
	    		rawOutput[blockCount] = rsaCipher.doFinal(bytes, index, inputSize - index);
	    	}
	    	
	    	// Unimos los bytes en uno sólo
	    	byte[] fullOutput = new byte[numBlocks * outputBlockSize];
	    	// RSA encryption always returns exactly one modulus-length block, so each block fills
	    	// outputBlockSize bytes at offset i times outputBlockSize.
	    	for(int i = 0; i < numBlocks; i++) {
	    		for(int j = 0; j < outputBlockSize; j++) {
	    			fullOutput[(i * outputBlockSize) + j] = rawOutput[i][j];
	    		}
	    	}

            output = new String(Base64.encode(fullOutput));

    	} catch(Exception e) {
    		e.printStackTrace();
        	return null;	
    	}

    	return output;
    }

    /**
     * Reverses encode by splitting the decoded bytes into modulus-length blocks and decrypting
     * each one with the public key; it returns null on any failure.
     */
    public String decode(String data) {

        String output = "";
    	
    	try {
	        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

	        rsaCipher.init(Cipher.DECRYPT_MODE, rsaPublicKey);

	        byte[] decodedData = Base64.decode(data);
    		int inputSize = decodedData.length;

			// In decrypt mode this size is used as the ciphertext block length, which equals the
			// modulus length.
			int inputBlockSize = rsaCipher.getOutputSize(1);
			
	        // Bloques enteros
	        int numBlocks = inputSize / inputBlockSize;
	        
	        // Bloque de relleno
	        int resto = inputSize % inputBlockSize;

	        // encode always emits whole blocks, so resto is zero for its output; a non-zero resto
	        // means a short final block is passed to the cipher as it is.
	        byte[][] rawOutput = null;


	        // Añadimos los bytes al array de arrays de bytes	    	
	        if(resto != 0) {
        	// Preparamos el espacio de salida
	    		rawOutput = new byte[numBlocks + 1][];
	    	}
	    	else {
	    		rawOutput = new byte[numBlocks][];
	    	}

	        // Añadimos cada bloque de salida.
	    	int blockCount;
	    	for(blockCount = 0; blockCount < numBlocks; blockCount++) {
	    		int index = blockCount * inputBlockSize;
	    		rawOutput[blockCount] = rsaCipher.doFinal(decodedData, index, inputBlockSize);
	    	}

	    	// Añadimos el resto
	    	if(resto != 0) {
	    		numBlocks++;
	    		int index = blockCount * inputBlockSize;
	    		rawOutput[blockCount] = rsaCipher.doFinal(decodedData, index, resto);
	    	}

	    	// Obtenemos el tamaño total de la salida
	    	int totalSize = 0;
	    	// Decrypted blocks have different lengths, because the tail block is shorter, so the
	    	// total is summed before the output is allocated.
	    	for(int i = 0; i < numBlocks; i++) {
	    		totalSize += rawOutput[i].length;
	    	}

	    	// Unimos los bytes en uno sólo
	    	byte[] fullOutput = new byte[totalSize];

	    	int count = 0;
	    	for(int i = 0; i < numBlocks; i++) {
	    			int blockSize = rawOutput[i].length;
		    	for(int j = 0; j < blockSize; j++) {
		    		fullOutput[count] = rawOutput[i][j];
		    		count++;
	    		}
	    	}

            // Uses the platform default charset, as data.getBytes() does in encode, so a round
            // trip only matches when both ends use the same default.
            output = new String(fullOutput);

    	} catch(Exception e) {
    		e.printStackTrace();
        	return null;
    	}

    	return output;
    }
}
