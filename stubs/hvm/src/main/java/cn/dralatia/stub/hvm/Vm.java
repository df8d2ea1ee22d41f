// Stands in for the node's Java contract VM: deploys contracts, runs invoke beans and contract
// methods each in one transaction, and keeps the ledger (HyperTable cells) in memory.
package cn.dralatia.stub.hvm;

import com.google.gson.Gson;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One chain of deployed contracts. Framework setters are called from here, as the VM calls them.
 * A transaction makes a fresh contract instance (setters, @StoreFields bound, onInit at deploy,
 * onCreated otherwise), runs, calls onPreCommit, commits (or rolls the ledger back on an
 * exception), then locks the tables and calls onCommitted.
 */
public class Vm {
    static final String SENDER = "0x000000000000000000000000000000000000a11c";
    /** The Vm whose transaction is running; Natives work on it. */
    static Vm current;

    private static final Gson GSON = new Gson();

    private final ClassLoader loader;
    private Map<String, TreeMap<String, String>> ledger = new HashMap<>();
    private final Map<String, String> contracts = new HashMap<>();
    private final Map<String, String> extras = new HashMap<>();
    private final List<Object> instances = new ArrayList<>();
    private final List<Object> tables = new ArrayList<>();
    private List<String> events = new ArrayList<>();
    private long nonce;
    private String txHash;

    public Vm() throws ReflectiveOperationException {
        ClassLoader framework = new Rewriter.FrameworkLoader(Vm.class.getClassLoader());
        loader = (ClassLoader) framework.loadClass(Rewriter.FrameworkLoader.CONTRACT_LOADER)
                .getConstructor(ClassLoader.class, Vm.class).newInstance(framework, this);
    }

    /** Deploys the class from a classes folder or jar; returns the contract address. */
    public String deploy(String path, String className) throws Exception {
        call(loader, "addPath", new File(path).toURI().toURL());
        String address = String.format("0x%040x", contracts.size() + 1);
        contracts.put(address, className);
        try {
            run(address, null, true, c -> null);
        } catch (Exception e) {
            contracts.remove(address);
            throw e;
        }
        return address;
    }

    /** Runs the invoke bean (a BaseInvoke) made with the arguments; extra is the tx's extra JSON or null. */
    public Object invoke(String address, String extra, String bean, Object... args) throws Exception {
        for (Constructor<?> k : loader.loadClass(bean).getConstructors()) {
            if (k.getParameterCount() == args.length) {
                Object b = k.newInstance(convert(args, k.getParameterTypes(), null));
                return run(address, extra, false, c -> call(b, "invoke", c));
            }
        }
        throw new NoSuchMethodException(bean + " with " + args.length + " arguments");
    }

    /**
     * Runs the contract method. String arguments are converted to the parameter types (JSON); a
     * BaseContract.CrossCall parameter is made for the address given ("lib:" + address for a library).
     */
    public Object call(String address, String extra, String method, Object... args) throws Exception {
        return run(address, extra, false, c -> call(c, method, args));
    }

    /** Events (ContractEvent JSON) of the last transaction. */
    public List<String> events() {
        return events;
    }

    private interface Body {
        Object apply(Object contract) throws Exception;
    }

    private Object run(String address, String extra, boolean init, Body body) throws Exception {
        current = this;
        txHash = String.format("0x%064x", ++nonce);
        extras.put(txHash, extra);
        events = new ArrayList<>();
        instances.clear();
        tables.clear();
        Map<String, TreeMap<String, String>> snapshot = new HashMap<>();
        ledger.forEach((k, v) -> snapshot.put(k, new TreeMap<>(v)));
        Object result;
        try {
            Object contract = instance(address, null, false);
            call(contract, init ? "onInit" : "onCreated");
            result = body.apply(contract);
            for (int i = 0; i < instances.size(); i++) {
                call(instances.get(i), "onPreCommit");
            }
        } catch (Exception e) {
            ledger = snapshot;
            throw e;
        }
        for (Object t : tables) {
            call(t, "setOnCommited", true);
        }
        for (int i = 0; i < instances.size(); i++) {
            call(instances.get(i), "onCommitted");
        }
        return result;
    }

    /**
     * A new instance of the contract at the address, in the running transaction, its setters called
     * and @StoreFields bound (HyperTable, HyperMap); a library runs on its host's address. Null if
     * nothing is deployed there.
     */
    public Object instance(String address, Object caller, boolean library) throws Exception {
        String className = contracts.get(address);
        if (className == null) {
            return null;
        }
        Object c = loader.loadClass(className).getConstructor().newInstance();
        String self = library ? (String) call(caller, "getContractAddress") : address;
        call(c, "setContext", nonce);
        call(c, "setSender", caller == null ? SENDER : call(caller, "getContractAddress"));
        call(c, "setOrigin", SENDER);
        call(c, "setTxHash", txHash);
        call(c, "setBlockNumber", nonce);
        call(c, "setBlockTimestamp", System.currentTimeMillis());
        call(c, "setContractAddress", self);
        @SuppressWarnings("unchecked")
        Class<? extends Annotation> store = (Class<? extends Annotation>) loader.loadClass("cn.dralatia.annotations.StoreField");
        for (Class<?> k = c.getClass(); k != null; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (f.isAnnotationPresent(store)) {
                    Object t = field(c, f, null);
                    if (t.getClass().getName().equals("cn.dralatia.core.HyperMap")) {
                        Type valueType = ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[1];
                        field(t, t.getClass().getDeclaredField("valueType"), valueType);
                        t = field(t, t.getClass().getDeclaredField("table"), null);
                    }
                    call(t, "setContractAddress", (Object) self.getBytes());
                    call(t, "setName", f.getName());
                    tables.add(t);
                }
            }
        }
        instances.add(c);
        return c;
    }

    TreeMap<String, String> table(String key) {
        return ledger.computeIfAbsent(key, k -> new TreeMap<>());
    }

    String extra(String hash) {
        return extras.get("current".equals(hash) ? txHash : hash);
    }

    void event(String json) {
        events.add(json);
        System.out.println("event " + json);
    }

    /** Reads the field, or sets it when value is not null. */
    private static Object field(Object o, Field f, Object value) throws IllegalAccessException {
        f.setAccessible(true);
        if (value != null) {
            f.set(o, value);
        }
        return f.get(o);
    }

    /** Calls the method of that name and arity declared by the object's class or a superclass. */
    private Object call(Object o, String name, Object... args) throws Exception {
        for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length && !m.isBridge()) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(o, convert(args, m.getParameterTypes(), o));
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    }
                }
            }
        }
        throw new NoSuchMethodException(o.getClass().getName() + "." + name);
    }

    private Object[] convert(Object[] args, Class<?>[] types, Object contract) throws Exception {
        Object[] out = Arrays.copyOf(args, args.length, Object[].class);
        for (int i = 0; i < out.length; i++) {
            if (!(out[i] instanceof String) || types[i].isInstance(out[i])) {
                continue;
            }
            String s = (String) out[i];
            if (types[i].getName().equals("cn.dralatia.contract.BaseContract$CrossCall")) {
                Object cross = types[i].getDeclaredConstructors()[0].newInstance(contract);
                call(cross, "setLibrary", s.startsWith("lib:"));
                call(cross, "setCrossAddress", s.replaceFirst("^lib:", ""));
                out[i] = cross;
            } else {
                out[i] = GSON.fromJson(s, types[i]);
            }
        }
        return out;
    }
}
