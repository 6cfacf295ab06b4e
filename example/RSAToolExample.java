import es.galvifen.crypt.RSATool;

/**
* Ejemplo de uso: cifra un texto con la clave privada y lo descifra con la pública.
* Argumentos: fichero PEM de la clave privada, fichero PEM de la clave pública y texto.
*/

public class RSAToolExample {

    public static void main(String[] args) throws Exception {
        RSATool tool = new RSATool();
        tool.readRsaPrivateKeyPEM(args[0]);
        tool.readRsaPublicKeyPEM(args[1]);

        String encoded = tool.encode(args[2]);
        System.out.println(encoded);
        System.out.println(tool.decode(encoded));
    }
}
