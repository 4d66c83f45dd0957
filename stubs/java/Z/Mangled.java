// Bridge for the compiled (lowered) Compose code of the date-range picker: calls a served
// composable whose JVM name carries a hash suffix (Text--4IGK_g …), which Java source cannot name.
package Z;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class Mangled {
    static void call(Class<?> owner, String name, Class<?>[] types, Object... args) {
        try {
            Method method = owner.getMethod(name, types);
            method.invoke(null, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
