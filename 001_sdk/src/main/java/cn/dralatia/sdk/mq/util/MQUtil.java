/*
 * Verifies a message-queue event JSON: the "body" text is hashed with HashUtil.sha3, and
 * ECKey.verifyWithCert checks that hash against the hex-decoded "signature" and "cert" fields.
 */
package cn.dralatia.sdk.mq.util;

import cn.dralatia.sdk.crypto.ECKey;
import cn.dralatia.sdk.crypto.HashUtil;
import cn.dralatia.sdk.rpc.utils.ByteUtil;

import net.sf.json.JSONObject;

public class MQUtil {

    // verify the event with signature and certification
    public static boolean verifyEvent(JSONObject mqEv) {
        // Only the body string is hashed; the signature and cert fields are not covered by it.
        String realEv = mqEv.getString("body");
        byte[] hash = HashUtil.sha3(realEv.getBytes());

        String hexSign = mqEv.getString("signature");
        String hexCert = mqEv.getString("cert");
        byte[] signature = ByteUtil.hexStringToBytes(hexSign);
        byte[] cert = ByteUtil.hexStringToBytes(hexCert);

        return ECKey.verifyWithCert(hash, signature, cert);
    }

}
