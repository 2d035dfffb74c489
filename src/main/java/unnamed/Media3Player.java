/*
 * Wraps a media player as a Flutter video texture and reports its state to Dart over a per-texture
 * event channel. The constructor builds and configures the player, attaches the texture's surface,
 * registers this object as the player's listener and posts a startup runnable on the main thread.
 * setDataSource loads one URL as the only media item and starts it, and selectTrack changes track
 * parameters and then re-sends the track list. The listener callbacks (A, B, D, h, u, z) turn
 * player changes into small maps and pass them to sendEvent, which posts them on the main-thread
 * handler until release sets released. release unregisters the listener first, tears down the
 * player, and then frees the surface producer and the channel handler.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import io.flutter.view.TextureRegistry;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

public final class Media3Player implements z60 {
    /**
     * Built in the constructor and torn down in release. Nearly every call into it here is
     * preceded by player.B().
     */
    public final tl player;
    /**
     * Taken from binding.b.c(1). Its surface is given to the player, h resizes it to the reported
     * video size, and release frees it after the player.
     */
    public final TextureRegistry.SurfaceProducer surfaceProducer;
    public final mk eventChannel;
    /**
     * The producer's id. It also names the event channel, so each instance has its own channel.
     */
    public final long textureId;
    /**
     * Set back to null in release, after the channel's stream handler has been removed.
     */
    public lk eventSink;

    public final Context context;

    /**
     * Bound to the main looper. Both the startup runnable and every event from sendEvent run on
     * the main thread.
     */
    public final Handler handler;

    /**
     * Set only by release. After that, sendEvent and any further release call return at once.
     */
    public boolean released;
    /**
     * Kept in a field so release can remove it if it has not run yet.
     */
    public final ty initRunnable;

    /**
     * The order matters: the player is fully configured before this object is registered as its
     * listener, and the startup runnable is posted last.
     */
    public Media3Player(Context context, qn binding) {
        this.context = context;
        this.surfaceProducer = binding.b.c(1);
        this.textureId = this.surfaceProducer.id();

        // The channel name is built from a fixed prefix and the texture id, so several players can
        // exist side by side.
        this.eventChannel = new mk(binding.c.n, tm.j("world4k/media3/", this.textureId));

        this.handler = new Handler(Looper.getMainLooper());

        // Configured with the context, a ch data-source object and the flag b before it is handed
        // to the builder.
        x3 mediaSourceFactory = new x3();
        mediaSourceFactory.a = context;
        mediaSourceFactory.c = new ch(context, 0);
        mediaSourceFactory.b = true;

        hl builder = new hl(context, mediaSourceFactory);
        // The builder's q flag is passed to cn0.n while still unset and is then set, so this
        // builder turns into a player only once.
        cn0.n(!builder.q);
        builder.q = true;
        int sdkInt = lk0.a;
        tl player = new tl(builder);
        v3 audioAttributes = new v3(3);

        player.B();
        // U is set at the very end of release, so these steps are skipped on a player that is
        // already torn down.
        if (!player.U) {
            // Attributes are stored, and listeners get event 20, only when they differ from the
            // current ones. An equal value causes no message.
            if (!Objects.equals(player.O, audioAttributes)) {
                player.O = audioAttributes;
                player.r(1, 3, audioAttributes);
                player.l.c(20, new v8(8, audioAttributes));
            }

            i4 audioFocusManager = player.x;
            audioFocusManager.b(audioAttributes);
            player.h.g(audioAttributes);

            // The focus manager is asked again with the current play-when-ready value. Its result
            // of -1 maps to 2, and any other result maps to 1, before it is applied through y.
            // setDataSource repeats this pattern.
            boolean playWhenReady = player.k();
            player.B();
            int audioFocusState = audioFocusManager.d(player.W.e, playWhenReady);
            player.y(audioFocusState, audioFocusState == -1 ? 2 : 1, playWhenReady);
            player.l.b();
        }
        player.B();
        if (!player.U) {
            player.w.c(true);
        }

        player.w();

        this.player = player;
        // Created only after this.player is assigned, because the runnable is given this object.
        this.initRunnable = new ty(2, this);

        // The stream handler gets the channel, an empty atomic slot and this player. Registering
        // it under the channel name lets Dart listen for events.
        t2 streamHandler = new t2();
        streamHandler.l = eventChannel;
        streamHandler.k = new AtomicReference<>(null);
        streamHandler.j = this;
        eventChannel.a.g(eventChannel.b, streamHandler);

        surfaceProducer.setCallback(new me0(this));

        // The producer's current surface is attached at once. p receives -1 for both arguments
        // when there is a surface and 0 when there is none.
        Surface surface = surfaceProducer.getSurface();
        player.B();
        player.v(surface);

        int surfaceState = surface != null ? -1 : 0;
        player.p(surfaceState, surfaceState);

        // Registers this object for the callbacks below. release removes exactly the holders whose
        // listener equals this.
        player.l.a(this);
        player.B();

        // Copies the current track parameters, passes true for type 3 and applies them.
        // selectTrack passes the same value for type 3 on "auto", so that is the starting setting.
        uh trackParameters = player.h.c();
        trackParameters.getClass();

        th trackSelectionParametersBuilder = new th(trackParameters);
        trackSelectionParametersBuilder.c(3, true);

        player.u(new uh(trackSelectionParametersBuilder));

        // Runs after the constructor returns, once the main thread reaches the posted message.
        handler.post(initRunnable);
    }

    /**
     * Events are queued on the main thread and not delivered inline. The released check happens
     * only when posting.
     */
    public final void sendEvent(Map event) {
        if (released) return;
        handler.post(new q4(14, this, event));
    }

    /**
     * Idempotent through released. The listener is removed before teardown, so no callback reaches
     * this object while the player shuts down.
     */
    public final void release() {
        if (released) return;
        released = true;
        // Drops the startup runnable if it is still pending, so it never runs against a released
        // player.
        handler.removeCallbacks(initRunnable);

        player.B();
        hy listeners = player.l;
        listeners.f();
        CopyOnWriteArraySet holders = listeners.d;
        // The set is copy-on-write, so removing entries while iterating over it cannot break the
        // loop. A holder that still has a pending iteration flag c gets its finishing call first.
        for (gy holder : (CopyOnWriteArraySet<gy>) holders) {
            if (holder.a.equals(this)) {
                fy iterationFinishedEvent = listeners.c;
                holder.d = true;
                if (holder.c) {
                    holder.c = false;
                    iterationFinishedEvent.e(holder.a, holder.b.b());
                }
                holders.remove(holder);
            }
        }
        tl c = player;

        Objects.requireNonNull(c);
        // Logs the player's identity hash together with the values of lk0.e and q10.b. q10.b is
        // read under the class lock it is guarded by.
        StringBuilder cc = new StringBuilder("Release ").append(Integer.toHexString(System.identityHashCode(c))).append(" [AndroidXMedia3/1.5.1] [");
        cc.append(lk0.e).append("] [");

        HashSet registeredModules = q10.a;
        String cs;
        synchronized (q10.class) {
            cs = q10.b;
        }

        g8.w("ExoPlayerImpl", cc.append(cs).append("]").toString());
        c.B();
        c.w.c(false);
        c.y.getClass();
        c.z.getClass();
        i4 audioFocusManager = c.x;
        audioFocusManager.c = null;
        audioFocusManager.a();
        audioFocusManager.c(0);
        zl internalPlayer = c.k;
        boolean internalReleased;
        // Under the internal player's lock, message 7 goes out only if L is not yet set and its
        // thread is alive. Otherwise it counts as already released.
        synchronized (internalPlayer) {
            if (!internalPlayer.L && internalPlayer.t.getThread().isAlive()) {
                internalPlayer.r.e(7);
                internalPlayer.n0(new eh(2, internalPlayer), internalPlayer.E);
                internalReleased = internalPlayer.L;
            } else {
                internalReleased = true;
            }
        }
        // Runs only when the internal player still has not reported L after n0.
        if (!internalReleased) {
            c.l.e(10, new of(12));
        }
        c.l.d();
        // Clears every pending callback and message on the handler held in i.a.
        c.i.a.removeCallbacksAndMessages(null);
        bg bandwidthMeter = c.s;
        pf analyticsCollector = c.q;
        CopyOnWriteArrayList eventListeners = (CopyOnWriteArrayList) bandwidthMeter.b.k;
        // Detaches the analytics collector from the bandwidth meter. Each matching entry is
        // flagged c and removed, and the copy-on-write list allows removal during the loop.
        for (k5 eventListener : (CopyOnWriteArrayList<k5>) eventListeners) {
            if (eventListener.b == analyticsCollector) {
                eventListener.c = true;
                eventListeners.remove(eventListener);
            }
        }
        // The stored info is rebuilt step by step: a() when p is set, then state 1, then b with
        // its own b field. After that, q is copied from s and r is zeroed.
        q60 playerInfo = c.W;
        if (playerInfo.p) {
            c.W = playerInfo.a();
        }
        q60 idleInfo = c.W.g(1);
        c.W = idleInfo;
        q60 resetInfo = idleInfo.b(idleInfo.b);
        c.W = resetInfo;
        resetInfo.q = resetInfo.s;
        c.W.r = 0L;
        pf analyticsCollector2 = c.q;
        tg0 analyticsHandler = analyticsCollector2.h;
        // The analytics handler must exist here, and the collector's final work is posted to it.
        cn0.o(analyticsHandler);
        analyticsHandler.c(new r3(1, analyticsCollector2));
        bi trackSelector = c.h;
        Object trackSelectorLock = trackSelector.c;
        synchronized (trackSelectorLock) {
            // The spatializer listener exists only on Android level 32 and above. It is removed
            // and its handler is cleared under the selector's lock.
            if (lk0.a >= 32) {
                wh spatializer = trackSelector.h;
                if (spatializer != null) {
                    vh listener = spatializer.d;
                    if (listener != null && spatializer.c != null) {
                        spatializer.a.removeOnSpatializerStateChangedListener(listener);
                        spatializer.c.removeCallbacksAndMessages(null);
                        spatializer.c = null;
                        spatializer.d = null;
                    }
                }
            }
        }
        trackSelector.a = null;
        trackSelector.b = null;
        // The player's own surface reference is released and cleared.
        Surface surface = c.L;
        if (surface != null) {
            surface.release();
            c.L = null;
        }

        int i = qd.b;
        // Marking U last makes the player's later !U guards skip their work.
        c.U = true;

        // The producer is freed after the player has let go of its surface. Then the channel
        // handler is unregistered by passing null.
        surfaceProducer.release();
        eventChannel.a.g(eventChannel.b, null);
        eventSink = null;
    }

    /**
     * Replaces whatever was loaded with a single media item built from url, and starts from
     * initialOffset, which is clamped at 0.
     */
    public final void setDataSource(String url, String userAgent, long initialOffset) {
        q5 mediaSource;

        // The HTTP factory is marked with l, and 15,000 and 20,000 are stored in j and k.
        tg httpFactory = new tg(0);
        httpFactory.l = true;
        httpFactory.j = 15_000;
        httpFactory.k = 20_000;

        // A null user agent, or one that lf0.f0 matches, leaves n untouched.
        if (userAgent != null && !lf0.f0(userAgent)) {
            httpFactory.n = userAgent;
        }

        fh mediaSourceFactory = new fh(new o2(context, httpFactory), new og());

        // The URL is cut with lf0.o0 at '?' and lowercased, so the ".m3u8" test below ignores
        // case.
        String lowercaseUrl = lf0.o0(url, '?').toLowerCase(Locale.ROOT);
        lowercaseUrl.getClass();
        bn clippingBuilder = new bn();

        new pd();
        List emptyList = Collections.EMPTY_LIST;
        p90 emptyTracks = p90.n;
        k10 liveBuilder = new k10();
        n10 requestMetadata = n10.a;
        Uri uri = Uri.parse(url);

        m10 localConfiguration = null;

        String mimeType = null;
        if (uri != null) {
            // Only URLs that pass the tf0.T test for ".m3u8" get the MIME type
            // "application/x-mpegURL". All others carry a null MIME type.
            if (tf0.T(lowercaseUrl, ".m3u8", false)) mimeType = "application/x-mpegURL";
            localConfiguration = new m10(uri, mimeType, null, emptyList, emptyTracks, -9223372036854775807L);
        }

        // The media item has an empty id, default clipping and live settings, and the local
        // configuration built above.
        mediaSource = mediaSourceFactory.b(new p10("", new j10(clippingBuilder), localConfiguration, new l10(liveBuilder), u10.B, requestMetadata));
        if (initialOffset < 0) {
            initialOffset = 0;
        }

        tl player = this.player;
        player.B();
        var internalPlayer = player.k;
        var sources = Collections.singletonList(mediaSource);
        player.B();
        // From here the player's media list is replaced directly. B is incremented before the
        // change and again before the message 29 step below.
        player.i(player.W);
        player.f();
        player.B++;

        var mediaSourceHolders = player.o;
        if (!mediaSourceHolders.isEmpty()) {
            int removedCount = mediaSourceHolders.size();

            // Holders are removed from the end backwards, so earlier indices do not shift during
            // the loop.
            for (int i = removedCount - 1; i >= 0; i--) {
                mediaSourceHolders.remove(i);
            }

            // Drop the removed indices from the shuffle order and shift the rest down
            oc0 shuffleOrder = player.F;
            int[] shuffled = shuffleOrder.b;
            int[] newShuffled = new int[shuffled.length - removedCount];

            int skipped = 0;
            for (int i = 0; i < shuffled.length; i++) {
                int index = shuffled[i];
                if (index >= 0 && index < removedCount) {
                    skipped++;
                } else {
                    // Example: shuffled [2,0,3,1] with removedCount 2 skips 0 and 1 and keeps 2→0
                    // and 3→1, giving [0,1]. Negative entries are copied unchanged.
                    newShuffled[i - skipped] = index >= 0 ? index - removedCount : index;
                }
            }
            player.F = new oc0(newShuffled, new Random(shuffleOrder.a.nextLong()));
        }

        var sourceArrayList = new ArrayList();

        int currentIndex = 0;
        while (currentIndex < sources.size()) {
            var mediaSource2 = sources.get(currentIndex);
            var mediaSourceHolder2 = new t20(mediaSource2, player.p);
            sourceArrayList.add(mediaSourceHolder2);
            // Each new source is wrapped once. The wrapper goes into the list sent to the internal
            // player, and a holder built from its b and a fields goes into the player's list at
            // the same index.
            mediaSourceHolders.add(currentIndex++, new sl(mediaSourceHolder2.b, mediaSourceHolder2.a));
        }

        // The shuffle order is extended by the number of new sources, which is always 1 here.
        player.F = player.F.a(sourceArrayList.size());

        var current = new o70(mediaSourceHolders, player.F);
        boolean isEmpty = current.p();
        int windowCount = current.d;

        // A list that is not empty but has no windows is rejected with ha.
        if (!isEmpty && windowCount <= 0) {
            throw new ha();
        }

        q60 playerInfo = player.n(player.W, current, player.o(current, 0, initialOffset));
        int n = playerInfo.e;

        // Any state other than 1 becomes 4 when the list is empty or has no windows, and otherwise
        // 2. For example, one loaded URL gives state 2, which u reports as buffering.
        if (n != 1) {
            if (current.p() || windowCount <= 0) {
                n = 4;
            } else {
                n = 2;
            }
        }

        q60 playerState = playerInfo.g(n);
        long contentPositionMs = lk0.H(initialOffset);

        // Message 17 carries the new holders, the shuffle order, index 0 and the value lk0.H
        // derives from initialOffset. b() sends it.
        internalPlayer.r.a(17, new vl(sourceArrayList, player.F, 0, contentPositionMs)).b();

        // Counts as changed only when the first period field differs and the old list was not
        // empty.
        boolean isSourceChanged = !player.W.b.a.equals(playerState.b.a)
                && !player.W.a.p();

        player.z(playerState, 0, isSourceChanged, 4, player.g(playerState), -1);

        player.B();
        boolean playWhenReady = player.k();
        // The focus manager is asked with state 2. Its result of -1 maps to 2, and anything else
        // maps to 1, as in the constructor.
        int playerState1 = player.x.d(2, playWhenReady);
        player.y(playerState1, playerState1 == -1 ? 2 : 1, playWhenReady);

        q60 playerInfo2 = player.W;
        // When the state is still 1, it moves to 4 for an empty list or 2 otherwise, and message
        // 29 is sent to the internal handler.
        if (playerInfo2.e == 1) {
            q60 playerInfo5 = playerInfo2.e(null);
            q60 playerInfo3 = playerInfo5.g(playerInfo5.a.p() ? 4 : 2);

            player.B++;

            tg0 playerHandler = internalPlayer.r;
            playerHandler.getClass();

            sg0 message = tg0.b();
            message.a = playerHandler.a.obtainMessage(29);
            message.b();

            player.z(playerInfo3, 1, false, 5, -9223372036854775807L, -1);
        }
        player.s(true);
    }

    /**
     * trackId is "no", "auto" or "group:track", as produced by buildTrackList. A new track list is
     * always sent afterwards through B.
     */
    public final void selectTrack(String trackId, int trackType) {
        tl player = this.player;
        player.B();
        uh trackParameters = player.h.c();
        trackParameters.getClass();

        th parametersBuilder = new th(trackParameters);
        parametersBuilder.a(trackType);

        // "no" passes true for the type, the same value the constructor uses for type 3.
        if (trackId.equals("no")) {
            parametersBuilder.c(trackType, true);
        } else if (trackId.equals("auto")) {
            // "auto" passes true only for type 3 and false for other types, so text and audio
            // differ here.
            parametersBuilder.c(trackType, trackType == 3);
        } else {

            // The id must be two integers separated by ':'. Non-numeric parts throw
            // NumberFormatException, and a single part makes get(1) throw.
            Iterable parts = lf0.l0(trackId, new char[]{':'});
            ArrayList partsList = new ArrayList(la.K(parts));
            for (String part : (Iterable<String>) parts) {
                partsList.add(Integer.valueOf(Integer.parseInt(part)));
            }
            int groupIndex = ((Number) partsList.get(0)).intValue();
            int trackIndex = ((Number) partsList.get(1)).intValue();

            player.B();
            List trackGroups = ((xi0) player.W.i.n).a;
            trackGroups.getClass();

            // The group index counts every group of every type, matching n in buildTrackList. An
            // index outside the list adds no override, but a(trackType) and the earlier steps
            // still apply.
            wi0 trackGroup = (groupIndex >= 0 && groupIndex < trackGroups.size()) ? (wi0) trackGroups.get(groupIndex) : null;
            if (trackGroup != null) {
                parametersBuilder.c(trackType, false);

                // trackIndex is not range-checked here. It goes straight into the override for the
                // group's b field.
                ri0 trackOverride = new ri0(trackGroup.b, trackIndex);

                li0 mediaTrackGroup = trackOverride.a;

                parametersBuilder.a(mediaTrackGroup.c);
                parametersBuilder.p.put(mediaTrackGroup, trackOverride);
            }
        }
        player.u(new uh(parametersBuilder));
        // Type 1 also triggers player.w(), which the constructor calls too.
        if (trackType == 1) {
            player.w();
        }

        player.B();
        xi0 trackInfo = (xi0) player.W.i.n;
        trackInfo.getClass();

        B(trackInfo);
    }

    /**
     * Sends {"error": text}. When the exception has no message, its code j is named. Codes of
     * 1,000,000 or more become "custom error code", and any other unknown code becomes "invalid
     * error code".
     */
    @Override
    public final void A(p60 p60Var) {
        p60Var.getClass();

        String bb2 = p60Var.getMessage();

        if (bb2 == null) {
            // Errors without a message are reported by the name of their code
            int c = p60Var.j;
            bb2 = switch (c) {
                case 2000 -> "ERROR_CODE_IO_UNSPECIFIED";
                case 2001 -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
                case 2002 -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
                case 2003 -> "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE";
                case 2004 -> "ERROR_CODE_IO_BAD_HTTP_STATUS";
                case 2005 -> "ERROR_CODE_IO_FILE_NOT_FOUND";
                case 2006 -> "ERROR_CODE_IO_NO_PERMISSION";
                case 2007 -> "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED";
                case 2008 -> "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE";
                case 3001 -> "ERROR_CODE_PARSING_CONTAINER_MALFORMED";
                case 3002 -> "ERROR_CODE_PARSING_MANIFEST_MALFORMED";
                case 3003 -> "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
                case 3004 -> "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED";
                case 4001 -> "ERROR_CODE_DECODER_INIT_FAILED";
                case 4002 -> "ERROR_CODE_DECODER_QUERY_FAILED";
                case 4003 -> "ERROR_CODE_DECODING_FAILED";
                case 4004 -> "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES";
                case 4005 -> "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED";
                case 5001 -> "ERROR_CODE_AUDIO_TRACK_INIT_FAILED";
                case 5002 -> "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED";
                case 6000 -> "ERROR_CODE_DRM_UNSPECIFIED";
                case 6001 -> "ERROR_CODE_DRM_SCHEME_UNSUPPORTED";
                case 6002 -> "ERROR_CODE_DRM_PROVISIONING_FAILED";
                case 6003 -> "ERROR_CODE_DRM_CONTENT_ERROR";
                case 6004 -> "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED";
                case 6005 -> "ERROR_CODE_DRM_DISALLOWED_OPERATION";
                case 6006 -> "ERROR_CODE_DRM_SYSTEM_ERROR";
                case 6007 -> "ERROR_CODE_DRM_DEVICE_REVOKED";
                case 6008 -> "ERROR_CODE_DRM_LICENSE_EXPIRED";
                case -100 -> "ERROR_CODE_DISCONNECTED";
                case -2 -> "ERROR_CODE_INVALID_STATE";
                case -6 -> "ERROR_CODE_NOT_SUPPORTED";
                case -4 -> "ERROR_CODE_PERMISSION_DENIED";
                case -3 -> "ERROR_CODE_BAD_VALUE";
                case 4006 -> "ERROR_CODE_DECODING_RESOURCES_RECLAIMED";
                case 5004 -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_INIT_FAILED";
                case 5003 -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED";

                case 1002 -> "ERROR_CODE_BEHIND_LIVE_WINDOW";
                case 1003 -> "ERROR_CODE_TIMEOUT";
                case 1004 -> "ERROR_CODE_FAILED_RUNTIME_CHECK";
                case -102 -> "ERROR_CODE_AUTHENTICATION_EXPIRED";
                case -103 -> "ERROR_CODE_PREMIUM_ACCOUNT_REQUIRED";
                case -104 -> "ERROR_CODE_CONCURRENT_STREAM_LIMIT";
                case -105 -> "ERROR_CODE_PARENTAL_CONTROL_RESTRICTED";
                case -106 -> "ERROR_CODE_NOT_AVAILABLE_IN_REGION";
                case -107 -> "ERROR_CODE_SKIP_LIMIT_REACHED";
                case -108 -> "ERROR_CODE_SETUP_REQUIRED";
                case -109 -> "ERROR_CODE_END_OF_PLAYLIST";
                case -110 -> "ERROR_CODE_CONTENT_ALREADY_PLAYING";
                case 7000 -> "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED";
                case 7001 -> "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
                case 1000 -> "ERROR_CODE_UNSPECIFIED";
                case 1001 -> "ERROR_CODE_REMOTE_ERROR";
                default -> c >= 1000000 ? "custom error code"
                        : "invalid error code";
            };
        }
        Map event = Collections.singletonMap("error", bb2);
        event.getClass();

        sendEvent(event);
    }

    /**
     * Sends the audio and text track lists together with whether audio is automatic and the audio
     * language. selectTrack calls this directly after changing parameters.
     */
    @Override
    public final void B(xi0 xi0Var) {
        xi0Var.getClass();

        player.B();
        // Audio selection is automatic unless an audio track override is set
        AbstractCollection overrides = player.h.c().p.values();
        boolean hasAudioOverride = false;
        if (!overrides.isEmpty()) {
            // Stops at the first override whose group type c is 1, which is the type
            // buildTrackList labels as audio.
            xu iterator = ((zu) overrides).listIterator(0);
            while (iterator.hasNext()) {
                if (((ri0) iterator.next()).a.c == 1) {
                    hasAudioOverride = true;
                    break;
                }
            }
        }

        var audioTracks = buildTrackList(xi0Var, 1);
        var subtitleTracks = buildTrackList(xi0Var, 3);

        player.B();
        cp m2 = player.J;

        String ad;
        if (m2 != null) {
            ad = m2.d;
        } else {
            ad = null;
        }

        // The language comes from the player's J format, passed through ni0.a. With no format or
        // no result it becomes "Default".
        String langCode = ni0.a(ad);
        if (langCode == null) langCode = "Default";

        Map event = a00.V(
                new m50("audio", audioTracks),
                new m50("text", subtitleTracks),
                new m50("audioAuto", !hasAudioOverride),
                new m50("audioLanguage", langCode)
        );

        sendEvent(event);
    }

    /**
     * Sends {"playing": isPlaying} every time it is called.
     */
    @Override
    public final void D(boolean isPlaying) {
        Map event = Collections.singletonMap("playing", isPlaying);
        event.getClass();

        sendEvent(event);
    }

    /**
     * Sizes with a zero or negative side are ignored. Otherwise the surface gets the raw size, and
     * Dart gets the width multiplied by c and truncated. For example, 1280 with c 1.5 gives 1920.
     */
    @Override
    public final void h(cl0 videoSize) {
        videoSize.getClass();

        int height = videoSize.b;
        int width = videoSize.a;

        if (width > 0 && height > 0) {
            surfaceProducer.setSize(width, height);
            sendEvent(a00.V(
                    new m50("width", (int) (width * videoSize.c)),
                    new m50("height", height)
            ));
        }
    }

    /**
     * Both flags are always sent: state 2 sets buffering and state 4 sets completed. Any other
     * state sends both as false.
     */
    @Override
    public final void u(int state) {
        Map event = a00.V(
                new m50("buffering", state == 2),
                new m50("completed", state == 4)
        );
        sendEvent(event);
    }

    /**
     * Sends the non-null cue texts joined by newlines under "cues". Cues whose text is null are
     * skipped.
     */
    @Override
    public final void z(qd ad) {

        zu cueList = ad.a;
        var cueTexts = new ArrayList();

        for (var cue : cueList) {
            od textCue = (od) cue;
            CharSequence text = textCue.a;
            String textString = null;
            if (text != null) {
                textString = text.toString();
            }
            if (textString != null) {
                cueTexts.add(textString);
            }
        }

        Map event = Collections.singletonMap("cues", ja.Q(cueTexts, "\n", null, null, null, 62));
        event.getClass();

        sendEvent(event);
    }

    /**
     * Builds the entries for one track type. Each entry holds an id "group:index", a title, a
     * detail, the raw language and a selected flag, and only tracks whose d entry is 4 are
     * included.
     */
    public static final xx buildTrackList(xi0 trackGroups, int trackType) {
        xx list = new xx(10);

        // Index into the full group list, advanced for skipped groups too, so ids stay valid for
        // selectTrack.
        int n = 0;
        // Running number of the tracks listed so far, used for fallback titles
        int trackNumber = 0;

        zu groupsList = trackGroups.a;
        groupsList.getClass();
        int groupCount = groupsList.size();
        for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {

            wi0 trackGroup = (wi0) groupsList.get(groupIndex);

            // Groups of other types still advance n before being skipped.
            if (trackGroup.b.c != trackType) {
                n++;
                continue;
            }

            int numberOfTracks = trackGroup.a;
            for (int i = 0; i < numberOfTracks; i++) {
                if (trackGroup.d[i] != 4) {
                    continue;
                }

                cp trackFormat = trackGroup.b.d[i];
                trackFormat.getClass();

                String label = trackFormat.b;
                String language = trackFormat.d;
                int flags = trackFormat.f;

                // The selected flag comes straight from the group's e array.
                boolean isActiveTrack = trackGroup.e[i];
                m50 args;

                if (trackType == 1) {
                    String langCode = null;
                    if (language != null) {
                        // Underscores become hyphens so Locale.forLanguageTag can read tags like
                        // "pt_BR". A blank tag or "und" is dropped.
                        String trimmed = lf0.q0(language).toString();
                        if (trimmed != null) {
                            langCode = trimmed.replace('_', '-');
                            langCode.getClass();
                            if (lf0.f0(langCode) || langCode.equals("und")) {
                                langCode = null;
                            }
                        }
                    }
                    String languageDisplay = null;
                    if (langCode != null) {
                        // The display name is always in English. For example, "pt-BR" gives
                        // "Portuguese (Brazil)".
                        String parsedLanguage = Locale.forLanguageTag(langCode).getDisplayName(Locale.ENGLISH);
                        if (parsedLanguage != null && !lf0.f0(parsedLanguage)) {
                            languageDisplay = parsedLanguage;
                        }
                    }
                    String customizedLabel = null;
                    if (label != null) {
                        String normalizedLabel = lf0.q0(label).toString();
                        if (normalizedLabel != null && !lf0.f0(normalizedLabel)) {
                            customizedLabel = normalizedLabel;
                        }
                    }

                    // The title prefers the language name, then the trimmed label, then "Audio N",
                    // where N is this track's position among listed tracks.
                    String baseTitle = languageDisplay != null ? languageDisplay : (customizedLabel != null ? customizedLabel : tm.i("Audio ", trackNumber + 1));

                    ArrayList filteredElements = new ArrayList();
                    // The label is added to the detail only if it differs, ignoring case, from
                    // both the title and the tag. Example: language "en", label "English", 6
                    // channels and "audio/ac3" as the first track give "English" with "5.1 · AC-3
                    // · Track 1".
                    if (customizedLabel != null && !customizedLabel.equalsIgnoreCase(baseTitle) && !customizedLabel.equalsIgnoreCase(langCode)) {
                        filteredElements.add(customizedLabel);
                    }

                    if (trackFormat.C == 1) {
                        filteredElements.add("Mono");
                    } else if (trackFormat.C == 2) {
                        filteredElements.add("Stereo");
                    } else if (trackFormat.C == 6) {
                        filteredElements.add("5.1");
                    } else if (trackFormat.C == 8) {
                        filteredElements.add("7.1");
                    } else {
                        int channels = trackFormat.C;
                        // Counts 3 and up that have no name get "N channels". Zero or negative
                        // counts add nothing.
                        if (3 <= channels && channels <= Integer.MAX_VALUE) {
                            filteredElements.add(channels + " channels");
                        }
                    }

                    String mimeLabel = null;
                    String sampleMime = trackFormat.n;
                    if (sampleMime != null) {
                        switch (sampleMime) {
                            // Both E-AC-3 variants map to "E-AC-3", and both DTS types map to
                            // "DTS". Any other type adds no codec label.
                            case "audio/eac3" -> mimeLabel = "E-AC-3";
                            case "audio/ac3" -> mimeLabel = "AC-3";
                            case "audio/mp4a-latm" -> mimeLabel = "AAC";
                            case "audio/mpeg" -> mimeLabel = "MP3";
                            case "audio/opus" -> mimeLabel = "Opus";
                            case "audio/vnd.dts" -> mimeLabel = "DTS";
                            case "audio/vnd.dts.hd" -> mimeLabel = "DTS";
                            case "audio/eac3-joc" -> mimeLabel = "E-AC-3";
                            default -> mimeLabel = null;
                        }
                    }
                    if (mimeLabel != null) {
                        filteredElements.add(mimeLabel);
                    }

                    // Flag bit 8 adds "Commentary", and bit 0x200 adds "Audio description".
                    if ((flags & 8) != 0) {
                        filteredElements.add("Commentary");
                    }

                    if ((flags & 0x200) != 0) {
                        filteredElements.add("Audio description");
                    }

                    filteredElements.add("Track " + (trackNumber + 1));
                    // The LinkedHashSet removes repeated parts but keeps their first order before
                    // they are joined with " · ".
                    LinkedHashSet uniqueElements = new LinkedHashSet(filteredElements);
                    String subtitleText = ja.Q(ja.W(uniqueElements), " \u00b7 ", null, null, null, 62);

                    args = new m50(baseTitle, subtitleText);
                } else {
                    qg0 languagePattern = ni0.a;
                    String trimmedLabel = "";
                    if (label != null) {
                        trimmedLabel = lf0.q0(label).toString();
                        if (trimmedLabel == null) {
                            trimmedLabel = "";
                        }
                    }
                    // The title is tried first from ni0.a on the language, then from ni0.a on the
                    // label. A non-blank label other than "SDH" comes next, and "Unknown language"
                    // is the last fallback.
                    String languageDisplayName = ni0.a(language);
                    if (languageDisplayName == null) {
                        languageDisplayName = ni0.a(trimmedLabel);
                    }
                    String primaryTitle;
                    if (languageDisplayName != null) {
                        primaryTitle = languageDisplayName;
                    } else if (!lf0.f0(trimmedLabel) && !trimmedLabel.equalsIgnoreCase("SDH")) {
                        primaryTitle = trimmedLabel;
                    } else {
                        primaryTitle = "Unknown language";
                    }

                    ArrayList<String> labelElements = new ArrayList<>();
                    labelElements.add(primaryTitle);

                    if (!lf0.f0(trimmedLabel)) {
                        // The label is appended only when ni0.a gives no name for it and tf0.U
                        // finds no match with the last element.
                        boolean shouldAddLabel = ni0.a(trimmedLabel) == null && !tf0.U((String) ja.N(labelElements), trimmedLabel);
                        if (shouldAddLabel) {
                            labelElements.add(trimmedLabel);
                        }
                    }

                    // Either bit of 0x440 adds "SDH", unless some element already matches "SDH" by
                    // lf0.Y with case ignored.
                    boolean containsSdh = (flags & 0x440) != 0;
                    if (containsSdh) {
                        boolean foundSdh = false;
                        if (!labelElements.isEmpty()) {
                            foundSdh = labelElements.stream().anyMatch(element ->
                                    lf0.Y(element, "SDH", true)
                            );
                        }
                        if (!foundSdh) {
                            labelElements.add("SDH");
                        }
                    }

                    // Bit 2 of the format's e field adds "Forced", unless an element already
                    // matches "forced".
                    if ((trackFormat.e & 2) != 0 && !labelElements.stream().anyMatch(element ->
                            lf0.Y(element, "forced", true))) {
                        labelElements.add("Forced");
                    }

                    // "Track N" appears only when there is neither a language name nor a label.
                    if (languageDisplayName == null && lf0.f0(trimmedLabel)) {
                        labelElements.add("Track " + (trackNumber + 1));
                    }

                    LinkedHashSet labelSets = new LinkedHashSet(labelElements);
                    String subtitleText = ja.Q(ja.W(labelSets), " \u00b7 ", null, null, null, 62);

                    // For text tracks the joined parts become the title, and the detail is empty.
                    args = new m50(subtitleText, "");
                }

                String title = (String) args.j;
                String subtitle = (String) args.k;
                String trackId = n + ":" + i;

                Map args2 = a00.V(
                        new m50("id", trackId),
                        new m50("title", title),
                        new m50("detail", subtitle),
                        new m50("language", language),
                        new m50("selected", isActiveTrack)
                );

                list.add(args2);
                // trackNumber advances only for listed tracks, so "Track N" numbering skips
                // filtered tracks.
                trackNumber++;
            }

            n++;
        }

        // After f() and setting l, a list with no entries is replaced by the shared xx.m.
        list.f();
        list.l = true;
        return (list.k > 0) ? list : xx.m;
    }
}
