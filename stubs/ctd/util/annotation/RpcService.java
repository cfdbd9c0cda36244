/* Stand-in for the absent framework ctd.*: marks the methods that the RPC server lets remote callers invoke, written from this project's callers. */
package ctd.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method carrying this annotation (on the bean's class or on the interface it implements) can
 * be called through ctd.net.rpc; every other method is refused.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RpcService {
}
