// Stands in for the node's Java contract VM: its contract class loader. Defined by
// Rewriter.FrameworkLoader (its parent), so it is the ISCClassLoader the framework casts to.
package cn.dralatia.stub.hvm;

import cn.dralatia.common.jar.JarException;
import cn.dralatia.contract.BaseContract;
import cn.dralatia.reflector.ISCClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads contract classes child-first from the deployed classes folders and jars, rewritten like
 * the framework; cn.dralatia.* always comes from the framework.
 */
public class HvmClassLoader extends URLClassLoader implements ISCClassLoader {
    private final Vm vm;

    public HvmClassLoader(ClassLoader parent, Vm vm) {
        super(new URL[0], parent);
        this.vm = vm;
    }

    public void addPath(URL url) {
        addURL(url);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        URL url = name.startsWith("cn.dralatia.") ? null : findResource(name.replace('.', '/') + ".class");
        if (url == null) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try (InputStream in = url.openStream()) {
                    byte[] b = Rewriter.rewrite(in.readAllBytes());
                    c = defineClass(name, b, 0, b.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            return c;
        }
    }

    @Override
    public <T extends BaseContract> T getContractInstance(String contractInfo, BaseContract contract) throws JarException {
        return instance(contractInfo, contract, false);
    }

    @Override
    public <T extends BaseContract> T getLibraryInstance(String libraryInfo, BaseContract host) throws JarException {
        return instance(libraryInfo, host, true);
    }

    @SuppressWarnings("unchecked")
    private <T extends BaseContract> T instance(String address, BaseContract caller, boolean library) throws JarException {
        Object c;
        try {
            c = vm.instance(address, caller, library);
        } catch (Exception e) {
            throw new JarException(e.toString());
        }
        if (c == null) {
            throw new JarException("no contract deployed at " + address);
        }
        return (T) c;
    }
}
