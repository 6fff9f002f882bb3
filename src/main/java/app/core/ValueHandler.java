/*
 * A single-argument callback whose kind chooses the action. Kind 0 writes a new target rotation
 * into an image-analysis use case's config, and kind 1 formats collection elements. Kind 2 resumes
 * a signal handle, and kind 3 forwards values to a mediator. Kinds 4 and 5 deliver event maps to
 * sinks on the main thread through DispatchRunnable, and any other kind returns the runtime's
 * shutdown future.
 */
package app.core;

import android.os.Looper;
import android.util.Size;

import camerax.AnalysisUseCase;

import java.util.Map;

import cameraimpl.MutableOptions;
import cameraimpl.OutputConfig;

/** Single-argument callback whose behaviour is selected by {@code kind}. */
public final class ValueHandler implements functions.Callback {
    /**
     * Selects the branch in call, with 0 to 5 handled explicitly and any other value taking the
     * default branch.
     */
    public final int kind;
    public final Object target;

    /**
     * This constructor always produces kind 2, and the factory argument is not stored.
     */
    public ValueHandler(signals.SignalHandle arg, signals.SignalFactory observerFactory) {
        kind = 2;
        this.target = arg;
    }

    public ValueHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final Object call(Object p1) {
        switch (kind) {
            case 0:
                {
                    // Applies a new target rotation to the image analysis configuration.
                    ImageLoader testTarget = (ImageLoader) this.target;
                    int rotation = (Integer) p1;
                    AnalysisUseCase imageAnalysis = testTarget.analysis;
                    if (imageAnalysis != null) {
                        // Here -1 stands for a rotation that has not been set, and the config is
                        // rebuilt only when the stored value differs from the requested rotation.
                        int intValue = ((OutputConfig) imageAnalysis.currentConfig)
                                .getTargetRotation(-1);
                        if (intValue == -1 || intValue != rotation) {
                            builders.ConfigBuilder builder = imageAnalysis
                                    .getConfigBuilder(imageAnalysis.useCaseConfig);
                            OutputConfig builtConfig =
                                    (OutputConfig) builder.build();
                            int intValue2 = builtConfig.getTargetRotation(
                                    -1);
                            // Builder kinds 1 and 2 write only TARGET_ROTATION, while every other
                            // builder kind also writes APP_TARGET_ROTATION.
                            if (intValue2 == -1 || intValue2 != rotation) {
                                switch (builder.kind) {
                                    case 1:
                                        {
                                            MutableOptions mOptionsBundle =
                                                    builder.options;
                                            mOptionsBundle.insert(
                                                    OutputConfig.TARGET_ROTATION,
                                                    Integer.valueOf(rotation));
                                            break;
                                        }
                                    case 2:
                                        {
                                            MutableOptions mOptionsBundle =
                                                    builder.options;
                                            mOptionsBundle.insert(
                                                    OutputConfig.TARGET_ROTATION,
                                                    Integer.valueOf(rotation));
                                            break;
                                        }
                                    default:
                                        {
                                            MutableOptions mOptionsBundle =
                                                    builder.options;
                                            mOptionsBundle.insert(
                                                    OutputConfig.TARGET_ROTATION,
                                                    Integer.valueOf(rotation));
                                            mOptionsBundle.insert(
                                                    OutputConfig.APP_TARGET_ROTATION,
                                                    Integer.valueOf(rotation));
                                            break;
                                        }
                                }
                            }
                            // A change of 90 or 270 degrees swaps the target resolution. For
                            // example, going from oldDegrees 0 to newDegrees 270 gives 270 % 180 =
                            // 90, so 1920x1080 becomes 1080x1920. Going from 0 to 180 gives 0, so
                            // the resolution stays the same.
                            if (intValue2 != -1
                                    && rotation != -1
                                    && intValue2 != rotation) {
                                int oldDegrees = org.slf4j.helpers.j_2.F(intValue2);
                                int newDegrees = org.slf4j.helpers.j_2.F(rotation);
                                if (Math.abs(newDegrees - oldDegrees) % 180 == 90) {
                                    Size size = (
                                            Size) builtConfig.retrieveOption(
                                                    OutputConfig.TARGET_RESOLUTION, null);
                                    if (size != null) {
                                        Size size2 = new Size(size.getHeight(), size.getWidth());
                                        switch (builder.kind) {
                                            case 1:
                                                builder.options.insert(OutputConfig.TARGET_RESOLUTION, size2);
                                                break;
                                            case 2:
                                                builder.options.insert(OutputConfig.TARGET_RESOLUTION, size2);
                                                break;
                                            default:
                                                builder.options.insert(OutputConfig.TARGET_RESOLUTION, size2);
                                                break;
                                        }
                                    }
                                }
                            }

                            // The rebuilt config becomes the use case config, and the effective
                            // config is then derived from it again.
                            imageAnalysis.useCaseConfig = builder.build();
                            cameraimpl.CameraHandle p = imageAnalysis.getCamera();
                            // With no bound camera the effective config is the use case config
                            // itself, otherwise it is merged with the camera's info and the
                            // extended and custom configs.
                            if (p == null) {
                                imageAnalysis.currentConfig =
                                        imageAnalysis.useCaseConfig;
                            } else {
                                imageAnalysis.currentConfig =
                                        imageAnalysis.mergeConfig(p.getCameraInfo(), imageAnalysis.extendedConfig, imageAnalysis.customConfig);
                            }
                            // State is notified only after currentConfig has been replaced.
                            imageAnalysis.notifyState();
                        }
                    }
                    return lang.Done.INSTANCE;
                }
            case 1:
                // An element that is the collection itself prints as "(this Collection)", so a
                // collection containing itself does not recurse when turned into a string.
                p1 = p1 == ((collect.BaseCollection) this.target)
                        ? "(this Collection)"
                        : String.valueOf(p1);
                return p1;
            case 2:
                {
                    signals.SignalHandle handle = (signals.SignalHandle) this.target;
                    Throwable cause = (Throwable) p1;
                    // The Throwable argument is ignored and the handle is resumed with null.
                    handle.resume(null);
                    return lang.Done.INSTANCE;
                }
            case 3:
                ((support.MediatorValue) this.target)
                        .delegate.getClass();
                ((support.MediatorValue) this.target).setValue(p1);
                return lang.Done.INSTANCE;
            case 4:
                {
                    plugins.ActivityEventBridge bridge = (plugins.ActivityEventBridge) this.target;
                    Map<String, Object> event = (Map<String, Object>) p1;
                    // A null event fails the parameter check before anything is posted.
                    checks.Checks.checkParameter(event, "event");
                    bridge.activity.runOnUiThread(new DispatchRunnable(bridge, 22, event));
                    return lang.Done.INSTANCE;
                }
            case 5:
                {
                    plugins.MainThreadEventBridge sink = (plugins.MainThreadEventBridge) this.target;
                    Map<String, Object> event = (Map<String, Object>) p1;
                    checks.Checks.checkParameter(event, "event");
                    if (!sink.disposed) {
                        // On the main looper the event goes straight to the sink. From any other
                        // thread it is posted as DispatchRunnable kind 25, which checks disposed
                        // again when it runs.
                        if (checks.Checks.areEqual(
                                Looper.myLooper(),
                                Looper.getMainLooper())) {
                            channel.EventSinkImpl s = sink.eventSink;
                            if (s != null) {
                                s.success(
                                        event);
                            }
                        } else {
                            sink.handler.post(new DispatchRunnable(sink, 25, event));
                        }
                    }
                    return lang.Done.INSTANCE;
                }
            default:
                {
                    camerax.CameraRuntime runtime = (camerax.CameraRuntime) this.target;
                    Void ignored = (Void) p1;
                    // The argument is ignored and the runtime's shutdown future is returned.
                    return runtime.shutdownFuture;
                }
        }
    }
}
