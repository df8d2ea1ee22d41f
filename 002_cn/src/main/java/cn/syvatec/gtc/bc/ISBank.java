package cn.syvatec.gtc.bc;

import cn.dralatia.contract.BaseContractInterface;

/**
 * 合约接口类
 */
public interface ISBank extends BaseContractInterface {

    /**
     * 转帐
     * @param from  转出用户自定义名称
     * @param to    转入用户自定义名称
     * @param value 转帐数字金额
     * @return      交易结果
     */
    boolean transfer(String from, String to, int value);

    /**
     * 充值
     * @param from  充值用户自定义名称
     * @param value 充值数字金额
     * @return      交易结果，金额为负时为false
     */
    boolean deposit(String from, int value);

    /**
     * 记录map
     * @param id    key
     * @param map   json格式
     * @return      交易结果，始终为true
     */
    boolean recordMap(String id, String map);

    /**
     * 根据id获取map
     * @param id key
     * @return   map的json字符串
     */
    String getMap(String id);
}
