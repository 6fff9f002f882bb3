/*
 * Forwards an error to the platform's uncaught-exception pre-handler, but only on API 26 and 27;
 * on other versions j does nothing. The pre-handler getter is found on Thread by reflection once,
 * then cached in a volatile field. The getter is invoked on every call.
 */
package app.crash;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class UncaughtHandler extends h6.a_2 implements h6.f_2 {
    // holds this instance until the pre-handler lookup has run, then the Method found (or null)
    private volatile Object _preHandler;

    public UncaughtHandler() {
        super(a7.u_2.a);
        // Storing this marks the lookup as not yet done, which keeps it apart from null, meaning
        // the lookup ran and found nothing.
        this._preHandler = this;
    }

    public final void j(Throwable error) throws IllegalAccessException, InvocationTargetException {
        int sdk = Build.VERSION.SDK_INT;
        if (26 <= sdk && sdk < 28) {
            Object cached = this._preHandler;
            Method method = null;
            if (cached != this) {
                method = (Method) cached;
            } else {
                try {
                    Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", new Class[0]);
                    // Only a public static method is kept, because it is invoked below with a null
                    // receiver.
                    if (!Modifier.isPublic(declaredMethod.getModifiers()) || !Modifier.isStatic(declaredMethod.getModifiers())) {
                        declaredMethod = null;
                    }
                    method = declaredMethod;
                } catch (Throwable ignored) {
                }
                // The outcome is cached even when it is null, so a failed lookup is not repeated.
                // Threads racing here may each look up, but all store the same result.
                this._preHandler = method;
            }
            // Exceptions from invoke propagate out of j, as its throws clause declares.
            Object preHandler = method != null ? method.invoke((Object) null, new Object[0]) : null;
            // A null return, or one that is not an UncaughtExceptionHandler, is treated as no
            // pre-handler and skipped.
            if (!(preHandler instanceof Thread.UncaughtExceptionHandler)) {
                preHandler = null;
            }
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = (Thread.UncaughtExceptionHandler) preHandler;
            if (uncaughtExceptionHandler != null) {
                // The pre-handler receives the current thread, not necessarily the thread where
                // the error arose.
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), error);
            }
        }
    }
}
