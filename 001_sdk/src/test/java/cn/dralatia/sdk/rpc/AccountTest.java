/*
 * Checks account creation and key encryption for EC and SM2 accounts. Accounts are JSON objects
 * with an address, a privateKey and a privateKeyEncrypted flag. Decrypting with the right password
 * restores the key, and a wrong password throws. Each recovered key must then sign a value
 * transaction that the node accepts under the locally computed hash.
 */
package cn.dralatia.sdk.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.dralatia.sdk.NodeTestSupport;
import cn.dralatia.sdk.crypto.Algo;
import cn.dralatia.sdk.crypto.ECPriv;
import cn.dralatia.sdk.rpc.Transaction.Transaction;
import cn.dralatia.sdk.rpc.utils.ByteUtil;

import net.sf.json.JSONObject;

import org.junit.Test;

public class AccountTest extends NodeTestSupport {
    /**
     * Fixed 20-byte recipient for every test transfer.
     */
    private static final String TO = "0x000000000000000000000000000000000000000b";

    /** A value transaction from the account's address, signed with the key, is accepted by the node. */
    private static void acceptedFrom(String address, ECPriv key) throws Exception {
        Transaction tx = new Transaction(address, TO, 1, false);
        tx.sign(key);
        // getHash gives bare hex while the node returns the hash with a 0x prefix, so the prefix
        // is added before comparing.
        assertEquals("0x" + tx.getHash(), api.sendTx(tx).getTxHash());
    }

    @Test
    public void ecAccountsNewEncryptDecrypt() throws Exception {
        // An EC account encrypted with the password "pw"; its stored address must match the
        // address derived from the decrypted key.
        String encrypted = DralatiaAPI.newAccount("pw", Algo.ECDES);
        JSONObject json = JSONObject.fromObject(encrypted);
        assertTrue(json.getBoolean("privateKeyEncrypted"));
        ECPriv key = DralatiaAPI.decryptAccount(encrypted, "pw");
        assertEquals(json.getString("address"), ByteUtil.toHexString(key.getAddressByte()));
        acceptedFrom(json.getString("address"), key);
        assertThrows(Exception.class, () -> DralatiaAPI.decryptAccount(encrypted, "wrong"));

        // An unencrypted account, read back with decryptAccount and an empty password.
        JSONObject raw = JSONObject.fromObject(DralatiaAPI.newAccountRaw());
        assertFalse(raw.getBoolean("privateKeyEncrypted"));
        assertEquals(raw.getString("address"), ByteUtil.toHexString(DralatiaAPI.decryptAccount(raw.toString(), "").getAddressByte()));

        ECPriv plain = DralatiaAPI.newAccount();
        // Encrypting an existing key must change the stored privateKey text, while decrypting it
        // gives back the same key bytes.
        String again = DralatiaAPI.encryptAccount(plain, "pw2");
        assertNotEquals(ByteUtil.toHexString(plain.getPrivateKeyByte()), JSONObject.fromObject(again).getString("privateKey"));
        assertArrayEquals(plain.getPrivateKeyByte(), DralatiaAPI.decryptAccount(again, "pw2").getPrivateKeyByte());
        acceptedFrom(ByteUtil.toHexString(plain.getAddressByte()), plain);
    }

    @Test
    public void sm2AccountsNewEncryptDecrypt() throws Exception {
        String encrypted = DralatiaAPI.newAccountSM2("pw");
        assertTrue(JSONObject.fromObject(encrypted).getBoolean("privateKeyEncrypted"));
        // Encrypting an account that is already encrypted is expected to return it unchanged;
        // likewise decrypting a plain account returns it unchanged.
        assertEquals(encrypted, DralatiaAPI.encryptAccountSM2(encrypted, "other"));
        String plain = DralatiaAPI.decryptAccountSM2(encrypted, "pw");
        JSONObject p = JSONObject.fromObject(plain);
        assertFalse(p.getBoolean("privateKeyEncrypted"));
        assertEquals(plain, DralatiaAPI.decryptAccountSM2(plain, "other"));
        assertThrows(Exception.class, () -> DralatiaAPI.decryptAccountSM2(encrypted, "wrong"));

        String raw = DralatiaAPI.newAccountRawSM2();
        JSONObject r = JSONObject.fromObject(raw);
        assertFalse(r.getBoolean("privateKeyEncrypted"));
        String reEncrypted = DralatiaAPI.encryptAccountSM2(raw, "pw3");
        assertNotEquals(r.getString("privateKey"), JSONObject.fromObject(reEncrypted).getString("privateKey"));
        // The decrypted privateKey comes back as upper-case hex, so the original is upper-cased
        // before comparing.
        assertEquals(r.getString("privateKey").toUpperCase(),
                JSONObject.fromObject(DralatiaAPI.decryptAccountSM2(reEncrypted, "pw3")).getString("privateKey"));

        // Pairs of account JSON and password: the plain account with an empty password, and the
        // re-encrypted account with pw3; signWithSM2 takes both.
        String[][] signers = {{plain, ""}, {reEncrypted, "pw3"}};
        for (String[] account : signers) {
            Transaction tx = new Transaction(JSONObject.fromObject(account[0]).getString("address"), TO, 1, false);
            tx.signWithSM2(account[0], account[1]);
            assertEquals("0x" + tx.getHash(), api.sendTx(tx).getTxHash());
        }
    }
}
