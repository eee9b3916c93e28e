/*
 * Builds android.graphics.Typeface objects from three sources. The first is content-provider font
 * files described by FontInfo entries. The second is a FontResult that is either provider-backed,
 * fetched through FontRequestWorker, or a family of font resources. The third is a single font
 * resource. Style bit 1 selects weight 700 instead of 400, and bit 2 selects italic slant. Results
 * from the FontResult and single-resource paths go into a shared LRU cache keyed by resourceKey.
 * FontResult callers are answered by runnables posted to a Handler or by calling the callback
 * directly on failure.
 */
package app.graphics;

import app.ble.UwbOobGattCasterImpl;

import app.availability.SignatureVerifier;

import ble.core.BleMessage;

import app.request.ReplyRunnable;
import app.request.TypefaceRunnable;

import app.resources.FontResult;
import app.resources.ProviderFontResult;
import app.resources.ResourceFontFamily;
import app.resources.ResourceFontFile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidx.appcompat.widget.x_2;

import android.util.LruCache;
import android.util.ArrayMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.provider.ExecutionTask;
import font.FontInfo;
import app.provider.FontLoadCallable;
import app.result.FetchResult;
import app.provider.FontRequestWorker;
import app.provider.ReplyCallback;

public abstract class TypefaceCompat {

    /**
     * In this class its only use is a getClass() call before each build.
     */
    public static final SignatureVerifier lock;
    /**
     * Keyed by resourceKey strings; holds at most 16 typefaces.
     */
    public static final LruCache typefaceCache;

    static {
        SignatureVerifier signatureVerifier = new SignatureVerifier();
        new ConcurrentHashMap<>();
        lock = signatureVerifier;
        typefaceCache = new LruCache(16);
    }

    /**
     * Opens each FontInfo uri read-only and builds a Font from its weight, italic flag and TTC
     * index. The first font seeds the FontFamily.Builder and later ones are added. An entry whose
     * descriptor fails with IOException, or is null, is skipped. The method returns null when no
     * font loads or any other exception escapes. Nothing is cached here.
     */
    public static Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style) {
        Typeface typeface = null;
        SignatureVerifier signatureVerifier = lock;
        signatureVerifier.getClass();
        ContentResolver contentResolver = context.getContentResolver();
        try {
            int length = fonts.length;
            FontFamily.Builder builder = null;
            for (int index = 0; index < length; index++) {
                FontInfo fontInfo = fonts[index];
                try {
                    ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(fontInfo.uri, "r", null);
                    if (descriptor != null) {
                        try {
                            Font font = new Font.Builder(descriptor).setWeight(fontInfo.weight).setSlant(fontInfo.italic ? 1 : 0).setTtcIndex(fontInfo.ttcIndex).build();
                            if (builder == null) {
                                builder = new FontFamily.Builder(font);
                            } else {
                                builder.addFont(font);
                            }
                        } catch (Throwable th) {
                            try {
                                descriptor.close();
                            } catch (Throwable closeError) {
                                th.addSuppressed(closeError);
                            }
                            throw th;
                        }
                    }
                    if (descriptor != null) {
                        descriptor.close();
                    }
                } catch (IOException e) {
                }
            }
            if (builder != null) {
                // Example: style 3 gives weight 700 with italic slant, and style 0 gives weight
                // 400 upright.
                FontStyle fontStyle = new FontStyle((style & 1) != 0 ? 700 : 400, (style & 2) != 0 ? 1 : 0);
                FontFamily family = builder.build();
                typeface = new Typeface.CustomFallbackBuilder(family).setStyle(fontStyle).build();
            }
        } catch (Exception e) {
        }
        return typeface;
    }

    /**
     * For a ProviderFontResult, first tries a named system family, then a blocking or asynchronous
     * provider fetch. Any other FontResult is cast to ResourceFontFamily and built from resources.
     * A non-null typeface reaching the end is cached under the resource key. The async path may
     * return null while the callback is answered later.
     */
    public static Typeface createFromFontResult(Context context, FontResult fontResult, Resources resources, int resourceId, int style, x_2 callback) {
        Typeface typeface = null;
        if (fontResult instanceof ProviderFontResult) {
            ProviderFontResult providerFontResult = (ProviderFontResult) fontResult;
            String familyName = providerFontResult.systemFontFamilyName;
            Typeface systemTypeface;
            if (familyName != null && !familyName.isEmpty()) {
                systemTypeface = Typeface.create(familyName, 0);
                Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, 0);
                // Typeface.create returns the default face for an unknown family name, so a match
                // with the default is treated as not found.
                if (systemTypeface == null || systemTypeface.equals(defaultTypeface)) {
                    systemTypeface = null;
                }
            } else {
                systemTypeface = null;
            }
            if (systemTypeface != null) {
                new Handler(Looper.getMainLooper()).post(new TypefaceRunnable(callback, systemTypeface, 3));
                // Returns before the cache step at the end, so a system-family hit is never stored
                // in typefaceCache.
                return systemTypeface;
            }
            // Fetch strategy 0 blocks the calling thread. A timeout of -1 means an unbounded
            // synchronous fetch; otherwise it is a limit in milliseconds.
            boolean blocking = providerFontResult.fetchStrategy == 0;
            int timeout = providerFontResult.timeout;
            Handler mainHandler = new Handler(Looper.getMainLooper());
            BleMessage replyDelegate = new BleMessage();
            replyDelegate.delegate = callback;
            // replyHandler keeps replyDelegate and mainHandler; the failure path below reads them
            // back from mObj1 and mObj2.
            UwbOobGattCasterImpl replyHandler = new UwbOobGattCasterImpl(replyDelegate, mainHandler);
            if (blocking) {
                LruCache workerCache = FontRequestWorker.cache;
                // Worker cache key is request id, a dash, then style, e.g. "id-2".
                String key = providerFontResult.request.id + "-" + style;
                Typeface cached = (Typeface) FontRequestWorker.cache.get(key);
                if (cached == null) {
                    // With no time limit, the fetch runs on the calling thread itself.
                    if (timeout == -1) {
                        FetchResult result = FontRequestWorker.getFontSync(key, context, providerFontResult.request, style);
                        replyHandler.postCallback(result);
                        typeface = result.value;
                    } else {
                        FontLoadCallable loadCallable = new FontLoadCallable(key, context, providerFontResult.request, style, 0);
                        try {
                            // A timeout is rethrown as InterruptedException so it lands in the
                            // same failure branch as an interrupt. That branch posts code -3 and
                            // leaves the typeface null.
                            Future future = FontRequestWorker.executor.submit(loadCallable);
                            long timeoutMillis = timeout;
                            Object resultObject;
                            try {
                                resultObject = future.get(timeoutMillis, TimeUnit.MILLISECONDS);
                            } catch (ExecutionException e) {
                                // A failure inside the load is wrapped in RuntimeException, which
                                // escapes this method.
                                throw new RuntimeException(e);
                            } catch (InterruptedException e) {
                                throw e;
                            } catch (TimeoutException e) {
                                throw new InterruptedException("timeout");
                            }
                            FetchResult result = (FetchResult) resultObject;
                            replyHandler.postCallback(result);
                            typeface = result.value;
                        } catch (InterruptedException e) {
                            BleMessage failedDelegate = (BleMessage) replyHandler.mObj1;
                            ReplyRunnable failureRunnable = new ReplyRunnable(failedDelegate, -3);
                            ((Handler) replyHandler.mObj2).post(failureRunnable);
                        }
                    }
                } else {
                    // Cache hit: the cached typeface is posted to the caller and returned without
                    // loading.
                    mainHandler.post(new TypefaceRunnable(4, replyDelegate, cached, false));
                    typeface = cached;
                }
            } else {
                LruCache workerCache = FontRequestWorker.cache;
                String key = providerFontResult.request.id + "-" + style;
                Typeface cached = (Typeface) FontRequestWorker.cache.get(key);
                if (cached == null) {
                    ReplyCallback replyCallback = new ReplyCallback(0, replyHandler);
                    Object lockObject = FontRequestWorker.lock;
                    // Registration happens under FontRequestWorker.lock before any work is
                    // submitted. A second caller for the same key therefore finds the pending
                    // list, adds its callback and returns null, and only the first caller starts a
                    // load.
                    synchronized (lockObject) {
                        ArrayMap pendingReplies = FontRequestWorker.pendingReplies;
                        ArrayList replies = (ArrayList) pendingReplies.getOrDefault(key, null);
                        if (replies != null) {
                            // A request for this key is already running; it will answer this callback too.
                            replies.add(replyCallback);
                            return null;
                        }
                        ArrayList newReplies = new ArrayList();
                        newReplies.add(replyCallback);
                        pendingReplies.put(key, newReplies);
                    }
                    // Runs the load on the worker executor. ExecutionTask delivers the result to
                    // keyCallback through handler, and typeface stays null, so this path returns
                    // null and caches nothing now.
                    FontLoadCallable loadCallable = new FontLoadCallable(key, context, providerFontResult.request, style, 1);
                    ThreadPoolExecutor executor = FontRequestWorker.executor;
                    ReplyCallback keyCallback = new ReplyCallback(1, key);
                    Handler handler;
                    // A Handler built with no argument needs a Looper on the current thread;
                    // threads without one use the main looper.
                    if (Looper.myLooper() == null) {
                        handler = new Handler(Looper.getMainLooper());
                    } else {
                        handler = new Handler();
                    }
                    ExecutionTask executionTask = new ExecutionTask();
                    executionTask.callable = loadCallable;
                    executionTask.callback = keyCallback;
                    executionTask.handler = handler;
                    executor.execute(executionTask);
                } else {
                    mainHandler.post(new TypefaceRunnable(4, replyDelegate, cached, false));
                    typeface = cached;
                }
            }
        } else {
            SignatureVerifier signatureVerifier = lock;
            signatureVerifier.getClass();
            // Builds each resource entry with its weight, slant, TTC index and variation settings,
            // skipping entries that throw IOException. Any other exception makes the result null.
            ResourceFontFamily resourceFontFamily = (ResourceFontFamily) fontResult;
            try {
                ResourceFontFile[] files = resourceFontFamily.entries;
                int length = files.length;
                FontFamily.Builder builder = null;
                for (int index = 0; index < length; index++) {
                    ResourceFontFile file = files[index];
                    try {
                        Font font = new Font.Builder(resources, file.resourceId).setWeight(file.weight).setSlant(file.italic ? 1 : 0).setTtcIndex(file.ttcIndex).setFontVariationSettings(file.variationSettings).build();
                        if (builder == null) {
                            builder = new FontFamily.Builder(font);
                        } else {
                            builder.addFont(font);
                        }
                    } catch (IOException e) {
                    }
                }
                if (builder != null) {
                    FontStyle fontStyle = new FontStyle((style & 1) != 0 ? 700 : 400, (style & 2) != 0 ? 1 : 0);
                    FontFamily family = builder.build();
                    typeface = new Typeface.CustomFallbackBuilder(family).setStyle(fontStyle).build();
                }
            } catch (Exception e) {
                typeface = null;
            }
            if (typeface != null) {
                new Handler(Looper.getMainLooper()).post(new TypefaceRunnable(callback, typeface, 3));
            } else {
                // On failure the callback is called directly on the current thread rather than
                // posted.
                callback.a();
            }
        }
        if (typeface != null) {
            // Results from the blocking provider path and the resource path are both stored here
            // under the resource key, not the worker key.
            typefaceCache.put(resourceKey(resources, resourceId, style), typeface);
        }
        return typeface;
    }

    /**
     * Builds a one-font family from the resource and takes the style from the font itself. The
     * style argument only affects the cache key. Any exception yields null, which is not cached.
     */
    public static Typeface createFromResource(Resources resources, int resourceId, int style) {
        Typeface typeface;
        lock.getClass();
        try {
            Font font = new Font.Builder(resources, resourceId).build();
            typeface = new Typeface.CustomFallbackBuilder(new FontFamily.Builder(font).build()).setStyle(font.getStyle()).build();
        } catch (Exception e) {
            typeface = null;
        }
        if (typeface != null) {
            String key = resourceKey(resources, resourceId, style);
            typefaceCache.put(key, typeface);
        }
        return typeface;
    }

    /**
     * Example: package "app", resourceId 42 and style 1 give "app-42-1".
     */
    public static String resourceKey(Resources resources, int resourceId, int style) {
        return resources.getResourcePackageName(resourceId) + "-" + resourceId + "-" + style;
    }
}
