/*
 * Read-transaction object that holds an id and, when invoked, returns the contract's getMap result
 * for that id.
 */
package cn.syvatec.gtc.bc;

import cn.dralatia.contract.BaseInvoke;

/**
 * 读交易
 */

public class QueryBank implements BaseInvoke<String, ISBank> {
    private String id;

    public QueryBank() {
    }

    public QueryBank(String uid) {
        this.id = uid;
    }
    /**
     * 读交易逻辑
     *
     * @param sbank 提交或预提交之后的合约对象
     * @return 查询结果
     */
    @Override
    public String invoke(ISBank sbank) {
        // With the no-argument constructor, id is null and is passed on unchanged.
        return sbank.getMap(id);
    }
}
