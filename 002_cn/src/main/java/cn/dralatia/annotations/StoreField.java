package cn.dralatia.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记合约中持久化到账本的字段（HyperTable、HyperMap），由 VM 以字段名命名并绑定合约地址
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StoreField {
}
