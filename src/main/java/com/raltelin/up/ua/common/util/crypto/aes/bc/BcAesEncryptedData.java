package com.raltelin.up.ua.common.util.crypto.aes.bc;

import com.raltelin.up.ua.common.platform.Platform;
import com.raltelin.util.bouncycastle.crypto.CipherParameters;
import com.raltelin.util.bouncycastle.crypto.engines.AESEngine;
import com.raltelin.util.bouncycastle.crypto.modes.CBCBlockCipher;
import com.raltelin.util.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.raltelin.util.bouncycastle.crypto.params.KeyParameter;
import com.raltelin.util.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Represents AES-encrypted data.
 */
public final class BcAesEncryptedData
{
   /**
    * The block size the internal AES block cipher requires, in bytes.
    */
   private static final int BLOCK_SIZE_IN_BYTES = 16;


   /**
    * The encrypted data.
    */
   private final byte[] encrypted;

   /**
    * The initialization vector used to encrypt the data.
    */
   private final byte[] iv;


   /**
    * Constructor.
    *
    * @param encrypted The encrypted data.
    * @param iv The IV that was used for the encryption of the data.
    */
   public BcAesEncryptedData(byte[] encrypted, byte[] iv)
   {
      if ((encrypted == null) || (iv == null))
         throw new IllegalArgumentException();
      // Copies are taken on the way in and out, so a caller changing its arrays cannot alter the
      // stored data.
      this.encrypted = clone(encrypted);
      this.iv = clone(iv);
   }

   /**
    * Returns the encrypted data.
    *
    * @return The encrypted data.
    */
   public byte[] getEncrypted()
   {
      return clone(encrypted);
   }

   /**
    * Returns the IV that was used for the encryption of the data.
    *
    * @return The IV that was used for the encryption of the data.
    */
   public byte[] getIv()
   {
      return clone(iv);
   }

   /**
    * Decrypts this data.
    *
    * @param key The AES key to use to decrypt.
    * @return The plaintext.
    * @throws Exception Thrown on any problem.
    */
   public byte[] decrypt(byte[] key) throws Exception
   {
      final AESEngine aes = new AESEngine();
      final CBCBlockCipher aesCbc = new CBCBlockCipher(aes);
      final PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(aesCbc);
      // CBC needs the same key and IV that were used to encrypt. Here the IV stored alongside the
      // ciphertext is used.
      final CipherParameters cipherParameters = new ParametersWithIV(new KeyParameter(key), iv);
      // false selects decryption.
      cipher.init(false, cipherParameters);
      return processData(cipher, encrypted);
   }

   /**
    * Decrypts the given data.
    *
    * @param encryptedWithIv The data to decrypt.
    * @param key The AES key to use to decrypt.
    * @return The plaintext.
    * @throws Exception Thrown on any problem.
    */
   public static byte[] decrypt(BcAesEncryptedData encryptedWithIv, byte[] key) throws Exception
   {
      return encryptedWithIv.decrypt(key);
   }

   /**
    * Encrypts the given data, using the given key and IV.
    *
    * @param data The data to encrypt.
    * @param key The AES key to use to encrypt.
    * @param iv The initialization vector.
    * @return The encrypted data.
    * @throws Exception Thrown on any problem.
    */
   public static BcAesEncryptedData encrypt(byte[] data, byte[] key, byte[] iv) throws Exception
   {
      final CipherParameters cipherParameters = new ParametersWithIV(new KeyParameter(key), iv);
      final AESEngine aes = new AESEngine();
      final CBCBlockCipher aesCbc = new CBCBlockCipher(aes);
      final PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(aesCbc);
      cipher.init(true, cipherParameters);
      final byte[] encrypted = processData(cipher, data);
      return new BcAesEncryptedData(encrypted, iv);
   }

   /**
    * Encrypts the given data, using the given key and a random IV.
    *
    * @param data The data to encrypt.
    * @param key The AES key to use to encrypt.
    * @return The encrypted data.
    * @throws Exception Thrown on any problem.
    */
   public static BcAesEncryptedData encrypt(byte[] data, byte[] key) throws Exception
   {
      // The IV is one AES block (16 bytes) of random bytes from the platform device, so each call
      // gets a fresh IV.
      final byte[] iv = new byte[BLOCK_SIZE_IN_BYTES];
      Platform.getInstance().getDevice().getRandomBytes(iv);
      return encrypt(data, key, iv);
   }

   /**
    * Processes the data using the given cipher.
    * 
    * @param cipher The cipher to use in the processing. 
    * @param data The data to process.
    * @return The processed data.
    * @throws Exception Thrown on any problem.
    */
   private static byte[] processData(PaddedBufferedBlockCipher cipher, byte[] data) throws Exception
   {
      // getOutputSize is an upper bound. With the padded cipher's default PKCS7 padding, a 20-byte
      // plaintext encrypts to 32 bytes, and a 16-byte one also to 32 because a full padding block
      // is added.
      int minSize = cipher.getOutputSize(data.length);
      byte[] outBuf = new byte[minSize]; 
      int length1 = cipher.processBytes(data, 0, data.length, outBuf, 0);
      // doFinal adds padding when encrypting and strips it when decrypting. With a wrong key or
      // IV, the padding check usually fails here with an exception.
      int length2 = cipher.doFinal(outBuf, length1);
      // When decrypting, the result is shorter than minSize by the removed padding, so it is
      // copied out to the exact length.
      int actualLength = length1 + length2;
      byte result[] = new byte[actualLength];
      System.arraycopy(outBuf, 0, result, 0, result.length);
      return result;
   }

   /**
    * Returns a clone of the given byte array.
    * 
    * @param input The byte array to clone.
    * @return A clone of the given byte array.
    */
   private static byte[] clone(byte[] input)
   {
      byte[] result;
      
      if (input == null)
         result = null;
      else
      {
         result = new byte[input.length];
         System.arraycopy(input, 0, result, 0, input.length);
      }
      
      return result;
   }
}
