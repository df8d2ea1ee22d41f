/*
 * Checks two pieces of SDK logic that need no node: decoding a method's return data and event logs
 * against an ABI, and loading settings from a properties file over the classpath defaults. The
 * settings test then passes the loaded values to HttpRequestManager. It checks that the node at
 * index i gets the i-th JSON-RPC port and the i-th WebSocket port.
 */
package cn.dralatia.sdk.rpc;

import static org.junit.Assert.assertEquals;

import cn.dralatia.sdk.HttpRequestManager.HttpRequestManager;
import cn.dralatia.sdk.crypto.HashUtil;
import cn.dralatia.sdk.rpc.function.FuncParamReal;
import cn.dralatia.sdk.rpc.function.FunctionDecode;
import cn.dralatia.sdk.rpc.function.FunctionEncode;
import cn.dralatia.sdk.rpc.utils.ByteUtil;

import java.io.File;
import java.nio.file.Files;

import net.sf.json.JSONObject;

import org.junit.Test;

public class DecodeAndPropertiesTest {

    @Test
    public void resultDecodeReadsTheMethodOutputs() throws Exception {
        String abi = "[{\"type\":\"function\",\"name\":\"get\",\"outputs\":[{\"type\":\"uint256\"},{\"type\":\"bool\"},{\"type\":\"string\"}]}]";
        // The return data is built with the constructor encoder, because it lays out the three
        // values the same way a method's outputs are laid out; the "0x" prefix matches the form a
        // node reply carries.
        String ret = "0x" + FunctionEncode.encodeFunctionConstructor(new FuncParamReal("uint256", 5),
                new FuncParamReal("bool", true), new FuncParamReal("string", "hi"));
        assertEquals("[5,true,\"hi\"]", FunctionDecode.resultDecode("get", abi, ret));
    }

    @Test
    public void logDecodeMatchesLogsByEventSignature() throws Exception {
        String abi = "[{\"type\":\"event\",\"name\":\"Moved\",\"inputs\":[{\"name\":\"to\",\"type\":\"address\",\"indexed\":true},{\"name\":\"n\",\"type\":\"uint256\"}]}]";
        // topic0 is the keccak hash of the canonical event signature, which is how logDecode
        // matches a log to an ABI event; the indexed address goes in topics[1] as 32 padded bytes,
        // and the unindexed uint256 goes in data.
        String topic0 = "0x" + ByteUtil.toHexString(HashUtil.sha3("Moved(address,uint256)".getBytes()));
        String to = "000000000000000000000000" + "ab".repeat(20);
        // The second log's topic0 matches no event in the ABI, so the decoded array holds only the
        // first log.
        String log = "[{\"topics\":[\"" + topic0 + "\",\"0x" + to + "\"],\"data\":\"0x" + String.format("%064x", 7) + "\"},"
                + "{\"topics\":[\"0x" + String.format("%064x", 1) + "\"],\"data\":\"0x\"}]";
        // The decoded address is the last 40 hex characters of the padded topic, which drops the
        // 24 leading zero characters.
        assertEquals("[{\"name\":\"Moved\",\"values\":[\"0x" + to.substring(24) + "\",7]}]", FunctionDecode.logDecode(abi, log));
    }

    @Test
    public void fileSettingsOverTheClasspathDefaultsWithPortsPairedByIndex() throws Exception {
        ApiProperities defaults = new ApiProperities("hpc.properties");
        assertEquals("[8081]", defaults.getJsonRpcPort());
        File file = File.createTempFile("hpc", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), ("nodes = {\"nodes\":[\"a\",\"b\"]}\njsonRpcPort = [8081,8082]\n"
                + "webSocketPort = [11001,11002]\nresendTimes = 1\n").getBytes());
        ApiProperities p = new ApiProperities(file.getPath());
        assertEquals(1, p.getResendTimes());
        // The temporary file sets no namespace, so "global" must come from the classpath defaults.
        assertEquals("global", p.getNamespace());
        HttpRequestManager hrm = new HttpRequestManager(JSONObject.fromObject(p.getNode()).getString("nodes"),
                p.getJsonRpcPort(), p.getWebSocketPort(), p.getNamespace(), 0, false, "", "", "", 1, 1, 1);
        // Node index 1 is "b", paired with the second entry of each port list: 8082 for JSON-RPC
        // and 11002 for WebSocket.
        assertEquals("b:8082", hrm.getNodes().get(1).getUrl());
        assertEquals("11002", hrm.getNodes().get(1).getWsPort());
    }
}
