/*
 * Boolean callback that ignores its value and returns Unit; a null argument throws.
 */
package app.browser;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class NoOpBooleanCallback implements Function1 {
    @Override
    public final Object invoke(Object obj) {
        ((Boolean) obj).getClass();
        return Unit.INSTANCE;
    }
}
