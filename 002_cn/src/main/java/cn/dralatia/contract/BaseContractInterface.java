package cn.dralatia.contract;

/**
 * 合约生命周期接口，也是跨合约调用返回的类型
 */
public interface BaseContractInterface {

    /**
     * 合约初始化（部署时）
     */
    void onInit();

    /**
     * 合约加载时
     */
    void onCreated();

    /**
     * 合约写交易时（提交前）
     */
    void onPreCommit();

    /**
     * 合约写交易提交后，账本只读
     */
    void onCommitted();
}
