/*
 * Maps each batch transaction kind to the APIType it belongs to and to the JSON-RPC method name
 * sent for it; both are fixed per constant and read back through the two getters.
 */
package cn.dralatia.sdk.rpc.base;

/**
 * The RPC method of one transaction in DralatiaAPI.sendBatch.
 */
public enum MethodType {
    SENDTX(APIType.TRANSACTION, "sendTransaction"),
    SENDPRIVATETX(APIType.TRANSACTION, "sendPrivateTransaction"),
    DEPLOYCONTRACT(APIType.CONTRACT, "deployContract"),
    DEPLOYPRIVATECONTRACT(APIType.CONTRACT, "deployPrivateContract"),
    INVOKECONTRACT(APIType.CONTRACT, "invokeContract"),
    INVOKEPRIVATECONTRACT(APIType.CONTRACT, "invokePrivateContract");
    private APIType methodType;
    private String typeString;

    MethodType(APIType methodType, String typeString) {
        this.methodType = methodType;
        this.typeString = typeString;
    }

    public APIType getMethodType() {
        return methodType;
    }

    /**
     * e.g. INVOKECONTRACT gives invokeContract.
     */
    public String getTypeString() {
        return typeString;
    }
}
