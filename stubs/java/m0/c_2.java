// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// m0.c_2 stands for the runtime's ComposableLambdaKt: c() composableLambdaInstance, e()
// rememberComposableLambda. A block of three parameters comes back in a wrapper that reports arity
// 3, so the caller's cast to a three-parameter function type holds.
package m0;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.FunctionBase;

public final class c_2 {
    public static Object c(int key, boolean tracked, Object block) {
        ComposableLambda lambda = ComposableLambdaKt.composableLambdaInstance(key, tracked, block);
        if (block instanceof Function3 && !(block instanceof Function2)) return new Arity3(lambda);
        return lambda;
    }

    public static Object e(int key, boolean tracked, Object block, Composer composer, int changed) {
        return ComposableLambdaKt.rememberComposableLambda(key, tracked, block, composer, changed);
    }

    private static final class Arity3 implements FunctionBase<Object>, Function3<Object, Object, Object, Object> {
        private final ComposableLambda lambda;

        Arity3(ComposableLambda lambda) {
            this.lambda = lambda;
        }

        @Override
        public int getArity() {
            return 3;
        }

        @Override
        public Object invoke(Object p1, Object composer, Object changed) {
            return lambda.invoke(p1, (Composer) composer, (Integer) changed);
        }
    }
}
