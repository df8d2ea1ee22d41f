package cn.dralatia.sdk.example;

import cn.dralatia.sdk.crypto.ECPriv;
import cn.dralatia.sdk.crypto.HashUtil;
import cn.dralatia.sdk.rpc.DralatiaAPI;
import cn.dralatia.sdk.rpc.Transaction.Transaction;
import cn.dralatia.sdk.rpc.function.FuncParamReal;
import cn.dralatia.sdk.rpc.function.FunctionEncode;
import cn.dralatia.sdk.rpc.returns.NodeInfoReturn;
import cn.dralatia.sdk.rpc.returns.ReceiptReturn;
import cn.dralatia.sdk.rpc.utils.ByteUtil;

import java.nio.charset.StandardCharsets;

import net.sf.json.JSONObject;

/**
 * The SDK's short example: an account, a value transaction, a contract deployed and invoked, the
 * latest block and the nodes. It talks to the node of the shipped hpc.properties (localhost:8081),
 * e.g. the stand-in node started with {@code mvn -q -pl stubs/node compile exec:java}; run it with
 * {@code mvn -q -pl 001_sdk -am install -DskipTests -Dexample}.
 */
public class SdkExample {

    public static void main(String[] args) throws Exception {
        DralatiaAPI api = new DralatiaAPI();
        ECPriv account = DralatiaAPI.newAccount();
        String from = "0x" + ByteUtil.toHexString(account.getAddressByte());
        String to = "0x" + ByteUtil.toHexString(DralatiaAPI.newAccount().getAddressByte());
        show("account", from);

        Transaction transfer = new Transaction(from, to, 100, false);
        transfer.sign(account);
        ReceiptReturn receipt = api.sendTx(transfer);
        show("value tx receipt", receipt.getResult());
        show("tx stored under that hash", JSONObject.fromObject(api.getTxByHash(receipt.getTxHash()).getResult())
                .getString("hash"));

        Transaction deploy = new Transaction(from, "0x6080604052", false);
        deploy.sign(account);
        String contract = api.deployContract(deploy).getContractAddress();
        show("contract address", contract);

        String abi = "[{\"type\":\"function\",\"name\":\"put\",\"inputs\":[{\"name\":\"n\",\"type\":\"uint256\"},"
                + "{\"name\":\"s\",\"type\":\"string\"}],\"outputs\":[{\"type\":\"uint256\"},{\"type\":\"string\"}]}]";
        String selector = ByteUtil.toHexString(HashUtil.sha3("put(uint256,string)".getBytes(StandardCharsets.UTF_8)))
                .substring(0, 8);
        String encodedArgs = FunctionEncode.encodeFunctionConstructor(new FuncParamReal("uint256", 42),
                new FuncParamReal("string", "hello"));
        Transaction invoke = new Transaction(from, contract, "0x" + selector + encodedArgs, false);
        invoke.sign(account);
        ReceiptReturn result = api.invokeContract(invoke, "put", abi);
        show("invoke put(42, \"hello\") decoded", result.getDecodedRet().toString());

        show("latest block", api.getLatestBlock().getResult());
        for (NodeInfoReturn node : api.getNodes()) {
            show("node", node.getResult());
        }
    }

    private static void show(String what, String value) {
        System.out.println("==> " + what + ": " + value);
    }
}
