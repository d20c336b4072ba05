package info.analytical.apparatus;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import org.cryptonode.jncryptor.AES256JNCryptorOutputStream;

public class MediaEncryptor {
  private static final String TAG = "Apparatus";

  public static void encrypt(String filename, String key_and_hmac) {
    // The String is converted with the platform default charset, so its byte length can differ
    // from its character count.
    encrypt(filename, key_and_hmac.getBytes());
  }

  public static void encrypt(String filename, byte[] key_and_hmac) {
    // the first 32 bytes are the encryption key, the rest is the hmac key.
    byte[] encrypt_key = Arrays.copyOfRange(key_and_hmac, 0, 32);
    // With a 64-byte input, bytes 0–31 are the AES key and 32–63 the HMAC key. Input shorter than
    // 32 bytes throws IllegalArgumentException here, outside the try; the line above would only
    // zero-pad it.
    byte[] hmac_key = Arrays.copyOfRange(key_and_hmac, 32, key_and_hmac.length);

    SecretKeySpec sk_encrypt_key = new SecretKeySpec(encrypt_key, "AES");
    SecretKeySpec sk_hmac_key = new SecretKeySpec(hmac_key, "AES");
    // Now we write the file using the JNCryptor library

    // Output goes to a sibling "-encrypted" file first. Any failure is logged and thrown, and the
    // original stays in place. Both files are closed on every path.
    try (BufferedInputStream inputstream = new BufferedInputStream(new FileInputStream(filename), 1024*1024);
         BufferedOutputStream outputstream = new BufferedOutputStream(new FileOutputStream(filename+"-encrypted"), 1024*1024)) {

      AES256JNCryptorOutputStream streamcryptor = new AES256JNCryptorOutputStream(outputstream, sk_encrypt_key, sk_hmac_key);
      // copy the file into the encrypting stream one byte at a time.
      for(int data = inputstream.read(); data != -1; data = inputstream.read()) {
        streamcryptor.write(data);
      }
      // Final thing to do is close.
      inputstream.close();
      // Closing writes the final block and the HMAC, so the output is complete only after this.
      streamcryptor.close();
      Log.d(TAG, "File encryption worked like a champ. See: " +filename+"-encrypted");

      // replace the original file with the encrypted one.
      File oldf = new File(filename);
      Log.d(TAG, "Renaming "+filename+"-encrypted to "+filename);
      new File(filename+"-encrypted").renameTo(oldf);
     } catch (Exception e) {
       Log.e(TAG,"Failed to encrypt file!");
       e.printStackTrace();
       throw new RuntimeException("Failed to encrypt " + filename, e);
     }
  }
}
