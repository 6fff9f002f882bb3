/*
 * Forwards every value delivered to callback a unchanged to the wrapped function's f.
 */
package app.support;

import androidx.lifecycle.e0_2;

public final class ObserverAdapter
implements e0_2 {
    public final f5.g_2 function;

    public ObserverAdapter(f5.g_2 function) {
        this.function = function;
    }

    @Override
    public final void a(Object object) {
        this.function.f(object);
    }
}
