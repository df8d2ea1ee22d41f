/*
 * Builds and checks the values for a transfer between two parties. PayerEncryption splits a
 * balance into a transfer and a remainder, runs both through HmCryptor.HmEnCryption under one
 * HmPublicKey, and also seals the plain transfer amount with ECIES for the receiver. NodeVerify
 * checks that the two HmCryptor values combine to a given total. ReceiverVerify opens the ECIES
 * value with the receiver's private key and re-runs HmEnCryption to match it against the payer's
 * value.
 */
package cn.dralatia.sdk.HmEncryption;

import cn.dralatia.sdk.HmEncryption.Cryption.HmCryptor;
import cn.dralatia.sdk.HmEncryption.Exception.HmTransferException;
import cn.dralatia.sdk.HmEncryption.HmEncryptionReturn.PayerEncryptionReturn;
import cn.dralatia.sdk.HmEncryption.HmKeyGeneration.HmPublicKey;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;

public class HmEncryptionAPI {
    public HmEncryptionAPI(){
    }

    /**
     * Rejects only when AllAmount is strictly smaller, so sending the whole balance passes with a
     * remainder of zero; for example AllAmount 100 and transferAmount 30 give remainAmount 70.
     */
    public PayerEncryptionReturn PayerEncryption(BigInteger transferAmount, BigInteger AllAmount, HmPublicKey hmPublickey, ECPublicKey publicKey, BigInteger illegalHmamount) throws HmTransferException {

        //若：转账金额 > 总额  -> 钱不够~
        if( AllAmount.compareTo(transferAmount) == -1)
            throw new HmTransferException("transfer amount is less than allAmount");

        // Never negative here, since the check above ensures AllAmount >= transferAmount.
        BigInteger remainAmount = AllAmount.subtract(transferAmount);

        BigInteger hmtransferamount = HmCryptor.HmEnCryption(transferAmount, hmPublickey);

        BigInteger hmremainamount= null;

        //余额不需要解决零碎字节 直接加密即可
        if(illegalHmamount == null){

            hmremainamount = HmCryptor.HmEnCryption(remainAmount, hmPublickey);

        }

        //转账余额需要解决零碎字节  C_0 = E_j(0)
        else{
            BigInteger hmremainamount_temp = HmCryptor.HmEnCryption(remainAmount, hmPublickey);

            // The remainder is encrypted first and then combined with illegalHmamount through
            // CipherAdd, so the returned remainder carries both parts under the same key.
            hmremainamount = HmCryptor.CipherAdd(hmremainamount_temp, illegalHmamount , hmPublickey);
        }


        BigInteger ecctransferamount = null;

        //对转账金额加密
        try{
            // Needs the BouncyCastle provider registered under "BC". On any cipher failure the
            // trace is printed and HmTransferException is thrown.
            Cipher encrypter = Cipher.getInstance("ECIES","BC");
            encrypter.init(Cipher.ENCRYPT_MODE, publicKey);
            // toByteArray gives big-endian two's-complement bytes; for a non-negative amount these
            // read back unsigned on the receiver side as the same value.
            byte[] ecctransferamountbyte =  encrypter.doFinal(transferAmount.toByteArray());

            ecctransferamount = new BigInteger(1,ecctransferamountbyte);


        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        if (ecctransferamount == null) {
            throw new HmTransferException("ECIES encryption of the transfer amount failed");
        }

        return new PayerEncryptionReturn(hmtransferamount, hmremainamount,ecctransferamount);
    }

    public void FillSuffix(){

    }

    /**
     * True only when the CipherAdd result equals hmallamount exactly as a BigInteger, so
     * hmallamount must be in the same form CipherAdd yields for these inputs.
     */
    public boolean NodeVerify(BigInteger hmtransferamount, BigInteger hmremainamount, BigInteger hmallamount, HmPublicKey publickey){

        BigInteger sum = HmCryptor.CipherAdd(hmtransferamount, hmremainamount, publickey);

        if(sum.compareTo(hmallamount) == 0)
            return true;
        else

            return false;
    }

    /*收款人 验证转账金额: ecc 解密得到转账金额, 用同态公钥重新加密后与 hmtransferamount 比较*/

    public boolean ReceiverVerify(BigInteger hmtransferamount, BigInteger ecctransferamount, ECPrivateKey privateKey, HmPublicKey Hmpublickey){


        byte[] eccbyte = ecctransferamount.toByteArray();

        //对 ecctransferamount 进行解密
        BigInteger detransferamount = null;
        try{
            Cipher decrypter = Cipher.getInstance("ECIES", "BC");

            // Needs the private key matching the ECPublicKey used in PayerEncryption; any cipher
            // failure leaves detransferamount null.
            decrypter.init(Cipher.DECRYPT_MODE, privateKey);

            byte[] detransferamountbyte =  decrypter.doFinal(eccbyte);

            detransferamount = new BigInteger(1,detransferamountbyte);

        }catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        // A failed decryption is no match.
        if (detransferamount == null) {
            return false;
        }

        // Uses the same HmEnCryption call as the payer, so the check holds only when it returns
        // exactly the hmtransferamount passed in.
        BigInteger hmtransferamountCompare = HmCryptor.HmEnCryption(detransferamount, Hmpublickey);

        if(hmtransferamountCompare.compareTo(hmtransferamount) == 0)
            return true;

        else
            return false;


    }
}
