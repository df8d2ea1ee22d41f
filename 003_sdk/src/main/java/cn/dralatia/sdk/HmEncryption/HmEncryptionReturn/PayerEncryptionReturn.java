/*
 * Holds, in public BigInteger fields, the values PayerEncryption produces for one transfer.
 */
package cn.dralatia.sdk.HmEncryption.HmEncryptionReturn;

import java.math.BigInteger;

public class PayerEncryptionReturn {

    public BigInteger HmtransferAmount;
    public BigInteger HmRemainAmount;
    public BigInteger EccTransferAmount;

    public PayerEncryptionReturn(BigInteger hmtransferamount, BigInteger hmremainamount, BigInteger ecctransferamount){
        this.HmtransferAmount = hmtransferamount;
        this.HmRemainAmount = hmremainamount;
        this.EccTransferAmount = ecctransferamount;
    }

    /**
     * Leaves EccTransferAmount null, for results without the ECIES value.
     */
    public PayerEncryptionReturn(BigInteger hmtransferamount, BigInteger hmremainamount){
        this.HmtransferAmount = hmtransferamount;
        this.HmRemainAmount = hmremainamount;
    }
}
