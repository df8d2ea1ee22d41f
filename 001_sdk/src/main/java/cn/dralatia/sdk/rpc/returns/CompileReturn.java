package cn.dralatia.sdk.rpc.returns;

/**
 * Reply of contract_compileContract; getResult gives the compiled contracts as JSON.
 */
public class CompileReturn extends StdReturn {
    public CompileReturn(String jsonString) {
        super(jsonString);
    }
}
