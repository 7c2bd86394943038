/*
 * Runs a fixed sequence of native cryptographic calls and prints each result: a public key from a
 * certificate, an SM4-GCM encrypt and decrypt with an authentication tag, an SM3-HMAC, an SM2
 * signature check built from raw r and s values, an SM4-ECB round trip, and SM2 key generation
 * with encrypt and decrypt. The static block must load the native libraries before EVP, BN or HMAC
 * are used. Native objects pass between calls as long handles, and output lengths come back
 * through one-element int or long arrays. Every failure in the GCM steps returns from main at
 * once.
 */
package brimeren;

import java.util.Arrays;

public class Main {
  static { // 注意写在main函数之前
    try {                             
      // loadLibrary adds the platform prefix and suffix itself, as in BrimeRenUtils
      String os = System.getProperty("os.name").toLowerCase();
      // The "nix" test also matches names such as "unix"; every other system gets the names that
      // already carry the lib prefix.
      if (os.contains("linux") || os.contains("nix")) {
        System.loadLibrary("BRIMEREN_JNI");
        System.loadLibrary("BRIMEREN_JNI_GCM");
      } else {
        System.loadLibrary("libBRIMEREN_JNI");
        System.loadLibrary("libBRIMEREN_JNI_GCM");
      }
    } catch (Exception  e) {
      throw   new   RuntimeException(e); 
    }                            
  } 

  // 字节转换为十六进制数
  static String byteToHexString(byte[] data) {
    if (data == null) {
      return null;
    }
    // The capacity is exactly two characters per byte.
    StringBuffer sb = new StringBuffer(data.length * 2);
    for (int i = 0; i < data.length; i++) {
      // Masking with 0xf0 before the shift keeps a negative byte from sign-extending, so byte 0xA7
      // (-89) gives index 10 and then 7, which prints as "A7".
      sb.append("0123456789ABCDEF".charAt((data[i] & 0xf0) >> 4));
      sb.append("0123456789ABCDEF".charAt((data[i] & 0x0f) >> 0));
    }
    return sb.toString();
  }


// 十六进制数转换为字节数组
  static byte[] hexStringToByte(String hex)
{
    if(hex == null){
        return null;
    }
    // Expects an even count of hex digits; a 32-digit string gives 16 bytes.
    byte[] result = new byte[hex.length()/2];
    for(int i = 0 ;i< hex.length();i+=2){
        //两位一组，表示一个字节,把这样表示的16进制字符串，还原成一个字节
        String   pair  =  hex.substring(i,(i  +  2));
        // parseInt accepts either letter case, and values from 128 to 255 wrap on the cast, so
        // "FF" becomes -1.
        result[(i/2)] = (byte)Integer.parseInt(pair,16);
    }
    return result;
}

  public static void main(String[] args) 
  {
    EVP evp = new EVP();
    BN bn = new BN();
    HMAC hmac = new HMAC();

    // Each coordinate buffer is printed in full, so any bytes the call does not fill show as
    // zeros.
    byte[] pub_keyx = new byte[128];
    byte[] pub_keyy = new byte[128];

    // Passes the bytes of the string and their count; any nonzero return is treated as failure.
    if(0 != evp.get_pubkey_by_cert("sm2.cert".getBytes(),"sm2.cert".length(),pub_keyx,pub_keyy))
      System.out.println("get_pubkey_by_cert failed");
    else
    {
      System.out.println("get_pubkey_by_cert OK");

      System.out.println("out:"+byteToHexString(pub_keyx));
      System.out.println("out:"+byteToHexString(pub_keyy));
    }

    byte[] key =hexStringToByte("E1D28C8AEC4D5B916178916AFF9972D7");
    // Sixteen zero bytes, matching the IV length that is set on the context below.
    byte[] iv = new byte[16];
    byte[] tag = new byte[128];
    byte[] input =hexStringToByte("E1D28C8AEC4D5B916178916AFF9972D7");
    byte[] output1 = new byte[128];
    byte[] output2 = new byte[128];
    int[] outputlen1 = new int[1];
    int[] outputlen2 = new int[1];
    int cipherlen = 0;
    int plainlen = 0;

    long gcm_ctx= 0;
    gcm_ctx=evp.EVP_CIPHER_CTX_new();
    // The first init fixes only the cipher, with no key or IV, so the IV length can be changed
    // before they are supplied; the second init passes 0 as the cipher to keep this one.
    if (1 != evp.EVP_EncryptInit_ex(gcm_ctx, evp.EVP_sm4_gcm(), 0, null, null))
    {
      System.out.println("EVP_EncryptInit_ex Error");
      return ;
    }
    // 设置IV长度
    if (1 != evp.EVP_CIPHER_CTX_ctrl(gcm_ctx, EVP.EVP_CTRL_GCM_SET_IVLEN, 16, null))
    {
      System.out.println("EVP_CIPHER_CTX_ctrl Error");
      return ;
    }

    if (1 != evp.EVP_EncryptInit_ex(gcm_ctx,0, 0, key, iv))
    {
      System.out.println("EVP_EncryptInit_ex Error");
      return ;
    }

    // outputlen1 receives the count of bytes written into output1.
    if (1 != evp.EVP_EncryptUpdate(gcm_ctx, output1, outputlen1, input, input.length))
    {
      System.out.println("EVP_EncryptUpdate Error");
      return ;
    }
    cipherlen = outputlen1[0];

    // Final output goes into output2, kept apart from output1, and its length is added to
    // cipherlen.
    if (1 != evp.EVP_EncryptFinal_ex(gcm_ctx, output2, outputlen2))
    {
      System.out.println("EVP_EncryptFinal_ex Error");
      return ;          
    }
    cipherlen +=outputlen2[0];

    // 获取认证标签
    if (1 != evp.EVP_CIPHER_CTX_ctrl(gcm_ctx, EVP.EVP_CTRL_GCM_GET_TAG, 16, tag))
    {
      System.out.println("EVP_CIPHER_CTX_ctrl Error");
      return ;
    }

    byte[] plain = new byte[128];
    // The encrypting context is freed, and a fresh one goes through the same three setup steps for
    // decryption.
    evp.EVP_CIPHER_CTX_free(gcm_ctx);
       //decrypt
    gcm_ctx=evp.EVP_CIPHER_CTX_new();
    if (1 != evp.EVP_DecryptInit_ex(gcm_ctx, evp.EVP_sm4_gcm(), 0, null, null))
    {
        System.out.println("EVP_DecryptInit_ex Error");
      return;
    }
    if (1 != evp.EVP_CIPHER_CTX_ctrl(gcm_ctx, EVP.EVP_CTRL_GCM_SET_IVLEN, 16, null))
    {
      System.out.println("EVP_CIPHER_CTX_ctrl Error");
      return;
    }

    if (1 != evp.EVP_DecryptInit_ex(gcm_ctx, 0, 0, key, iv))
    {
      System.out.println("EVP_DecryptInit_ex Error");
      return;
    }

    // Decrypts the first cipherlen bytes of output1 into plain, reusing outputlen1 for the
    // plaintext length.
    if (1 != evp.EVP_DecryptUpdate(gcm_ctx, plain, outputlen1, output1, cipherlen))
    {
      System.out.println("EVP_DecryptUpdate Error");
      return;
    }
    plainlen = outputlen1[0];

    // 设置认证标签
    if (1 != evp.EVP_CIPHER_CTX_ctrl(gcm_ctx, EVP.EVP_CTRL_GCM_SET_TAG, 16, tag))
    {
      System.out.println("EVP_CIPHER_CTX_ctrl Error");
      return;
    }

    if (1 != evp.EVP_DecryptFinal_ex(gcm_ctx, output2, outputlen2))
    {
      System.out.println("EVP_DecryptFinal_ex Error");
      return;
    }
    plainlen += outputlen2[0];

    evp.EVP_CIPHER_CTX_free(gcm_ctx);   

    {
      byte[] hmac_key = new byte[16];
      System.out.println("hmac_key:"+byteToHexString(hmac_key));

      byte[] hmac_out = new byte[32];
      int[] hmac_out_len = new int[1];

      // The 16 zero bytes serve as both key and message; a null return counts as failure.
      if(null == hmac.HMAC(hmac_key,hmac_key.length,hmac_key,hmac_key.length,hmac_out,hmac_out_len))
      {
            System.out.println("SM3-HMAC Error");
      }
      else
      {
          System.out.println("SM3-HMAC OK");
          System.out.println("out:"+byteToHexString(hmac_out));
      }
    }

    {
      long pk = 0;

      pk = evp.EVP_PKEY_new();
      byte[] sign_value = new byte[128];
      byte[] sign_data = "张三NUUTaoWerHsu+GDi8SUCtZUyIN6tbj8+WzmgRb2pyyM=".getBytes();

      byte[] sign_value_r = hexStringToByte("6E252307AEDBF1CD6CAE4E9858D308980D52B15507EC9D9ABE9C59ADC3BB8D6F");
      byte[] sign_value_s = hexStringToByte("7499678C06E00912C0EC05F979C04085B2DBB43E2BFDAF929BE8AB83EA5CF290");

          byte[] pub_x = hexStringToByte("FB3D1386B8B8A7EDC239BC062533E73A4791C3F8297C645098C851474A39D4F3");
          byte[] pub_y = hexStringToByte("7A6C012C9974D3CBA2C307E197F3E6CB5D0019837082803B5CB24227A6FFD021");
      long sign_md_ctx = 0;

      // Each coordinate is read from its 32 bytes into a new handle, and both handles are freed
      // once the public key has been set.
      long bx = bn.BN_bin2bn(pub_x,32,0);

      long by = bn.BN_bin2bn(pub_y,32,0);

      long ec=evp.EC_KEY_new_by_curve_name(EVP.EVP_PKEY_SM2);

      evp.EC_KEY_set_public_key_affine_coordinates(ec,bx,by);

      bn.BN_free(bx);
      bn.BN_free(by);
      {
        // The check result is only printed; verification goes on either way.
        if(1 != evp.EC_KEY_check_key(ec))
          System.out.println("EC_KEY_check_key Error");

      }


      evp.EVP_PKEY_assign_EC_KEY(pk,ec);
      sign_md_ctx = evp.EVP_MD_CTX_new();

      // The digest algorithm is looked up by its numeric id.
      evp.EVP_DigestInit(sign_md_ctx,evp.EVP_get_digestbynid(1143));
      byte[] dst = evp.GetSM2Z(pk);

      // The digest covers the value from GetSM2Z first and then the message, in that order.
      evp.EVP_DigestUpdate(sign_md_ctx,dst,dst.length);
      evp.EVP_DigestUpdate(sign_md_ctx,sign_data,sign_data.length);
      long sign_ctx =evp.ECDSA_SIG_new();
      
      //RS到ECDSA_SIG的转换
      evp.ECDSA_SIG_set0(sign_ctx,bn.BN_bin2bn(sign_value_r,sign_value_r.length,0),bn.BN_bin2bn(sign_value_s,sign_value_s.length,0));
      // The first call, with null output, only measures the DER length; the second writes the
      // encoding into sign_value, which has to fit in 128 bytes.
      int len = evp.i2d_ECDSA_SIG(sign_ctx,null);
      evp.i2d_ECDSA_SIG(sign_ctx,sign_value);
      
      // Checks the first len bytes of sign_value against the accumulated digest and the public
      // key.
      if(1 != evp.EVP_VerifyFinal(sign_md_ctx,sign_value,len,pk))
        System.out.println("EVP_VerifyFinal Error");
      else
        System.out.println("EVP_VerifyFinal OK");
      evp.EVP_MD_CTX_free(sign_md_ctx);
      evp.EVP_PKEY_free(pk);

    }



    {
      
    // Uses an all-zero 16-byte key and a single zero-filled 16-byte input block.
    long cipher =  evp.EVP_sm4_ecb();
    long ctx = evp.EVP_CIPHER_CTX_new();
    
    byte[] key1 = new byte[16];
    byte[] iv1 = new byte[16];
    java.util.Arrays.fill(iv1, (byte)0);

    // The last argument 1 selects encryption; below, the same ctx is re-initialised with 0 for
    // decryption.
    evp.EVP_CipherInit_ex(ctx, cipher, 0, key1, iv1, 1);  
    
    byte[] in = new byte[16];
    int inLen = in.length;
    byte[] out = new byte[16];
    int[] outLen  = new int[1];

    System.out.println("in:"+byteToHexString(out));
    // One 16-byte block in gives 16 bytes in out.
    evp.EVP_CipherUpdate(ctx, out, outLen, in, inLen);
    System.out.println("out:"+byteToHexString(out));
    byte[] out2 = new byte[16];
    int[] out2Len  = new int[1];
    evp.EVP_CipherFinal(ctx, out2, out2Len);  
        //反过来
    byte[] outIn  = new byte[16];
    int outInLen = outIn.length;  
        // The same context is re-initialised with 0 to decrypt out back into outIn; out2 is reused
        // for the final output.
        evp.EVP_CipherInit_ex(ctx, cipher, 0, key1, iv1, 0);  
        evp.EVP_CipherUpdate(ctx, outIn, outLen, out, outInLen);
    System.out.println("outIn:"+byteToHexString(outIn));  
        evp.EVP_CipherFinal(ctx, out2, out2Len);
    evp.EVP_CIPHER_CTX_free(ctx);
    }

    {
      byte[] inData = new byte[128];
      byte[] outData = new byte[512];
      byte[] tmpData = new byte[512];
      long[] outDataLen = new long[1];
      byte[] sk = new byte[32];
      byte[] pk = new byte[64];

      byte[] pubX = new byte[32];
      byte[] pubY = new byte[32];

      int[] skLen = new int[1];
      int[] pkLen = new int[1];

      byte[] c1x = new byte[128];
      byte[] c1y = new byte[128];
      byte[] c2 = new byte[128];
      byte[] c3 = new byte[128];

      int inLen = 16;  

      int[] c1x_len  = new int[1];
      int[] c1y_len  = new int[1];
      int[] c2_len  = new int[1];
      int[] c3_len  = new int[1];

      int ret = 0;
      long key_ctx = 0;
      long evp_ctx = 0;

      byte[] pk_der = new byte[512];
      int[] pk_der_len = new int[1];

      {
          key_ctx = evp.EC_KEY_new();
          // The group must be set before generate_key, which creates the key pair on that group.
          ret = evp.EC_KEY_set_group(key_ctx, evp.EC_GROUP_new_by_curve_name(EVP.EVP_PKEY_SM2));
          ret = evp.EC_KEY_generate_key(key_ctx);
          
          // The encoded length comes back both as the return value and in pk_der_len, while the
          // whole 512-byte buffer is printed.
          ret = (int) evp.i2d_EC_PUBKEY(key_ctx, pk_der, pk_der_len);
          System.out.println("ret = " + ret);
          System.out.println("pk_der_len = " + pk_der_len[0]);
          System.out.println("pk_der = " + byteToHexString(pk_der));

          long x = bn.BN_new();
          long y = bn.BN_new();
          ret = evp.EC_POINT_get_affine_coordinates(evp.EC_KEY_get0_group(key_ctx),evp.EC_KEY_get0_public_key(key_ctx)
                  ,x,y,key_ctx);

          // binpad left-pads to 32 bytes, so shorter coordinates keep a fixed width.
          bn.BN_bn2binpad(x,pubX,32);
          bn.BN_bn2binpad(y,pubY,32);
          bn.BN_free(x);
          bn.BN_free(y);
          System.out.println("pkX:"+byteToHexString(pubX));
          System.out.println("pkY:"+byteToHexString(pubY));
          
          bn.BN_bn2binpad(evp.EC_KEY_get0_private_key(key_ctx), sk,32);
          System.out.println("sk:"+byteToHexString(sk));
          
      }
      
      evp_ctx = evp.EVP_PKEY_new();
      ret = evp.EVP_PKEY_set1_EC_KEY(evp_ctx, key_ctx);
      System.out.println("ret = " + ret);
      System.out.println("evp_ctx = " + evp_ctx);

      
      long pk_ctx = evp.EVP_PKEY_CTX_new(evp_ctx, key_ctx);
      System.out.println("evp_ctx = " + evp_ctx);
      
      
      ret = evp.EVP_PKEY_encrypt_init(pk_ctx);
      System.out.println("ret = " + ret);
      
      // The same ctrl call is repeated after decrypt_init below, because each init resets the
      // context's operation settings.
      ret = evp.EVP_PKEY_CTX_ctrl(pk_ctx, -1, 768, 1, 0, evp.EVP_sm3());
      System.out.println("ret = " + ret);
      
      // Encrypts the first 16 bytes of the zero-filled inData; the ciphertext length comes back in
      // outDataLen.
      ret = evp.EVP_PKEY_encrypt(pk_ctx, outData, outDataLen, inData, inLen);  
      System.out.println("ret = " + ret);  
      System.out.println("outDataLen = " + outDataLen[0]);
      System.out.println("outData = " + byteToHexString(outData));

      // Splits the ciphertext into the x and y of C1, then C2 and C3, each with its length written
      // to its own array.
      evp.SM2_Ciphertext_get0_C1C2C3(outData, outData.length, c1x, c1x_len, c1y, c1y_len, c2, c2_len, c3, c3_len);

      System.out.println("c1x_len = " + c1x_len[0]);
      System.out.println("c1ylen = " + c1y_len[0]);
      System.out.println("c2_len = " + c2_len[0]);
      System.out.println("c3_len = " + c3_len[0]);

      System.out.println("c1x:"+byteToHexString(c1x));
      System.out.println("c1y:"+byteToHexString(c1y));
      System.out.println("c2:"+byteToHexString(c2));
      System.out.println("c3:"+byteToHexString(c3));

      ret = evp.EVP_PKEY_decrypt_init(pk_ctx);  
      ret = evp.EVP_PKEY_CTX_ctrl(pk_ctx, -1, 768, 1, 0, evp.EVP_sm3());
      System.out.println("ret = " + ret);
      
      // Decrypts from the four parts, writing the plaintext over outData and outDataLen.
      ret = evp.EVP_PKEY_decrypt_with_C1C2C3(pk_ctx, c1x, c1x_len[0], c1y, c1y_len[0], c2, c2_len[0], c3, c3_len[0], outData, outDataLen);
      System.out.println("ret = " + ret);
      System.out.println("outDataLen = " + outDataLen[0]);  
      System.out.println("outData = " + byteToHexString(outData));  
     
      evp.EVP_PKEY_CTX_free(pk_ctx);
      evp.EVP_PKEY_free(evp_ctx);
    }
  }
}
