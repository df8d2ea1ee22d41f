/*
 * Holds the emitting contract's address, any data object and the topics array; all three fields
 * are set only by the constructor and have no getters here.
 */
package cn.dralatia.contract;

/**
 * 合约事件，以其 JSON 形式交给 VM；topics[0] 为事件名
 */
public class ContractEvent {
    private String contractAddress;
    private Object data;
    private String[] topics;

    public ContractEvent(String contractAddress, Object data, String[] topics) {
        this.contractAddress = contractAddress;
        this.data = data;
        this.topics = topics;
    }
}
