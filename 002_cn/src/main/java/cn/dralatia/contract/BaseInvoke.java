package cn.dralatia.contract;

/**
 * 调用bean：VM 实例化后以合约对象调用 invoke，在一个交易内执行
 * @param <R> 结果类型
 * @param <C> 合约接口类型
 */
public interface BaseInvoke<R, C extends BaseContractInterface> {

    R invoke(C contract);
}
