/*
 * Declares two lookups that build a contract or library instance from a descriptive string and an
 * existing BaseContract; the caller's type parameter fixes the returned subtype.
 */
package cn.dralatia.reflector;

import cn.dralatia.common.jar.JarException;
import cn.dralatia.contract.BaseContract;

public interface ISCClassLoader {
    <T extends BaseContract> T getContractInstance(String contractInfo, BaseContract contract) throws JarException, InstantiationException, IllegalAccessException;
    <T extends BaseContract> T getLibraryInstance(String libraryInfo, BaseContract host) throws JarException, IllegalAccessException, InstantiationException;
}
