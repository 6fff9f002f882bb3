/*
 * A callback adapter that converts its input by kind and passes the result to the wrapped
 * callback. Kind 0 checks that an Integer is not null, kind 1 widens a zoom ratio to a Double, and
 * any other kind wraps an outcome's value in a ValueWrapper. It always returns Done, whatever the
 * delegate returns.
 */
package app.core;

import camerax.ZoomValue;

import codec.ValueWrapper;

/** Converts a value by {@code kind} and forwards it to a wrapped callback. */
public final class ConvertingCallback implements functions.Callback {
    public final int kind;
    public final functions.Callback delegate;

    public ConvertingCallback(functions.Callback delegate, int typeId) {
        kind = typeId;
        this.delegate = delegate;
    }

    @Override
    public final Object call(Object input) {
        switch (kind) {
            case 0:
                {
                    Integer argument2 = (Integer) input;
                    // A null Integer fails here, before the delegate is called.
                    checks.Checks.checkNotNull(argument2);
                    delegate.call(argument2);
                    break;
                }
            case 1:
                {
                    // The ratio is widened to double and boxed as a Double before it is forwarded.
                    Double argument3 =
                            (double) ((ZoomValue) input).getRatio();
                    delegate.call(argument3);
                    break;
                }
            default:
                {
                    lang.Outcome argument = (lang.Outcome) input;
                    ValueWrapper argument3 =
                            new ValueWrapper(argument.value);
                    delegate.call(argument3);
                    break;
                }
        }
        return lang.Done.INSTANCE;
    }
}
