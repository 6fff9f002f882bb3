/*
 * Stand-in for Flutter's MethodChannel: it registers its handler with the stand-in messenger and
 * delivers what the app invokes to the handler that plays the Dart side.
 */
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.methodHandlers.remove(name);
        } else {
            messenger.methodHandlers.put(name, handler);
        }
    }

    /**
     * This calls the Dart handler and the callback at once, with the same argument objects, unlike
     * Flutter, which encodes arguments through a codec and replies later.
     */
    public void invokeMethod(String method, Object arguments, Result callback) {
        MethodCallHandler dart = messenger.dartHandlers.get(name);
        if (dart != null) {
            dart.onMethodCall(new MethodCall(method, arguments), callback != null ? callback : new Result() {
                public void success(Object result) {
                }

                public void error(String errorCode, String errorMessage, Object errorDetails) {
                }

                public void notImplemented() {
                }
            });
        } else if (callback != null) {
            callback.notImplemented();
        }
    }
}
