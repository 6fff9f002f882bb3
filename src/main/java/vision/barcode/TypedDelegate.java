/*
 * Bundles many small adapters into one class: each instance wraps one delegate object, and every
 * method casts delegate to the kind it expects, so a method that doesn't match the wrapped object
 * fails with ClassCastException. The barcode part works on a BitMatrix delegate:
 * estimateModuleSize measures black-white-black runs between two finder patterns through
 * blackWhiteBlackRunBothWays and blackWhiteBlackRun, and findAlignmentPattern scans a square
 * region around an estimated position. Other methods forward to an ImageReaderProxy, a
 * MessageSender, a ContentInfo or its Builder, menu and toolbar objects, a ProfileInstallReceiver
 * or future completers. The type code picks branches in onError, onNext, setFutureResult and
 * toString, where type 7 applies a new camera list to a CameraPresenceProvider and rolls it back
 * on failure.
 */
package vision.barcode;

import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.Surface;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.d0_2;
import androidx.profileinstaller.ProfileInstallReceiver;

import actionbar.MenuCallbackWrapper;

import camera.AnalysisImage;
import camera.AvailabilityFetcher;
import camera.CameraEntry;
import camera.Futures;
import camera.ImageProxy;
import camera.ImageReaderProxy;

import cameraimpl.CameraPresenceProvider;
import cameraimpl.CameraRepository;
import cameraimpl.DefaultImageConfig;
import cameraimpl.DependentListener;
import cameraimpl.ImageHandler;
import cameraimpl.ImageReaderListener;

import cameras.CameraFactory;

import collections.ArrayCollection;
import collections.ArraysKt;
import collections.ListUtils;
import collections.NoItems;
import collections.ReversedIterator;
import collections.ReversedList;
import collections.SetOps;

import compat.ContentInfoHelper;

import concurrent.Completer;
import concurrent.RequestListener;

import consumer.ValueConsumer;

import content.BuilderExtras;
import content.ContentInfoBuilder;
import content.ContentInfoCompat;

import dart.MessageSender;

import detection.NotFoundException;

import functions.Transform;

import futures.FutureChain;
import futures.ListFuture;
import futures.ResultMapper;
import futures.ResultUtils;

import geometry.BarcodeUtils;

import imagedecoder.DecodeOptions;
import imagedecoder.HeaderDecodedListener;

import imageinfo.ImageInfoWrapper;

import inputcontent.ClipContentInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import legacy.LegacyContentInfo;

import matrix.BitMatrix;

import menu.MenuBuilder;
import menu.MenuCallback;
import menu.MenuEntry;
import menu.MenuHandler;
import menu.MenuItemImpl;
import menu.MenuPresenter;
import menu.SubMenuBuilder;

import messaging.BinaryMessenger;
import messaging.BytesCallback;
import messaging.PickerOptions;
import messaging.ReplyCallback;

import metadata.ImageMetadata;

import observable.Observer;

import okhttp3.a0_2;

import results.MutableResult;

import tasks.MenuItemRunnable;

import widget.InstallCallback;
import widget.MenuCallbackHolder;
import widget.PresenterState;
import widget.ToolbarCallback;
import widget.ToolbarHolder;
import widget.ToolbarMenuHelper;

public class TypedDelegate implements ImageReaderListener, Observer, BinaryMessenger, RequestListener,
        ResultMapper, InstallCallback, ContentInfoBuilder, BuilderExtras, MenuCallback,
        MenuPresenter, ToolbarCallback {
    /**
     * Read only by onError, onNext, setFutureResult and toString; every other method ignores it
     * and depends only on the runtime kind of delegate.
     */
    public final int type;
    /**
     * Public and not final, so it can be replaced after construction; each method casts it again
     * on every call.
     */
    public Object delegate;

    public TypedDelegate(Object delegate, int type) {
        this.type = type;
        this.delegate = delegate;
    }

    /**
     * Stores type 23, which toString reports as ContentInfoCompat; the getClass call makes a null
     * argument throw NullPointerException here rather than at a later use.
     */
    public TypedDelegate(ContentInfo params) {
        this.type = 23;
        params.getClass();
        this.delegate = params;
    }

    /**
     * Builds the delegate from the code: 11 leaves it null, 12 gives the LinkedHashSet that
     * unregisterListener removes from, 13 a SparseIntArray, 15 a HashSet, and 14 or any unknown
     * code a d0_2.
     */
    public TypedDelegate(int type) {
        this.type = type;
        switch (type) {
            case 11:
                return;
            case 12:
                this.delegate = new LinkedHashSet();
                return;
            case 13:
                this.delegate = new SparseIntArray();
                return;
            case 14:
            default:
                this.delegate = new d0_2();
                new HashMap();
                return;
            case 15:
                this.delegate = new HashSet();
                return;
        }
    }

    /**
     * Picks the implementation by API level: ClipContentInfo from API 25 on, LegacyContentInfo
     * with its extra argument 22 below that.
     */
    public TypedDelegate(Uri uri, ClipDescription clipDescription, Uri uri2) {
        this.type = 28;
        if (Build.VERSION.SDK_INT >= 25) {
            this.delegate = new ClipContentInfo(uri, clipDescription, uri2);
            return;
        }
        this.delegate = new LegacyContentInfo(uri, clipDescription, uri2, 22);
    }

    public TypedDelegate(ClipData clip, int source) {
        this.type = 22;
        this.delegate = ContentInfoHelper.create(clip, source);
    }

    // Searches a square region around the estimated position, scanning rows alternately
    // below and above its middle.
    public AlignmentPattern findAlignmentPattern(float moduleSize, int estimatedX, int estimatedY, float allowanceFactor)
            throws NotFoundException {
        // The square reaches allowanceFactor module widths on each side of the estimate and is
        // clamped to the image; for moduleSize 4, allowanceFactor 4 and estimatedX 10, allowance
        // is 16, left is 0 and the right edge is min(width - 1, 26).
        int allowance = (int) (allowanceFactor * moduleSize);
        int left = Math.max(0, estimatedX - allowance);
        BitMatrix bitMatrix = (BitMatrix) this.delegate;
        int regionWidth = Math.min(bitMatrix.width - 1, estimatedX + allowance) - left;
        float minimumSize = 3.0f * moduleSize;
        // A region smaller than three module widths in either direction is rejected before any
        // scanning.
        if (regionWidth < minimumSize) {
            throw NotFoundException.getInstance();
        }
        int top = Math.max(0, estimatedY - allowance);
        int regionHeight = Math.min(bitMatrix.height - 1, estimatedY + allowance) - top;
        if (regionHeight < minimumSize) {
            throw NotFoundException.getInstance();
        }
        BitMatrix image = (BitMatrix) this.delegate;
        AlignmentFinder finder = new AlignmentFinder(image, left, top, regionWidth, regionHeight, moduleSize);
        int width = finder.width;
        int startX = finder.startX;
        // maxX is exclusive, one past the last column of the region.
        int maxX = width + startX;
        int height = finder.height;
        int middleY = height / 2 + finder.startY;
        int[] stateCount = new int[3];
        for (int row = 0; row < height; row++) {
            // Row offsets from the middle run 0, -1, +1, -2, +2 and so on, so rows nearest the
            // estimate come first; row 3 gives (4 / 2) negated, -2, and row 4 gives 5 / 2, +2.
            int y = ((row & 1) == 0 ? (row + 1) / 2 : -((row + 1) / 2)) + middleY;
            // Counts restart on every row, so a candidate never spans two rows.
            stateCount[0] = 0;
            stateCount[1] = 0;
            stateCount[2] = 0;
            int x;
            // Leading unset pixels are skipped, so each row's scan starts on a set pixel and never
            // counts a cut-off run.
            for (x = startX; x < maxX && !image.get(x, y); x++) {}
            // stateCount[1] holds the set run, stateCount[2] the unset run after it and
            // stateCount[0] the unset run before it, which is filled only by the shift below.
            int state = 0;
            for (; x < maxX; x++) {
                if (image.get(x, y)) {
                    if (state == 1) {
                        stateCount[1]++;
                    } else if (state == 2) {
                        // A set pixel in state 2 closes an unset-set-unset candidate; if
                        // foundPatternCross accepts the counts, handlePossibleCenter tests it
                        // ending at x, and a returned pattern ends the whole search.
                        if (finder.foundPatternCross(stateCount)) {
                            AlignmentPattern pattern = finder.handlePossibleCenter(y, x, stateCount);
                            if (pattern != null) {
                                return pattern;
                            }
                        }
                        // Slides the window by one run: the trailing unset run becomes the leading
                        // one and this pixel starts a new set run, so overlapping candidates along
                        // the row are still tested.
                        stateCount[0] = stateCount[2];
                        stateCount[1] = 1;
                        stateCount[2] = 0;
                        state = 1;
                    } else {
                        state++;
                        stateCount[state]++;
                    }
                } else {
                    // An unset pixel ends the set run (state 1 to 2); in state 2 it lengthens the
                    // trailing unset run.
                    if (state == 1) {
                        state++;
                    }
                    stateCount[state]++;
                }
            }
            // A candidate still open at the region's right edge is tested with maxX as its end.
            if (finder.foundPatternCross(stateCount)) {
                AlignmentPattern pattern = finder.handlePossibleCenter(y, maxX, stateCount);
                if (pattern != null) {
                    return pattern;
                }
            }
        }
        // When no row returned a pattern, the first entry left in finder.patterns is used; an
        // empty list makes the search fail.
        ArrayList patterns = finder.patterns;
        if (patterns.isEmpty()) {
            throw NotFoundException.getInstance();
        }
        return (AlignmentPattern) patterns.get(0);
    }

    /**
     * Measures the run from each pattern towards the other, each run taken in both directions, and
     * treats a full run as seven modules wide; runs of 28 and 30 pixels give 58 / 14, about 4.14.
     * A NaN run in one direction leaves the other divided by 7 alone.
     */
    public float estimateModuleSize(FinderPattern from, FinderPattern to) {
        int fromX = (int) from.x;
        int fromY = (int) from.y;
        int toX = (int) to.x;
        int toY = (int) to.y;
        float oneWay = blackWhiteBlackRunBothWays(fromX, fromY, toX, toY);
        float otherWay = blackWhiteBlackRunBothWays((int) to.x, toY, (int) from.x, fromY);
        if (Float.isNaN(oneWay)) {
            return otherWay / 7.0f;
        }
        if (Float.isNaN(otherWay)) {
            return oneWay / 7.0f;
        }
        return (oneWay + otherWay) / 14.0f;
    }

    // Walks the line with Bresenham's algorithm and measures a black-white-black run.
    public float blackWhiteBlackRun(int fromX, int fromY, int toX, int toY) {
        // Steep lines swap the axes so the loop steps one pixel at a time along the longer axis
        // and visits no gaps.
        boolean steep = Math.abs(toY - fromY) > Math.abs(toX - fromX);
        int majorStart;
        int majorEnd;
        int minorStart;
        int minorEnd;
        if (steep) {
            majorStart = fromY;
            majorEnd = toY;
            minorStart = fromX;
            minorEnd = toX;
        } else {
            majorStart = fromX;
            majorEnd = toX;
            minorStart = fromY;
            minorEnd = toY;
        }
        int majorDelta = Math.abs(majorEnd - majorStart);
        int minorDelta = Math.abs(minorEnd - minorStart);
        // Starting the error at minus half the major delta rounds the minor steps; from (0,0) to
        // (4,2), majorDelta is 4 and minorDelta 2, so minor steps after the pixels at major 1 and
        // 3.
        int error = -majorDelta / 2;
        int majorStep = majorStart < majorEnd ? 1 : -1;
        int minorStep = minorStart < minorEnd ? 1 : -1;
        // The limit is one past the end so the end pixel itself is visited.
        int limit = majorEnd + majorStep;
        int minor = minorStart;
        int state = 0;
        for (int major = majorStart; major != limit; major += majorStep) {
            int x = steep ? minor : major;
            int y = steep ? major : minor;
            // State 0 advances on the first unset pixel, state 1 on the next set one, and an unset
            // pixel in state 2 returns the distance from the start, so the result covers set,
            // unset and set runs.
            if ((state == 1) == ((BitMatrix) this.delegate).get(x, y)) {
                if (state == 2) {
                    return BarcodeUtils.computeDistance(major, minor, majorStart, minorStart);
                }
                state++;
            }
            error += minorDelta;
            if (error > 0) {
                // The walk stops early once the minor coordinate has already reached its end and
                // would step past it.
                if (minor == minorEnd) {
                    break;
                }
                minor += minorStep;
                error -= majorDelta;
            }
        }
        // Ending inside the last set run counts the whole line, measured to one past its end; any
        // other ending gives NaN.
        if (state == 2) {
            return BarcodeUtils.computeDistance(limit, minorEnd, majorStart, minorStart);
        }
        return Float.NaN;
    }

    // Measures the run towards the target and in the opposite direction, clipped to the image.
    public float blackWhiteBlackRunBothWays(int fromX, int fromY, int toX, int toY) {
        BitMatrix bitMatrix = (BitMatrix) this.delegate;
        float result = blackWhiteBlackRun(fromX, fromY, toX, toY);
        // The target is mirrored through the start point and clipped to the image; from x 10
        // towards x 50 the mirror is -30, clipped to 0 with scale 10 / 40 = 0.25.
        int otherToX = fromX - (toX - fromX);
        int otherToY = 0;
        float scale;
        if (otherToX < 0) {
            scale = (float) fromX / (fromX - otherToX);
            otherToX = 0;
        } else {
            int width = bitMatrix.width;
            if (otherToX >= width) {
                scale = (float) (width - 1 - fromX) / (otherToX - fromX);
                width--;
                otherToX = width;
            } else {
                scale = 1.0f;
            }
        }
        float fromYValue = fromY;
        // The mirrored y is shortened by the x scale before it is clipped on its own.
        int unclippedY = (int) (fromYValue - (toY - fromY) * scale);
        float yScale;
        // A y still out of range gives a second scale, which is applied at the end to the x offset
        // that was already clipped.
        if (unclippedY < 0) {
            yScale = fromYValue / (fromY - unclippedY);
        } else {
            int height = bitMatrix.height;
            if (unclippedY >= height) {
                yScale = (float) (height - 1 - fromY) / (unclippedY - fromY);
                otherToY = height - 1;
            } else {
                otherToY = unclippedY;
                yScale = 1.0f;
            }
        }
        // One pixel is subtracted because the start pixel is counted in both runs.
        return blackWhiteBlackRun(fromX, fromY, (int) ((otherToX - fromX) * yScale + fromX), otherToY) + result - 1.0f;
    }

    @Override
    public void onMenuChanged(MenuBuilder menuBuilder) {
        // Forwards to the presenter held in the view's field v, and does nothing while that field
        // is null.
        MenuPresenter menuPresenter = ((ActionMenuView) this.delegate).v;
        if (menuPresenter != null) {
            menuPresenter.onMenuChanged(menuBuilder);
        }
    }

    @Override
    public void onFlagsChanged(int flags) {
    }

    @Override
    public MutableResult apply(Object obj) {
        // Runs the Transform on the calling thread and wraps its value with ResultUtils.immediate.
        return ResultUtils.immediate(((Transform) this.delegate).apply(obj));
    }

    @Override
    public boolean collapseMenuItem(MenuBuilder menuBuilder) {
        PresenterState presenterState = (PresenterState) this.delegate;
        // The presenter's own root menu returns false here; only sub-menus reach the callback.
        if (menuBuilder == presenterState.menu) {
            return false;
        }
        ((SubMenuBuilder) menuBuilder).menuItem.getClass();
        presenterState.getClass();
        MenuCallback menuCallback = presenterState.callback;
        if (menuCallback != null) {
            return menuCallback.collapseMenuItem(menuBuilder);
        }
        return false;
    }

    @Override
    public void setExpandedState(MenuBuilder menuBuilder, boolean visible) {
        if (menuBuilder instanceof SubMenuBuilder) {
            ((SubMenuBuilder) menuBuilder).helper.getState().setVisible(false);
        }
        MenuCallback menuCallback = ((PresenterState) this.delegate).callback;
        if (menuCallback != null) {
            menuCallback.setExpandedState(menuBuilder, visible);
        }
    }

    @Override
    public boolean onSubmenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
        // Returns true only when the view has a helper, the toolbar has a callback holder, and the
        // wrapped callback reports the item handled with first argument 0.
        ToolbarMenuHelper toolbarMenuHelper = ((ActionMenuView) this.delegate).A;
        if (toolbarMenuHelper != null) {
            Toolbar toolbar = ((ToolbarHolder) toolbarMenuHelper).toolbar;
            toolbar.G.b();
            MenuCallbackHolder menuCallbackHolder = toolbar.I;
            if ((menuCallbackHolder != null
                    ? ((MenuCallbackWrapper) menuCallbackHolder).wrapped.callback.onMenuItemSelected(0, menuItem)
                    : false)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onInstallResult(int resultCode, Object resultData) {
        // Code 9 and any unknown code get an empty message.
        String message;
        switch (resultCode) {
            case 1:
                message = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                message = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                message = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                message = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                message = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                message = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                message = "";
                break;
        }

        // Codes 6 to 8 log as errors with resultData cast to Throwable, so for them the caller
        // must pass a Throwable or null; all other codes log at debug level before the code is
        // stored on the receiver.
        switch (resultCode) {
            case 3:
            case 4:
            case 5:
            case 9:
                Log.d("ProfileInstaller", message);
                break;
            case 6:
            case 7:
            case 8:
                Log.e("ProfileInstaller", message, (Throwable) resultData);
                break;
            default:
                Log.d("ProfileInstaller", message);
                break;
        }

        ((ProfileInstallReceiver) this.delegate).setResultCode(resultCode);
    }

    /**
     * Replies on the channel with the received bytes and no reply callback.
     */
    @Override
    public void acceptBytesMessage(String channel, ByteBuffer bytes) {
        ((MessageSender) this.delegate).sendBytesReply(channel, bytes, null);
    }

    /**
     * Removes every callback and message posted with this menu as token, including the runnable
     * from scheduleMenuItem.
     */
    @Override
    public void cancelMenuItemCallbacks(MenuBuilder menuBuilder, MenuItem menuItem) {
        ((MenuHandler) this.delegate).handler.removeCallbacksAndMessages(menuBuilder);
    }

    @Override
    public void scheduleMenuItem(MenuBuilder menuBuilder, MenuItemImpl menuItemImpl) {
        // Finds the entry whose menu is menuBuilder and posts a MenuItemRunnable carrying the
        // entry after it, or null when it is the last one; a menu not in the list posts nothing.
        MenuHandler menuHandler = (MenuHandler) this.delegate;
        Handler handler = menuHandler.handler;
        MenuEntry menuEntry = null;
        // A null token clears every pending callback and message on the handler, not only those of
        // this menu.
        handler.removeCallbacksAndMessages((Object) null);
        ArrayList items = menuHandler.items;
        int size = items.size();
        int index = 0;
        while (true) {
            if (index >= size) {
                index = -1;
                break;
            } else if (menuBuilder == ((MenuEntry) items.get(index)).menu) {
                break;
            } else {
                index++;
            }
        }
        if (index != -1) {
            int nextIndex = index + 1;
            if (nextIndex < items.size()) {
                menuEntry = (MenuEntry) items.get(nextIndex);
            }
            // Posted 200 ms from now in uptime with menuBuilder as token, so
            // cancelMenuItemCallbacks for the same menu can still withdraw it.
            handler.postAtTime(new MenuItemRunnable(this, menuEntry, menuItemImpl, menuBuilder, 1), menuBuilder,
                    SystemClock.uptimeMillis() + 200L);
        }
    }

    @Override
    public void sendBytesReply(String channel, ByteBuffer bytes, ReplyCallback replyCallback) {
        ((MessageSender) this.delegate).sendBytesReply(channel, bytes, replyCallback);
    }

    @Override
    public void sendBytesWithReply(String channel, BytesCallback bytesCallback,
            io.flutter.plugins.imagepicker.a_2 replyCallback) {
        ((MessageSender) this.delegate).sendBytesWithReply(channel, bytesCallback, replyCallback);
    }

    /**
     * Takes the same path as sendBytesWithReply with a null reply callback.
     */
    @Override
    public void sendBytesWithoutReply(String channel, BytesCallback bytesCallback) {
        ((MessageSender) this.delegate).sendBytesWithReply(channel, bytesCallback, null);
    }

    /**
     * A null proxy returns null, so an empty reader result passes through; otherwise the image is
     * paired with its size and metadata built from DefaultImageConfig.DEFAULT and its timestamp.
     */
    public static AnalysisImage wrapImage(ImageProxy imageProxy) {
        if (imageProxy == null) {
            return null;
        }
        DefaultImageConfig defaultImpl = DefaultImageConfig.DEFAULT;
        Size size = new Size(imageProxy.getWidth(), imageProxy.getHeight());
        return new AnalysisImage(imageProxy, size,
                new ImageInfoWrapper(new ImageMetadata(null, defaultImpl, imageProxy.getImageInfo().getTimestamp())));
    }

    // Counts the groups of the given size needed for the items, including a trailing partial one.
    public static int groupCount(int itemCount, int groupSize) {
        // inGroup counts items in the open group, and a group is counted when it reaches
        // groupSize; for 7 items in groups of 3, groups closes at items 3 and 6, inGroup ends at
        // 1, and that partial group makes the result 3.
        int inGroup = 0;
        int groups = 0;
        for (int i = 0; i < itemCount; i++) {
            if (++inGroup == groupSize) {
                groups++;
                inGroup = 0;
            } else if (inGroup > groupSize) {
                groups++;
                inGroup = 1;
            }
        }
        return inGroup > 0 ? groups + 1 : groups;
    }

    /**
     * A null image from the reader stays null through wrapImage.
     */
    @Override
    public AnalysisImage acquireLatestImage() {
        return wrapImage(((ImageReaderProxy) this.delegate).acquireLatestImage());
    }

    @Override
    public AnalysisImage acquireNextImage() {
        return wrapImage(((ImageReaderProxy) this.delegate).acquireNextImage());
    }

    /**
     * The caller's listener is wrapped in a g_2 built from this wrapper before it is added to the
     * inner reader with the caller's executor.
     */
    @Override
    public void addListener(ImageHandler newListener, Executor executor) {
        ((ImageReaderProxy) this.delegate).addListener(new com.alibaba.fastjson2.reader.g_2(this, 6, newListener), executor);
    }

    @Override
    public void close() {
        ((ImageReaderProxy) this.delegate).close();
    }

    /**
     * ImageDecoder needs API 28; an IOException is logged and turns into a null result, so callers
     * must handle a null bitmap.
     */
    public Bitmap decodeBitmap(ByteBuffer buffer, DecodeOptions decodeOptions) {
        ImageDecoder.Source decodeSource = ImageDecoder.createSource(buffer);
        try {
            return ImageDecoder.decodeBitmap(decodeSource, new HeaderDecodedListener(this));
        } catch (IOException e) {
            Log.e("FlutterImageDecoderImplDefault", "Failed to decode image", e);
            return null;
        }
    }

    @Override
    public int getFlags() {
        return ((ContentInfo) this.delegate).getFlags();
    }

    /**
     * These getters read straight from the wrapped ImageReaderProxy.
     */
    @Override
    public int getHeight() {
        return ((ImageReaderProxy) this.delegate).getHeight();
    }

    @Override
    public int getMaxImages() {
        return ((ImageReaderProxy) this.delegate).getMaxImages();
    }

    @Override
    public int getImageFormat() {
        return ((ImageReaderProxy) this.delegate).getImageFormat();
    }

    @Override
    public Surface getSurface() {
        return ((ImageReaderProxy) this.delegate).getSurface();
    }

    @Override
    public int getWidth() {
        return ((ImageReaderProxy) this.delegate).getWidth();
    }

    /**
     * Type 7 resets the availability fetcher to trigger a refresh, but only while the provider is
     * active; an inactive provider ignores the error. Every other type only logs it.
     */
    public void onError(Throwable throwable) {
        switch (this.type) {
            case 7:
                CameraPresenceProvider cameraPresenceProvider = (CameraPresenceProvider) this.delegate;
                if (cameraPresenceProvider.isActive.get()) {
                    android.support.v4.media.b_2.l("CameraPresencePrvdr", "Error from source camera presence observable. Triggering refresh.", throwable);
                    AvailabilityFetcher availabilityFetcher = cameraPresenceProvider.fetcher;
                    if (availabilityFetcher != null) {
                        availabilityFetcher.reset();
                    }
                }
                break;
            default:
                android.support.v4.media.b_2.l("ObserverToConsumerAdapter", "Unexpected error in Observable", throwable);
                break;
        }

    }

    public void onNext(Object obj) {
        switch (this.type) {
            case 7: {
                List list = (List) obj;
                CameraPresenceProvider self = (CameraPresenceProvider) this.delegate;
                CameraFactory cameraFactory;
                // Updates apply only while the provider is active and has a camera factory;
                // otherwise the list is dropped.
                if (self.isActive.get() && (cameraFactory = self.cameraFactory) != null) {
                    List transformedCameras;
                    // A null list becomes NoItems, so the factory is told there are no cameras.
                    if (list != null) {
                        Iterable<CameraEntry> iterable = (Iterable<CameraEntry>) list;
                        ArrayList operationCameraIds = new ArrayList(ArraysKt.sizeOrDefault(iterable));
                        for (CameraEntry cameraEntry : iterable) {
                            operationCameraIds.add(cameraEntry.getId());
                        }
                        transformedCameras = operationCameraIds;
                    } else {
                        transformedCameras = NoItems.INSTANCE;
                    }
                    // If the factory rejects the ids nothing else has changed yet, so resetting
                    // the fetcher and returning is enough.
                    try {
                        cameraFactory.update(transformedCameras);
                    } catch (Exception e) {
                        android.support.v4.media.b_2.l("CameraPresencePrvdr", "CameraFactory failed to update. Triggering refresh.", e);
                        AvailabilityFetcher availabilityFetcher = self.fetcher;
                        if (availabilityFetcher != null) {
                            availabilityFetcher.reset();
                        }
                        return;
                    }
                    // The new list is rebuilt from the factory's ids, one single-id CameraEntry
                    // each, not from the incoming list, so it holds what the factory accepted.
                    Iterable allIds = cameraFactory.getCameraIds();
                    ArrayList newCamerasList = new ArrayList(ArraysKt.sizeOrDefault(allIds));
                    Iterator idIterator = allIds.iterator();
                    while (idIterator.hasNext()) {
                        String[] ids = new String[1];
                        ids[0] = (String) idIterator.next();
                        ArrayList idList = new ArrayList(new ArrayCollection(ids, true));
                        newCamerasList.add(new CameraEntry(idList, null));
                    }
                    List oldCamerasList = ListUtils.toList((Iterable) self.cameras);
                    // An equal list ends here without touching cameras, repository, listeners or
                    // notifications; ArrayList.equals compares entries with CameraEntry.equals.
                    if (newCamerasList.equals(oldCamerasList)) {
                        return;
                    }
                    Set oldCamerasSet = ListUtils.toSet((Iterable) oldCamerasList);
                    Set newCamerasSet = ListUtils.toSet(newCamerasList);
                    // For old entries [A, B] and new [B, C], added is {C} and removed is {A}.
                    Set added = SetOps.minus(newCamerasSet, oldCamerasSet);
                    Set removed = SetOps.minus(oldCamerasSet, newCamerasSet);
                    ArrayList updatedListeners = new ArrayList();
                    ArrayList newCameraIds = new ArrayList(ArraysKt.sizeOrDefault(newCamerasList));
                    int size = newCamerasList.size();
                    int index = 0;
                    while (index < size) {
                        Object entry = newCamerasList.get(index);
                        index++;
                        newCameraIds.add(((CameraEntry) entry).getId());
                    }
                    // Order matters: removed cameras are dropped first, then the repository and
                    // each dependent listener receive the full new id list, and only then is
                    // cameras replaced and the added cameras registered before notifying. Each
                    // listener that accepted the update is recorded so that a failure can be
                    // undone.
                    try {
                        Iterator localIterator = removed.iterator();
                        while (localIterator.hasNext()) {
                            CameraEntry cameraEntry = (CameraEntry) localIterator.next();
                            self.removeCamera(cameraEntry.getId());
                        }
                        CameraRepository repository = self.repository;
                        if (repository != null) {
                            android.support.v4.media.b_2.i("CameraPresencePrvdr", "Updating CameraRepository...");
                            repository.update(newCameraIds);
                            updatedListeners.add(repository);
                            android.support.v4.media.b_2.i("CameraPresencePrvdr", "CameraRepository updated successfully.");
                        }
                        if (!self.listeners.isEmpty()) {
                            android.support.v4.media.b_2.i("CameraPresencePrvdr", "Updating " + self.listeners.size() + " dependent listeners...");
                            for (DependentListener dependentListener : (CopyOnWriteArrayList<DependentListener>) self.listeners) {
                                dependentListener.update(newCameraIds);
                                updatedListeners.add(dependentListener);
                            }
                        }
                        self.cameras = newCamerasList;
                        localIterator = added.iterator();
                        while (localIterator.hasNext()) {
                            CameraEntry cameraEntry = (CameraEntry) localIterator.next();
                            self.addCamera(cameraEntry.getId());
                        }
                        self.notifyCameraChanges(added, removed);
                        break;
                    } catch (Exception e) {
                        // Rollback hands the old ids back to updated listeners, re-adds the
                        // removed cameras and removes the added ones; a listener whose rollback
                        // throws is logged and skipped so the others are still restored.
                        android.support.v4.media.b_2.l("CameraPresencePrvdr", "A core module failed to update. Rolling back changes.", e);
                        ArrayList oldIds = new ArrayList(ArraysKt.sizeOrDefault((Iterable) oldCamerasList));
                        for (CameraEntry cameraEntry : (Iterable<CameraEntry>) oldCamerasList) {
                            oldIds.add(cameraEntry.getId());
                        }
                        // Walks the updated listeners from the last one back to the first, undoing
                        // updates in reverse order.
                        Iterator reversedIt = new ReversedList(updatedListeners).iterator();
                        while (true) {
                            ReversedIterator reversedIterator = (ReversedIterator) reversedIt;
                            if (!reversedIterator.listIterator.hasPrevious()) {
                                break;
                            }
                            DependentListener dependentListener = (DependentListener) reversedIterator.listIterator.previous();
                            try {
                                dependentListener.update(oldIds);
                            } catch (Exception rollbackException) {
                                android.support.v4.media.b_2.l("CameraPresencePrvdr", "Failed to rollback listener: " + dependentListener, rollbackException);
                            }
                        }
                        Iterator localIterator = removed.iterator();
                        while (localIterator.hasNext()) {
                            CameraEntry cameraEntry = (CameraEntry) localIterator.next();
                            self.addCamera(cameraEntry.getId());
                        }
                        localIterator = added.iterator();
                        while (localIterator.hasNext()) {
                            CameraEntry cameraEntry = (CameraEntry) localIterator.next();
                            self.removeCamera(cameraEntry.getId());
                        }
                        return;
                    }
                }
                break;
            }
            default:
                // Every other type passes the value straight to a ValueConsumer delegate.
                ValueConsumer valueConsumer = (ValueConsumer) this.delegate;
                valueConsumer.accept(obj);
                break;
        }
    }

    @Override
    public ClipData getClip() {
        return ((ContentInfo) this.delegate).getClip();
    }

    @Override
    public ContentInfo getContentInfo() {
        return (ContentInfo) this.delegate;
    }

    @Override
    public int getSource() {
        return ((ContentInfo) this.delegate).getSource();
    }

    @Override
    public void onDataCleared(int flags) {
    }

    @Override
    public void onDiagnosticCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public void reset() {
        ((ImageReaderProxy) this.delegate).reset();
    }

    /**
     * Synchronized on this wrapper and expects the LinkedHashSet made for type 12; removing a
     * listener that isn't in the set changes nothing.
     */
    public synchronized void unregisterListener(a0_2 listener) {
        ((LinkedHashSet) this.delegate).remove(listener);
    }

    @Override
    public io.flutter.plugins.imagepicker.a_2 createPicker(PickerOptions request) {
        return ((MessageSender) this.delegate).createPicker(request);
    }

    /**
     * Type 17 wraps a FutureChain and every other type a ListFuture; Futures.checkState receives
     * whether no completer is stored yet, so a second call is reported through it, and a text
     * label is returned.
     */
    @Override
    public Object setFutureResult(Completer completer) {
        switch (this.type) {
            case 17: {
                FutureChain futureChain = (FutureChain) this.delegate;
                Futures.checkState("The result can only set once!", futureChain.completer == null);
                futureChain.completer = completer;
                return "FutureChain[" + futureChain + "]";
            }
            default: {
                ListFuture listFuture = (ListFuture) this.delegate;
                Futures.checkState("The result can only set once!", listFuture.completer == null);
                listFuture.completer = completer;
                return "ListFuture[" + this + "]";
            }
        }
    }

    /**
     * These setters go through ContentInfoHelper on a ContentInfo.Builder delegate; the platform
     * ContentInfo exists only from API 31.
     */
    @Override
    public void setExtras(Bundle bundle) {
        ContentInfoHelper.setExtras((ContentInfo.Builder) this.delegate, bundle);
    }

    @Override
    public void setFlags(int flags) {
        ContentInfoHelper.setFlags((ContentInfo.Builder) this.delegate, flags);
    }

    @Override
    public void setLinkUri(Uri linkUri) {
        ContentInfoHelper.setLinkUri((ContentInfo.Builder) this.delegate, linkUri);
    }

    @Override
    public String toString() {
        switch (this.type) {
            case 23:
                return "ContentInfoCompat{" + ((ContentInfo) this.delegate) + "}";
            default:
                return super.toString();
        }
    }

    @Override
    public ContentInfoCompat build() {
        // The built ContentInfo goes through the type-23 constructor, so the result's toString
        // shows ContentInfoCompat around it.
        return new ContentInfoCompat(new TypedDelegate(((ContentInfo.Builder) this.delegate).build()));
    }
}
