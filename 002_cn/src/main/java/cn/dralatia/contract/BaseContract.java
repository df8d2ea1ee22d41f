/*
 * Serves as the base class for framework-run contracts. It holds the per-transaction values
 * (sender, origin, transaction hash, block number and timestamp, contract address) and a native
 * context handle. The framework fills these in through setters that first ask HPCSecurity to
 * approve the calling class; subclasses only read them. The context must be set to a nonzero value
 * before getValueFromExtraInTx or event is used, because both pass it to their native calls
 * through getContext. The inner CrossCall resolves another contract or library through this
 * contract's class loader and runs that instance's onCreated hook before returning it.
 */
package cn.dralatia.contract;

import cn.dralatia.core.HPCSecurity;
import cn.dralatia.reflector.ISCClassLoader;

import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * 智能合约
 */
public abstract class BaseContract implements BaseContractInterface {

    /**
     * These string fields keep their initial values until the matching framework setter runs; the
     * final getters return whatever is stored, without any check.
     */
    private String sender = "0x000000000000000000000000000000000000000000000000000000000000000000";
    private String origin = "0x000000000000000000000000000000000000000000000000000000000000000000";
    private String txHash = "0x000000000000000000000000000000000000000000000000000000000000000000";
    private long blockTimestamp = 0;
    private long blockNumber = 0;
    private String contractAddress = "0x000000000000000000000000000000000000000000000000000000000000000000";

    /**
     * Zero means the framework has not called setContext yet, and getContext rejects it.
     */
    private long context = 0L;
    /**
     * Created lazily on first use and then shared by getValueFromExtraInTx and event.
     */
    private Gson gson;

    /**
     * 仅供框架调用，用户不要调用,设置context
     */
    public void setContext(long context) {
        // Takes the caller's class name with its last character removed and passes it to
        // HPCSecurity together with this setter's tag, so the framework can refuse callers that
        // are not allowed; every framework setter in this class uses the same pattern.
        String callClass = new String(Method.getCaller().class_.name);
        HPCSecurity.checkAccessAllowed(callClass.substring(0, callClass.length() - 1), "BaseContract_setContext");
        this.context = context;
    }

    /**
     * 仅供框架调用，用户不要调用，获取context
     * @return 交易上下文
     */
    public long getContext() {
        String callClass = new String(Method.getCaller().class_.name);
        HPCSecurity.checkAccessAllowed(callClass.substring(0, callClass.length() - 1), "BaseContract_getContext");
        // Any ledger operation run before the framework sets the context fails here rather than
        // passing a zero handle to native code.
        if (context == 0L) {
            throw new RuntimeException("can not operation ledger before contract init!");
        }
        return context;
    }

    /**
     * 智能合约的调用者（账户地址），from
     * @return 调用者地址
     */
    public final String getSender() {
        return sender;
    }

    /**
     * 智能合约的交易发起者（账户地址），origin
     * @return 发起者地址
     */
    public final String getOrigin() {
        return origin;
    }

    /**
     * 智能合约执行的交易hash，txHash
     * @return 交易哈希
     */
    public final String getTxHash() {
        return txHash;
    }

    /**
     * 智能合约执行的区块时间戳
     * @return 区块时间戳
     */
    public final long getBlockTimestamp() {
        return blockTimestamp;
    }

    /**
     * 智能合约执行的区块高度
     * @return 区块号
     */
    public final long getBlockNumber() {
        return blockNumber;
    }

    /**
     * 合约地址
     * @return 合约地址
     */
    public String getContractAddress() {
        return contractAddress;
    }

    /**
     * 仅供框架设置，用户勿调，设置sender
     * @param sender 调用者
     */
    public void setSender(String sender) {
        String callClass = new String(Method.getCaller().class_.name);
        HPCSecurity.checkAccessAllowed(callClass.substring(0, callClass.length() - 1), "BaseContract_setSender");
        this.sender = sender;
    }

    /**
     * 仅供框架设置，用户勿调，设置txHash
     * @param txHash 交易哈希
     */
    public void setTxHash(String txHash) {
        String callClass = new String(Method.getCaller().class_.name);
        HPCSecurity.checkAccessAllowed(callClass.substring(0, callClass.length() - 1), "BaseContract_setTxHash");
        this.txHash = txHash;
    }

    /**
     * 仅供框架设置，用户勿调，设置origin
     * @param origin 发起者
     */
    public void setOrigin(String origin) {
        String callClass = new String(Method.getCaller().class_.name);
        HPCSecurity.checkAccessAllowed(callClass.substring(0, callClass.length() - 1), "BaseContract_setOrigin");
        this.origin = origin;
    }

    /**
     * 仅供框架设置，用户勿调，设置blockNumber
     * @param blockNumber 区块号
     */
    public void setBlockNumber(long blockNumber) {
        String callClass = new String(Method.getCaller().class_.name);
        HPCSecurity.checkAccessAllowed(callClass.substring(0, callClass.length() - 1), "BaseContract_setBlockNumber");
        this.blockNumber = blockNumber;
    }

    /**
     * 仅供框架设置，用户勿调，设置blockTimestamp
     * @param blockTimestamp 区块时间戳
     */
    public void setBlockTimestamp(long blockTimestamp) {
        String callClass = new String(Method.getCaller().class_.name);
        HPCSecurity.checkAccessAllowed(callClass.substring(0, callClass.length() - 1), "BaseContract_setBlockTimestamp");
        this.blockTimestamp = blockTimestamp;
    }

    /**
     * 仅供框架设置，用户勿调，设置contractAddress
     * @param contractAddress 合约地址
     */
    public void setContractAddress(String contractAddress) {
        String callClass = new String(Method.getCaller().class_.name);
        HPCSecurity.checkAccessAllowed(callClass.substring(0, callClass.length() - 1),
                "BaseContract_setContractAddress");
        this.contractAddress = contractAddress;
    }


    /**
    jni getValueFromExtra
    @param: context 交易上下文
    @param: txHash 交易hash
    @param: path 读取结果 key
    @return: 返回 path 下的extra结果
     */
    private native byte[] getValueFromExtra0(long context, byte[] txHash, byte[] path);

    /**
     * 用户调用，jni获取txHash下的extra数据
     * @param classType 结果类型
     * @param txHash 交易hash
     * @param path 获取结果 key
     * @param <T> 结果类型
     * @return 解析后的结果，path为null时返回null
     */
    public <T> T getValueFromExtraInTx(Class<T> classType, String txHash, String path) {
        // A null path returns before the context is checked or any native call is made.
        if (path == null) {
            return null;
        }
        if (gson == null) {
            gson = new Gson();
        }


        // txHash must not be null. The strings are turned into bytes with the platform default
        // charset, and getContext throws if the context is still zero.
        byte[] resBytes = getValueFromExtra0(getContext(), txHash.getBytes(), path.getBytes());
        // A missing or empty result is treated as an error, never as an empty value.
        if (resBytes == null || resBytes.length == 0) {
            throw new RuntimeException("can't get result in " + path + " from extra");
        }
        else {
            // For String results the raw bytes are decoded as-is. Any other type is parsed from
            // the bytes as JSON by Gson, so the stored extra data must be valid JSON for that
            // class.
            if (classType.getName().equals(String.class.getName())) {
                return (T) new String(resBytes);
            }
            else {
                String jsonInfo = new String(resBytes);
                return gson.fromJson(jsonInfo, classType);
            }
        }
    }

    public String getValueFromExtra(String path) {
        // The literal "current" is passed as the transaction hash, unlike the overload below,
        // which takes an explicit hash.
        return getValueFromExtraInTx(String.class, "current", path);
    }

    public String getValueFromExtra(String txHash, String path) {
        return getValueFromExtraInTx(String.class, txHash, path);
    }

    /**
     * 抛出合约事件
     * @param data 事件数据
     * @param name 事件名称
     * @param topics 事件主题
     */
    public final void event(Object data, String name, String... topics) {
        if (this.gson == null) {
            this.gson = new Gson();
        }

        // All arguments are validated before getContext is called. A null name or topic therefore
        // fails with a clear message, even if the context has not been set yet.
        if (name == null || topics == null) {
            throw new RuntimeException("name or topics can not be null");
        }

        for (String topic : topics) {
            if (topic == null) {
                throw new RuntimeException("topic can not be null");
            }
        }

        // Builds an array with the name first, followed by the topics. For example, name "Pay"
        // with topics {"a","b"} gives {"Pay","a","b"}, and with no topics it gives {"Pay"}.
        String[] topicAll = new String[topics.length + 1];
        topicAll[0] = name;
        System.arraycopy(topics, 0, topicAll, 1, topicAll.length - 1);
        ContractEvent event = new ContractEvent(this.contractAddress, data, topicAll);
        // The event is serialized with Gson and posted as raw bytes. The context must already be
        // set, because getContext throws on zero.
        String jsonEvent = gson.toJson(event);
        postEvent(this.getContext(), jsonEvent.getBytes());
    }

    /**
     * 事件回调
     * @param context 交易上下文
     * @param data 事件的json数据
     */
    private native void postEvent(long context, byte[] data);

    /**
     * 跨合约调用
     */
    public class CrossCall {
        /**
         * Stored as given; getContract and getLibrary pass it straight to the class loader.
         */
        private String crossAddress;
        private boolean isLibrary;

        /**
         * 跨合约调用目标合约
         * @param crossAddress 目标合约地址
         */
        public void setCrossAddress(String crossAddress) {
            String callClass = new String(Method.getCaller().class_.name);
            HPCSecurity.checkAccessAllowed(callClass.substring(0, callClass.length() - 1), "Cross_setter");
            this.crossAddress = crossAddress;
        }

        /**
         * 标明目标合约是否为库合约
         * @param isLibrary true，库合约；false，普通合约
         */
        public void setLibrary(boolean isLibrary) {
            String callClass = new String(Method.getCaller().class_.name);
            HPCSecurity.checkAccessAllowed(callClass.substring(0, callClass.length() - 1), "Cross_setter");
            this.isLibrary = isLibrary;
        }

        /**
         * 获取合约对象，该函数是业务合约调用其它合约的接口
         * @param <T>  继承自 BaseContractInterface 接口的合约接口类
         * @return   合约接口类的对象
         */
        public final <T extends BaseContractInterface> T getCrossContract() {
            // Chooses the library or ordinary lookup from the flag. The default is false, so
            // setLibrary must be called first to reach a library.
            if (isLibrary) {
                return getLibrary();
            }
            return getContract();
        }

        private <T extends BaseContractInterface> T getContract() {
            BaseContract cli;
            try {
                // The cast is inside the try block, so a contract loaded by another loader ends up
                // in the same wrapped "init contract failed" exception.
                ISCClassLoader sccLoader = (ISCClassLoader) BaseContract.this.getClass().getClassLoader();
                cli = sccLoader.getContractInstance(crossAddress, BaseContract.this);
            }
            catch (Exception e) {
                // Runtime exceptions are rewrapped with their message only; checked exceptions are
                // rewrapped with their stack trace as text.
                if (e instanceof RuntimeException) {
                    throw new RuntimeException("init contract failed: " + e.getMessage());
                }
                else {
                    throw new RuntimeException("init contract failed: " + Arrays.toString(e.getStackTrace()));
                }
            }

            // The loaded instance gets its onCreated hook before it is returned, and the cast to T
            // is unchecked.
            cli.onCreated();
            return (T) cli;
        }

        private <T extends BaseContractInterface> T getLibrary() {
            BaseContract cli;
            try {
                ISCClassLoader sccLoader = (ISCClassLoader) BaseContract.this.getClass().getClassLoader();
                cli = sccLoader.getLibraryInstance(crossAddress, BaseContract.this);
            }
            catch (Exception e) {
                if (e instanceof RuntimeException) {
                    throw new RuntimeException("init library failed: " + e.getMessage());
                }
                else {
                    throw new RuntimeException("init library failed: " + Arrays.toString(e.getStackTrace()));
                }
            }

            cli.onCreated();
            return (T) cli;
        }
    }

    /**
     * 合约初始化接口
     */
    @Override
    public void onInit() {}

    /**
     * 合约加载时接口
     */
    @Override
    public void onCreated() {}

    /**
     * 合约写交易时接口
     */
    @Override
    public void onPreCommit() {}

    /**
     * 合约写交易提交时接口
     */
    @Override
    public void onCommitted() {}
}
