/*
 * Write-transaction object that carries an id and a JSON map string and, when invoked on an ISBank
 * contract, stores that map under the id through recordMap.
 */
package cn.syvatec.gtc.bc;

import cn.dralatia.contract.BaseInvoke;

/**
 * 写交易
 */
public class InvokeBank implements BaseInvoke<Boolean, ISBank> {

    /**
     * Public so they can be set directly when the no-argument constructor is used.
     */
    public String id;
    public String map;

    public InvokeBank() {
    }

    public InvokeBank(String id, String map) {
        this.id = id;
        this.map = map;
    }

    /**
     * 写交易
     *
     * @param sbank 提交或预提交之后的合约对象
     * @return 记录结果
     */
    @Override
    public Boolean invoke(ISBank sbank) {
        return sbank.recordMap(id, map);
    }
}
