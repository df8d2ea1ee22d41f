/*
 * Keeps integer balances and JSON strings in two stored HyperMap fields. onInit seeds four fixed
 * accounts; transfer and deposit update balances; recordMap and getMap write and read the string
 * records by id.
 */
package cn.syvatec.gtc.bc;

import cn.dralatia.annotations.StoreField;
import cn.dralatia.contract.BaseContract;
import cn.dralatia.core.HyperMap;

/**
 * 合约类
 */
public class SBank extends BaseContract implements ISBank {
    @StoreField
    public HyperMap<String, Integer> accounts = new HyperMap<>();
    @StoreField
    public HyperMap<String, String> recordMap = new HyperMap<>();

    @Override
    public void onInit() {
        // Each seeded account starts with 1000000000.
        this.accounts.put("AAA", 1000000000);
        this.accounts.put("BBB", 1000000000);
        this.accounts.put("CCC", 1000000000);
        this.accounts.put("DDD", 1000000000);
    }


    /**
     * 转账，金额为负、转出账户不存在或余额不足时返回false
     */
    @Override
    public boolean transfer(String from, String to, int value) {
        boolean transSuccess = true;

        // For example, if AAA holds 100, transferring 30 succeeds, while transferring 150 or −5
        // fails and changes nothing.
        if (value >= 0 && this.accounts.containsKey(from) && this.accounts.get(from) >= value) {
            // The sender is debited before the receiver is read. When from equals to, the receiver
            // read already sees the debit, and re-adding the value leaves the balance unchanged.
            int fromBalance = this.accounts.get(from);
            this.accounts.put(from, fromBalance - value);
            int toBalance = 0;
            if (!this.accounts.containsKey(to)) {
                //如果Bank合约中没有to账户，则其余额按零计
                toBalance = 0;
            }
            else {
                toBalance = this.accounts.get(to);
            }
            // If the receiver has no account yet, one is created with the transferred amount.
            this.accounts.put(to, toBalance + value);
        }
        else {
            transSuccess = false;
        }
        return transSuccess;
    }

    @Override
    public boolean deposit(String from, int value) {
        if (value < 0) {
            return false;
        }
        // An unknown account is created with 0 first, so the addition below works on a present
        // key.
        if (!this.accounts.containsKey(from)) {
            this.accounts.put(from, 0);
        }
        this.accounts.put(from, this.accounts.get(from) + value);
        return true;
    }

    @Override
    public boolean recordMap(String id, String map) {
        // Writing to an existing id overwrites the earlier value.
        this.recordMap.put(id, map);
        return true;
    }

    @Override
    public String getMap(String id) {
        return this.recordMap.get(id);
    }
}
