/*
 * Bridges a Flutter app to native OpenGL texture renderers and to a native audio engine reached
 * through JNIUtils, and keeps playlist navigation state in static fields. Calls arrive on one
 * MethodChannel and onMethodCall dispatches them by name. It reads loosely typed arguments through
 * getters that turn a missing or mistyped value into -1, -1.0 or an empty string, and it answers
 * each call once. Events go the other way through callDartMethod. When an activity is known and
 * the app's package has a running task, the event is posted on the main thread to the EventChannel
 * sink as a map of event ordinal and parameter. Otherwise a subset of events is sent as an intent
 * to an audio service. Either registerWith or onAttachedToEngine must run first, because both
 * create the channels, set the texture registry and context, and call
 * JNIUtils.justInitToLoadLibrary.
 */
package com.sylania.flutteropengl;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.LongSparseArray;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Flutter plugin for OpenGL texture rendering and the native audio engine.
 */
public class FlutteropenglPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    private static final String TAG = FlutteropenglPlugin.class.getSimpleName();
    /**
     * The most recently constructed plugin. callDartMethod is static and reaches the context and
     * sendSetMediaToAudioService through this field, so it must not run before a plugin has been
     * constructed.
     */
    static FlutteropenglPlugin instance;
    // Flutter Application Context
    private Context mContext;
    // Flutter MethodChannel
    private MethodChannel channel;

    // Flutter EventChannel
    private EventChannel eventChannel;
    /**
     * Static, so only one Dart listener is held at a time. The newest onListen replaces it, and
     * onCancel sets it back to null, which makes callDartMethod drop Dart-bound events instead of
     * queueing them.
     */
    private static EventChannel.EventSink eventSink;

    /**
     * Set by registerWith and by the attach and reattach callbacks. The detach callbacks leave it
     * unchanged. callDartMethod and sendSetMediaToAudioService both do nothing useful while it is
     * null.
     */
    private static Activity mActivity;
    private final boolean DEBUG_OPENGL_PLUGIN = false;

    // for SurfaceTextures pipeline
    TextureRegistry.SurfaceTextureEntry entry;
    /**
     * Created together with entry on the first createNDK and reused afterwards. Every controller
     * built later is handed this same SurfaceTexture, and every createNDK answers the same entry
     * id.
     */
    SurfaceTexture surfaceTexture;
    /**
     * Maps a Flutter texture id to its renderer controller. setShaderNDK and stopNDK look
     * controllers up here, and stopNDK removes them after stopping.
     */
    final LongSparseArray<OpenGLNDKController> rendersNDK = new LongSparseArray<>();

    private TextureRegistry textures;
    /**
     * This field and event are reset to none on each registration.
     */
    static PlaybackState state;
    static PlaybackEvent event;

    /**
     * Playlist whose list positions serve as song IDs for playID, getNextID, playPrevious and
     * setCurrSongID. It stays null until the first non-empty setNowPlayingList call.
     */
    private static List<NowPlaying> nowPlayingSongs;
    /**
     * -1 means no song selected. It is written by setCurrSongID, playNext, playPrevious and the
     * service branch of callDartMethod's "playID".
     */
    private static int currSongID = -1;
    /**
     * Stored and returned to Dart unchanged. No playback method reads it.
     */
    private static List<NowPlaying> visibleSongs;
    /**
     * Together with currShuffle this selects the branch taken in getNextID. Shuffle takes
     * precedence over every looping mode.
     */
    private static LoopingState currLooping = LoopingState.loopList;
    private static boolean currShuffle = false;

    /**
     * Publishes itself as the static instance. Both registration paths create or receive a plugin,
     * and the last one built is the one callDartMethod uses.
     */
    public FlutteropenglPlugin() {
        instance = this;
    }


    /**
     * Routes a playback or recording event either to Dart or to the audio service. The Dart path
     * is taken only when mActivity and its application context exist and isRunning finds a task of
     * this package. Otherwise the service path is used. Events without a payload carry param -1.
     * For example, ("play", 3) becomes {PlaybackEvent: 4, param: 3}, because play is ordinal 4 in
     * PlaybackEvent.
     */
    public static void callDartMethod(String message, int param) {
        // instance must already exist. mContext serves only as a starting value and is replaced by
        // the activity's application context whenever the Dart path is possible.
        Context context = instance.mContext;
        boolean isAppRunning = false;
        if ((mActivity != null) && (mActivity.getApplicationContext() != null)) {
            context = mActivity.getApplicationContext();
            isAppRunning = isRunning(context);
        } else {
            isAppRunning = false;
        }
        if (isAppRunning) {  // call to Dart
            // With no Dart listener the event is dropped here and not sent to the service either.
            if (eventSink == null) return;

            // EventSink methods have to be called on the platform main thread, so the event is
            // posted to the main looper instead of being sent from the caller's thread.
            Handler mainThread = new Handler(context.getApplicationContext().getMainLooper());
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    // Dart may have cancelled the stream since the check above.
                    if (eventSink == null) return;
                    // The receiving Dart code decodes PlaybackEvent by ordinal. Reordering or
                    // inserting enum constants changes the numbers it receives.
                    switch (message) {
                        case "skipToNext":
                            // Double-brace initialisation creates an anonymous HashMap subclass
                            // per event. The codec sends it as a plain map with the keys
                            // PlaybackEvent and param.
                            eventSink.success(new HashMap<String, Integer>() {{
                                put("PlaybackEvent", PlaybackEvent.skipToNext.ordinal());
                                put("param", -1);
                            }});
                            break;
                        case "skipToPrevious":
                            eventSink.success(new HashMap<String, Integer>() {{
                                put("PlaybackEvent", PlaybackEvent.skipToPrevious.ordinal());
                                put("param", -1);
                            }});
                            break;
                        case "play":
                            eventSink.success(new HashMap<String, Integer>() {{
                                put("PlaybackEvent", PlaybackEvent.play.ordinal());
                                put("param", param);
                            }});
                            break;
                        case "pause":
                            eventSink.success(new HashMap<String, Integer>() {{
                                put("PlaybackEvent", PlaybackEvent.pause.ordinal());
                                put("param", param);
                            }});
                            break;
                        case "playID":
                            eventSink.success(new HashMap<String, Integer>() {{
                                put("PlaybackEvent", PlaybackEvent.playID.ordinal());
                                put("param", param);
                            }});
                            break;
                        case "stop":
                            // "stop" ends the whole process in both branches without emitting an
                            // event, so nothing after this point runs.
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                            break;
                        case "errorSong":
                            eventSink.success(new HashMap<String, Integer>() {{
                                put("PlaybackEvent", PlaybackEvent.errorSong.ordinal());
                                put("param", -1);
                            }});
                            break;
                        case "needNextSong":
                            eventSink.success(new HashMap<String, Integer>() {{
                                put("PlaybackEvent", PlaybackEvent.needNextSong.ordinal());
                                put("param", -1);
                            }});
                            break;
                        case "endOfRecordToConvertCallback":
                            eventSink.success(new HashMap<String, Integer>() {{
                                put("PlaybackEvent", PlaybackEvent.endOfRecordToConvertCallback.ordinal());
                                put("param", -1);
                            }});
                            break;
                        case "encodeRecordingStopped":
                            eventSink.success(new HashMap<String, Integer>() {{
                                put("PlaybackEvent", PlaybackEvent.encodeRecordingStopped.ordinal());
                                put("param", -1);
                            }});
                            break;
                        case "circularBufferRecordingStarted":
                            eventSink.success(new HashMap<String, Integer>() {{
                                put("PlaybackEvent", PlaybackEvent.circularBufferRecordingStarted.ordinal());
                                put("param", -1);
                            }});
                            break;
                        case "circularBufferRecordingStopped":
                            eventSink.success(new HashMap<String, Integer>() {{
                                put("PlaybackEvent", PlaybackEvent.circularBufferRecordingStopped.ordinal());
                                put("param", param);
                            }});
                            break;
                        case "endOfRecordDSPCallback":
                            eventSink.success(new HashMap<String, Integer>() {{
                                put("PlaybackEvent", PlaybackEvent.endOfRecordDSPCallback.ordinal());
                                put("param", -1);
                            }});
                            break;
                        case "endOfSaveCurrentRangeCallback":
                            eventSink.success(new HashMap<String, Integer>() {{
                                put("PlaybackEvent", PlaybackEvent.endOfSaveCurrentRangeCallback.ordinal());
                                put("param", -1);
                            }});
                            break;
                        case "endOfPlayCurrentRangeCallback":
                            eventSink.success(new HashMap<String, Integer>() {{
                                put("PlaybackEvent", PlaybackEvent.endOfPlayCurrentRangeCallback.ordinal());
                                put("param", -1);
                            }});
                            break;

                        // Unknown messages are ignored without any reply.
                        default:
                            break;
                    }
                }
            });
        } else {         // call to service

            // When the UI is not running, only the playback controls, needNextSong, playID and
            // stop are handled. Recording and error events are discarded on this path.
            switch (message) {
                case "skipToNext":
                case "skipToPrevious":
                case "play":
                case "pause":
                case "needNextSong":
                    instance.sendSetMediaToAudioService(message, -1);
                    break;
                case "playID":
                    // The ID is stored before forwarding, so a later getCurrSongID from Dart
                    // reports the song the service was asked to play.
                    currSongID = param;
                    instance.sendSetMediaToAudioService(message, param);
                    break;
                case "stop":
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true as soon as any running task's base activity belongs to a package whose name
     * matches this context's package, ignoring case. Returns false when the list holds no such
     * task.
     */
    public static boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
                return true;
        }

        return false;
    }

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // Registration path for the Registrar-style embedding. It builds a fresh plugin, which
        // also replaces the static instance. It uses the same channel names as onAttachedToEngine
        // and takes the activity directly from the registrar.
        Log.i(TAG, "FlutteropenglPlugin registerWith: *************************************");
        final FlutteropenglPlugin surfaceTexturePlugin = new FlutteropenglPlugin();
        surfaceTexturePlugin.channel = new MethodChannel(registrar.messenger(), "com.example/flutteropengl");
        surfaceTexturePlugin.mContext = registrar.context();
        surfaceTexturePlugin.textures = registrar.textures();
        mActivity = registrar.activity();
        surfaceTexturePlugin.channel.setMethodCallHandler(surfaceTexturePlugin);
        // The event channel name is the method channel name plus ".events", and the Dart side must
        // listen on exactly that name.
        surfaceTexturePlugin.eventChannel = new EventChannel(registrar.messenger(), "com.example/flutteropengl" + ".events");
        surfaceTexturePlugin.eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                Log.i(TAG, "eventChannel.setStreamHandler()   arguments: " + arguments);
                // Stored in the static field, so the most recent listener of any plugin instance
                // receives all events.
                eventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        });

        // Resets the static playback markers. Playlist, current song, looping and shuffle are
        // static too, but they are not reset here and carry over between registrations.
        state = PlaybackState.none;
        event = PlaybackEvent.none;
        JNIUtils.justInitToLoadLibrary();
    }

    /**
     * Attach and reattach both refresh mActivity. That reference is what lets callDartMethod
     * choose the Dart path and lets sendSetMediaToAudioService start the service.
     */
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        mActivity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        mActivity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
    }

    /**
     * Embedding-v2 registration, matching registerWith step for step except that the context comes
     * from the binding and the activity arrives later through onAttachedToActivity.
     */
    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        this.textures = binding.getTextureRegistry();
        this.channel = new MethodChannel(binding.getBinaryMessenger(), "com.example/flutteropengl");
        this.channel.setMethodCallHandler(this);
        this.mContext = binding.getApplicationContext();
        eventChannel = new EventChannel(binding.getBinaryMessenger(), "com.example/flutteropengl" + ".events");
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                Log.i(TAG, "eventChannel.setStreamHandler()   arguments: " + arguments);
                eventSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                eventSink = null;
            }
        });

        state = PlaybackState.none;
        event = PlaybackEvent.none;
        JNIUtils.justInitToLoadLibrary();
    }

    /**
     * Only the method channel and context are released. The event channel, the event sink and the
     * static playlist state stay in place. callDartMethod still works while mActivity is set,
     * because it takes its context from the activity.
     */
    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        this.channel = null;
        this.mContext = null;
    }


    /**
     * Tri-state result: 1 for true, 0 for false, -1 for a missing or non-Boolean value. Callers
     * compare with 1, so anything but an explicit true counts as false.
     */
    private int getBoolean(Object num) {
        if (num instanceof Boolean)
            return ((Boolean) num) ? 1 : 0;
        else
            return -1;
    }

    /**
     * Accepts only a boxed Double. The standard codec decodes a Dart int as Integer or Long, so a
     * width sent as 300 instead of 300.0 comes back as -1.0.
     */
    private double getDouble(Object num) {
        if (num instanceof Double)
            return (double) num;
        else
            return -1.0;
    }

    /**
     * Accepts only a boxed Float and otherwise returns -1.0f.
     */
    private float getFloat(Object num) {
        if (num instanceof Float)
            return (float) num;
        else
            return -1.0f;
    }

    /**
     * Accepts only a boxed Long, which the standard codec produces for Dart ints that do not fit
     * in 32 bits.
     */
    private long getLong(Object num) {
        if (num instanceof Long)
            return (long) num;
        else
            return -1;
    }

    /**
     * Accepts only a boxed Integer. A Dart int above 2147483647 arrives as Long and turns into -1
     * here, the same value as a missing argument.
     */
    private int getInt(Object num) {
        if (num instanceof Integer)
            return (int) num;
        else
            return -1;
    }

    /**
     * Anything that is not a String, including null, becomes the empty string, so callers never
     * receive null from this getter.
     */
    private String getString(Object str) {
        if (str instanceof String)
            return str.toString();
        else
            return "";
    }

    /**
     * Ordinals are the event codes sent to Dart: none 0, needNextSong 1, skipToNext 2,
     * skipToPrevious 3, play 4, pause 5, stop 6, playID 7, and errorSong last at 15.
     */
    enum PlaybackEvent {
        none,
        needNextSong,
        skipToNext,
        skipToPrevious,
        play,
        pause,
        stop,
        playID,
        circularBufferRecordingStarted, circularBufferRecordingStopped, endOfRecordDSPCallback,
        encodeRecordingStopped,
        endOfRecordToConvertCallback,
        endOfPlayCurrentRangeCallback, endOfSaveCurrentRangeCallback,
        errorSong
    }

    enum PlaybackState {
        none,
        stopped,
        paused,
        playing,
        buffering,
        connecting
    }

    /**
     * setLooping indexes this enum by the ordinal Dart sends: loopList 0, loopSong 1,
     * stopAtSongEnd 2, stopAtListEnd 3.
     */
    enum LoopingState {
        loopList,
        loopSong,
        stopAtSongEnd,
        stopAtListEnd
    }

    /**
     * One playlist row as exchanged with Dart. isAlreadyListened is mutable because playID,
     * setCurrSongID and the shuffle round reset in getNextID all change it in place.
     */
    private static class NowPlaying {
        String ID;
        String songFileName;
        String album;
        String title;
        String artist;
        boolean isAlreadyListened;
        String duration;

        NowPlaying(String ID, String songFileName, String album, String title, String artist, boolean isAlreadyListened, String duration) {
            this.ID = ID;
            this.songFileName = songFileName;
            this.album = album;
            this.title = title;
            this.artist = artist;
            this.isAlreadyListened = isAlreadyListened;
            this.duration = duration;
        }
    }

    /**
     * Only fileName reaches the native engine. A null name does nothing, but the empty string that
     * getString returns for a missing argument is still forwarded.
     */
    private void playFile(String fileName, String docId) {
        if (fileName != null) {
            JNIUtils.nativeAudioEnginePlayFile(fileName);
        }
    }

    /**
     * docId is parsed as a content Uri and opened read-only. The native engine receives a
     * duplicate of the descriptor, and the original is closed. Any failure is printed and returns
     * false.
     */
    private boolean playFileFD(String fileName, String docId) {

        // If the resolver cannot open the Uri or returns no descriptor, the exception is caught
        // below. The dup is a separate descriptor, so closing pfd when the try block ends does not
        // close the one handed to the engine.
        Uri uri = Uri.parse(docId);
        try (ParcelFileDescriptor pfd = mContext.getContentResolver().openFileDescriptor(uri, "r")) {
            JNIUtils.nativeAudioEnginePlayFile(pfd.dup());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Out-of-range IDs, including -1 and any ID while no playlist is set, are ignored without
     * error. A valid ID is marked as listened before playback starts, which excludes it from the
     * current shuffle round.
     */
    private void playID(int ID) {
        if (nowPlayingSongs != null && ID >= 0 && ID < nowPlayingSongs.size()) {
            nowPlayingSongs.get(ID).isAlreadyListened = true;
            playFile(nowPlayingSongs.get(ID).songFileName, nowPlayingSongs.get(ID).songFileName);
        }
    }

    /**
     * currSongID changes only when a next song exists. When getNextID gives -1, the current ID is
     * kept and playID(-1) plays nothing. For example, with loopList, 3 songs and current 2, it
     * selects and plays 0.
     */
    private void playNext() {
        int i = getNextID();
        if (i != -1) setCurrSongID(i);
        playID(i);
    }

    /**
     * Steps back with wrap-around: from 0 in a 5-song list it goes to 4, and from -1 (nothing
     * played yet) it also goes to 4. With no list or an empty list it ends at -1 and plays nothing.
     */
    private void playPrevious() {
        int i = (getCurrSongID() - 1);
        if (i < 0) i = (nowPlayingSongs == null) ? -1 : (nowPlayingSongs.size() - 1);
        setCurrSongID(i);
        playID(i);
    }

    private static int getCurrSongID() {
        return currSongID;
    }

    private static void setCurrSongID(int id) {
        currSongID = id;
    }

    /**
     * Picks the next index without playing it. An absent or empty playlist gives -1, and shuffle
     * overrides the looping mode. This may change playlist flags, because a shuffle round that is
     * used up resets every isAlreadyListened.
     */
    private static int getNextID() {

        if (nowPlayingSongs == null || nowPlayingSongs.isEmpty()) return -1;

        if (currShuffle) {
            int nextSongID;
            List<Integer> tmpList = new ArrayList<>();
            // fill tmpList
            for (int x = 0; x < nowPlayingSongs.size(); x++) if (!nowPlayingSongs.get(x).isAlreadyListened) tmpList.add(x);
            // Every song has been heard, so all flags are cleared and every index is eligible
            // again, starting a new shuffle round.
            if (tmpList.isEmpty()) {  // start over
                for (int x = 0; x < nowPlayingSongs.size(); x++) {
                    nowPlayingSongs.get(x).isAlreadyListened = false;
                    tmpList.add(x);
                }
            }
            // A new Random is seeded from the clock on each call. nextInt(n) gives a value from 0
            // to n-1, which indexes into the list of unplayed positions, not into the playlist
            // itself.
            int id = new Random(System.currentTimeMillis()).nextInt(tmpList.size());
            if (id < 0 || id >= tmpList.size()) return -1;
            nextSongID = tmpList.get(id);
            return nextSongID;
        } else if (currLooping == LoopingState.loopSong) {
            return getCurrSongID();
        } else if (currLooping == LoopingState.loopList) {
            // Wraps past the end. With 5 songs, current 4 gives 0, and current -1 gives 0 as well.
            int nextSongID = getCurrSongID() + 1;
            if (nextSongID >= nowPlayingSongs.size()) nextSongID = 0;
            return nextSongID;
        } else if (currLooping == LoopingState.stopAtSongEnd) {
            // No automatic advance, even if the playlist has more songs.
            return -1;
        } else if (currLooping == LoopingState.stopAtListEnd) {
            // With 5 songs, current 3 gives 4, while current 4 falls through to the final -1.
            int nextSongID = getCurrSongID() + 1;
            if (nextSongID < nowPlayingSongs.size()) return nextSongID;
        }
        return -1;
    }

    /**
     * A null or empty list is ignored and the previous visible list is kept. Otherwise the stored
     * list is cleared and refilled with the given rows.
     */
    private static void setVisibleList(List<NowPlaying> songsList) {
        if (songsList != null && songsList.size() != 0) {
            if (visibleSongs == null) {
                visibleSongs = new ArrayList<>();
            } else {
                visibleSongs.clear();
            }
            visibleSongs.addAll(songsList);
        }
    }

    /**
     * A null or empty list leaves the playlist untouched. With keep set, rows are appended, so
     * after 3 songs an append of 2 adds indices 3 and 4. Without keep the list is replaced, but
     * currSongID is not reset, so it may now point at a different song or past the end.
     */
    private static void setNowPlayingList(List<NowPlaying> songsList, boolean keep) {
        if (songsList != null && songsList.size() != 0) {
            if (nowPlayingSongs == null) {
                nowPlayingSongs = new ArrayList<>();
            } else {
                if (!keep) {
                    nowPlayingSongs.clear();
                }
            }
            nowPlayingSongs.addAll(songsList);
        }
    }

    /**
     * Sends an explicit intent to the audio service component with the event name in
     * "fromFlutterOpenglPlugin" and the ID in "args". Without an activity nothing is sent. On
     * Android O and newer the service is started as a foreground service, so it has to promote
     * itself to the foreground shortly after starting.
     */
    public void sendSetMediaToAudioService(String from, int ID) {
        Intent intent = new Intent();

        intent.setComponent(new ComponentName("com.example.selenium", "com.ryanheise.audioservice.AudioService"));
        intent.putExtra("fromFlutterOpenglPlugin", from);
        intent.putExtra("args", ID);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (mActivity != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mActivity.getApplicationContext().startService(intent);
            } else {
                mActivity.getApplicationContext().startForegroundService(intent);
            }
        }
    }

    /**
     * Flutter method handler
     * This is where Flutter's MethodChannel calls are received
     *
     * @param methodCall to be executed
     * @param result     callback to return result to MethodChannel
     */
    @Override
    public void onMethodCall(MethodCall methodCall, final MethodChannel.Result result) {

        // Holds the reply for every case that breaks out of the switch. Cases that return early
        // have already answered through result.
        Object empty_ret;

        // Cases that read keys need the call to carry a map argument. Cases such as getCpuUsage or
        // getCurrSongID never touch it.
        Map<String, Object> arguments = methodCall.arguments();
        switch (methodCall.method) {



            // Answers the texture id that a Flutter Texture widget must use. Width and height go
            // through getDouble, so Dart has to send them as doubles. A missing or integer value
            // becomes -1 and is only logged.
            case "createNDK": {
                if (entry == null) {
                    // Get a SurfaceTextureEntry for rendering Textures by Flutter.
                    entry = textures.createSurfaceTexture();
                    surfaceTexture = entry.surfaceTexture();
                }
                int width = (int) getDouble(arguments.get("width"));
                int height = (int) getDouble(arguments.get("height"));

                // Optional shader inputs. A missing drawingFunction becomes -1, a missing
                // customShader becomes "", and each missing funcParam becomes -1.0.
                int drawingFunction = getInt(arguments.get("drawingFunction"));
                String customShader = getString(arguments.get("customShader"));

                double funcParam1 = getDouble(arguments.get("funcParam1"));
                double funcParam2 = getDouble(arguments.get("funcParam2"));
                double funcParam3 = getDouble(arguments.get("funcParam3"));
                double funcParam4 = getDouble(arguments.get("funcParam4"));
                double funcParam5 = getDouble(arguments.get("funcParam5"));
                double funcParam6 = getDouble(arguments.get("funcParam6"));
                double funcParam7 = getDouble(arguments.get("funcParam7"));
                double funcParam8 = getDouble(arguments.get("funcParam8"));
                double funcParam9 = getDouble(arguments.get("funcParam9"));
                double funcParam10 = getDouble(arguments.get("funcParam10"));
                double funcParam11 = getDouble(arguments.get("funcParam11"));
                double funcParam12 = getDouble(arguments.get("funcParam12"));
                double funcParam13 = getDouble(arguments.get("funcParam13"));
                double funcParam14 = getDouble(arguments.get("funcParam14"));
                double funcParam15 = getDouble(arguments.get("funcParam15"));

                if (width == -1) Log.i(TAG, "onMethodCall: width not passed corrected");
                if (height == -1) Log.i(TAG, "onMethodCall: height not passed corrected");

                final OpenGLNDKController r = new OpenGLNDKController(surfaceTexture, drawingFunction, customShader, funcParam1, funcParam2, funcParam3, funcParam4,
                        funcParam5, funcParam6, funcParam7, funcParam8, funcParam9, funcParam10, funcParam11, funcParam12, funcParam13, funcParam14, funcParam15, width, height);
                // Because entry is reused, this put replaces any controller already stored under
                // the same id.
                rendersNDK.put(entry.id(), r);
                empty_ret = entry.id();
                break;
            }

            case "setShaderNDK": {
                // Dart sends back the id answered by createNDK. The codec decodes it as Integer
                // while it fits in 32 bits, which is what getInt accepts.
                long textureId = getInt(arguments.get("textureId"));
                int drawingFunction = getInt(arguments.get("drawingFunction"));
                String customShader = getString(arguments.get("customShader"));
                if (textureId == -1)
                    Log.i(TAG, "onMethodCall: textureId not passed corrected");

                double funcParam1 = getDouble(arguments.get("funcParam1"));
                double funcParam2 = getDouble(arguments.get("funcParam2"));
                double funcParam3 = getDouble(arguments.get("funcParam3"));
                double funcParam4 = getDouble(arguments.get("funcParam4"));
                double funcParam5 = getDouble(arguments.get("funcParam5"));
                double funcParam6 = getDouble(arguments.get("funcParam6"));
                double funcParam7 = getDouble(arguments.get("funcParam7"));
                double funcParam8 = getDouble(arguments.get("funcParam8"));
                double funcParam9 = getDouble(arguments.get("funcParam9"));
                double funcParam10 = getDouble(arguments.get("funcParam10"));
                double funcParam11 = getDouble(arguments.get("funcParam11"));
                double funcParam12 = getDouble(arguments.get("funcParam12"));
                double funcParam13 = getDouble(arguments.get("funcParam13"));
                double funcParam14 = getDouble(arguments.get("funcParam14"));
                double funcParam15 = getDouble(arguments.get("funcParam15"));

                // When no controller is registered for the id, an error is answered and setShader
                // is skipped.
                if (rendersNDK == null
                        || textureId < rendersNDK.size() - 1
                        || rendersNDK.get(textureId) == null) {
                    result.error("setShaderNDK error", "rendersNDK=null", null);
                    return;
                }
                rendersNDK.get(textureId).setShader(drawingFunction, customShader, funcParam1, funcParam2, funcParam3, funcParam4,
                        funcParam5, funcParam6, funcParam7, funcParam8, funcParam9, funcParam10, funcParam11, funcParam12, funcParam13, funcParam14, funcParam15);
                empty_ret = textureId;
                break;
            }

            case "stopNDK":
                // An unknown id answers an error. Otherwise the controller is stopped before being
                // removed, so its entry is gone only after the stop has happened.
                long textureId = getInt(arguments.get("textureId"));
                if (textureId == -1)
                    Log.i(TAG, "onMethodCall: textureId not passed corrected");
                if (rendersNDK.get(textureId) == null) {
                    result.error("stopNDK error", "rendersNDK=null", null);
                    return;
                }
                rendersNDK.get(textureId).stop();
                rendersNDK.remove(textureId);
                empty_ret = true;
                break;



            // Lets Dart trigger the same routing native code uses. A missing intParam is passed on
            // as -1.
            case "callDartMethod":
                String message = getString(arguments.get("message"));
                int param = getInt(arguments.get("intParam"));
                FlutteropenglPlugin.callDartMethod(message, param);
                empty_ret = true;
                break;

            // Each missing setting is forwarded to the engine as -1.
            case "initAudio":
                JNIUtils.nativeAudioEngineInit(
                        getInt(arguments.get("freq")),
                        getInt(arguments.get("devPeriod")),
                        getInt(arguments.get("devBuffer")),
                        getInt(arguments.get("audioMode"))
                );
                empty_ret = true;
                break;

            // The reply is the value returned by the native getter.
            case "getDefPeriod":
                JNIUtils.nativeAudioEngineGetDefPeriod();
                empty_ret = JNIUtils.nativeAudioEngineGetDefPeriod();
                break;

            case "getPeriod":
                JNIUtils.nativeAudioEngineGetPeriod();
                empty_ret = JNIUtils.nativeAudioEngineGetPeriod();
                break;

            case "getBuffer":
                empty_ret = JNIUtils.nativeAudioEngineGetBuffer();
                break;

            case "getDefBuffer":
                empty_ret = JNIUtils.nativeAudioEngineGetDefBuffer();
                break;

            case "nativeAudioEngineResetBufferAndPeriod":
                JNIUtils.nativeAudioEngineResetBufferAndPeriod();
                empty_ret = true;
                break;

            case "getCpuUsage":
                empty_ret = JNIUtils.nativeAudioEngineGetCpuUsage();
                break;

            // Each row must supply a non-null Boolean isAlreadyListened. A missing value throws
            // during unboxing before setNowPlayingList runs, so the stored playlist stays
            // unchanged.
            case "setNowPlayingList": {
                List<Map> l = (List) arguments.get("songsList");
                if (l == null || l.isEmpty()) {
                    result.error("Not valid playlist to set!", null, null);
                    return;
                }
                // A missing or non-Boolean "append" counts as false, which replaces the playlist
                // instead of extending it.
                boolean append = getBoolean(arguments.get("append")) == 1;
                List<FlutteropenglPlugin.NowPlaying> songsList = new ArrayList<>();
                for (Map n : l) {
                    songsList.add(new FlutteropenglPlugin.NowPlaying((String) n.get("ID"), (String) n.get("songFileName"), (String) n.get("album"), (String) n.get("title"), (String) n.get("artist"),
                            (boolean) n.get("isAlreadyListened"), (String) n.get("duration")));
                }
                setNowPlayingList(songsList, append);
                empty_ret = true;
                break;
            }

            // Rows are converted the same way as for setNowPlayingList, but the visible list is
            // always replaced, never appended to.
            case "setVisibleList": {
                List<Map> l = (List) arguments.get("songsList");
                if (l == null || l.isEmpty()) {
                    result.error("Not valid playlist to set!", null, null);
                    return;
                }
                List<FlutteropenglPlugin.NowPlaying> songsList = new ArrayList<>();
                for (Map n : l) {
                    songsList.add(new FlutteropenglPlugin.NowPlaying((String) n.get("ID"), (String) n.get("songFileName"), (String) n.get("album"), (String) n.get("title"), (String) n.get("artist"),
                            (boolean) n.get("isAlreadyListened"), (String) n.get("duration")));
                }
                setVisibleList(songsList);
                empty_ret = true;
                break;
            }

            // Answers null, not an empty list, when nothing is stored. Otherwise it answers the
            // rows with the same keys setVisibleList accepts, so the data round-trips.
            case "getVisibleList": {
                if (visibleSongs == null || visibleSongs.size() == 0) {
                    result.success(null);
                    return;
                }
                ArrayList<Map> l = new ArrayList<>();
                for (FlutteropenglPlugin.NowPlaying n : visibleSongs) {
                    HashMap item = new HashMap<String, Object>();
                    item.put("ID", n.ID);
                    item.put("songFileName", n.songFileName);
                    item.put("album", n.album);
                    item.put("title", n.title);
                    item.put("artist", n.artist);
                    item.put("isAlreadyListened", n.isAlreadyListened);
                    item.put("duration", n.duration);
                    l.add(item);
                }
                empty_ret = l;
                break;
            }

            // Same shape and null rule as getVisibleList. The isAlreadyListened values reflect
            // what playID, setCurrSongID and shuffle have changed since the list was set.
            case "getNowPlayingList": {
                if (nowPlayingSongs == null || nowPlayingSongs.size() == 0) {
                    result.success(null);
                    return;
                }
                ArrayList<Map> l = new ArrayList<>();
                for (FlutteropenglPlugin.NowPlaying n : nowPlayingSongs) {
                    HashMap item = new HashMap<String, Object>();
                    item.put("ID", n.ID);
                    item.put("songFileName", n.songFileName);
                    item.put("album", n.album);
                    item.put("title", n.title);
                    item.put("artist", n.artist);
                    item.put("isAlreadyListened", n.isAlreadyListened);
                    item.put("duration", n.duration);
                    l.add(item);
                }
                empty_ret = l;
                break;
            }

            // -1 until a song has been selected.
            case "getCurrSongID":
                empty_ret = getCurrSongID();
                break;

            // Any ID is stored, even one out of range or -1. The listened flag is set only for a
            // valid index, and nothing is played.
            case "setCurrSongID":
                int id = getInt(arguments.get("currSongID"));
                setCurrSongID(id);
                if ((nowPlayingSongs != null) && (id >= 0) && (id < nowPlayingSongs.size())) {
                    nowPlayingSongs.get(id).isAlreadyListened = true;
                }
                empty_ret = true;
                break;

            // Dart sends the LoopingState ordinal, for example 3 for stopAtListEnd.
            case "setLooping":
                int looping = getInt(arguments.get("looping"));
                currLooping = LoopingState.values()[looping];
                empty_ret = true;
                break;

            // A missing or non-Boolean value turns shuffle off.
            case "setShuffle":
                currShuffle = getBoolean(arguments.get("shuffle")) == 1;
                empty_ret = true;
                break;

            // A peek that can still change state: in shuffle mode it may reset all listened flags,
            // and the pick is random, so a following playNext can choose a different song.
            case "getNextSongID":
                empty_ret = getNextID();
                break;

            case "playPrevious":
                playPrevious();
                empty_ret = true;
                break;

            // Advances according to shuffle and looping and records the chosen index as the
            // current song.
            case "playNext":
                playNext();
                empty_ret = true;
                break;

            // Plays by playlist index without updating currSongID, so getNextID still steps from
            // the previously selected song.
            case "playFileID": {
                int ID = getInt(arguments.get("id"));
                playID(ID);
                empty_ret = true;
                break;
            }

            case "playFileFD": {
                // A missing "fileDoc" becomes "", and parsing "" gives a Uri that cannot be
                // opened. The failure is printed and the call answers false.
                String fileName = getString(arguments.get("fileName"));
                String sfd = getString(arguments.get("fileDoc"));
                empty_ret = playFileFD(fileName, sfd);
                break;
            }

            // A missing fileName arrives as "" and is still passed to the engine.
            case "playFile": {
                String fileName = getString(arguments.get("fileName"));
                String sfd = getString(arguments.get("fileDoc"));
                playFile(fileName, sfd);
                empty_ret = true;
                break;
            }


            // fadeMs must be an int. A missing value reaches the engine as -1.
            case "play":
                JNIUtils.nativeAudioEnginePlay(
                        getInt(arguments.get("fadeMs"))
                );
                empty_ret = true;
                break;

            case "pause":
                JNIUtils.nativeAudioEnginePause(
                        getInt(arguments.get("fadeMs"))
                );
                empty_ret = true;
                break;

            case "isPlaying":
                empty_ret = JNIUtils.nativeAudioEngineIsPlaying();
                break;

            case "reverseSwitch":
                JNIUtils.nativeAudioEngineReverseSwitch();
                empty_ret = true;
                break;

            case "isReverseEnable":
                empty_ret = JNIUtils.nativeAudioEngineIsReverseEnabled();
                break;

            // The position must be a double. Sending 1 as an int instead of 1.0 reaches the engine
            // as -1.0.
            case "seekPerc":
                JNIUtils.nativeAudioEngineSeekPerc(
                        getDouble(arguments.get("seekPerc"))
                );
                empty_ret = true;
                break;

            // Position in milliseconds, read as a 32-bit int.
            case "seekPositionMs":
                JNIUtils.nativeAudioEngineSeekPosMs(
                        getInt(arguments.get("seekPositionMs"))
                );
                empty_ret = true;
                break;

            case "getLenghtMs":
                empty_ret = JNIUtils.nativeAudioGetLengthMs();
                break;

            case "getPositionMs":
                empty_ret = JNIUtils.nativeAudioGetPositionMs();
                break;

            // Passes the effect name, enable as 1, 0 or -1, the priority, and 31 doubles. Any
            // parameter Dart omits, or sends as an int, arrives as -1.0.
            case "setFX":
                JNIUtils.nativeAudioEffect(
                        getString(arguments.get("FXName")),
                        getBoolean(arguments.get("enable")),
                        getInt(arguments.get("priority")),
                        getDouble(arguments.get("param1")),
                        getDouble(arguments.get("param2")),
                        getDouble(arguments.get("param3")),
                        getDouble(arguments.get("param4")),
                        getDouble(arguments.get("param5")),
                        getDouble(arguments.get("param6")),
                        getDouble(arguments.get("param7")),
                        getDouble(arguments.get("param8")),
                        getDouble(arguments.get("param9")),
                        getDouble(arguments.get("param10")),
                        getDouble(arguments.get("param11")),
                        getDouble(arguments.get("param12")),
                        getDouble(arguments.get("param13")),
                        getDouble(arguments.get("param14")),
                        getDouble(arguments.get("param15")),
                        getDouble(arguments.get("param16")),
                        getDouble(arguments.get("param17")),
                        getDouble(arguments.get("param18")),
                        getDouble(arguments.get("param19")),
                        getDouble(arguments.get("param20")),
                        getDouble(arguments.get("param21")),
                        getDouble(arguments.get("param22")),
                        getDouble(arguments.get("param23")),
                        getDouble(arguments.get("param24")),
                        getDouble(arguments.get("param25")),
                        getDouble(arguments.get("param26")),
                        getDouble(arguments.get("param27")),
                        getDouble(arguments.get("param28")),
                        getDouble(arguments.get("param29")),
                        getDouble(arguments.get("param30")),
                        getDouble(arguments.get("param31"))
                );
                empty_ret = true;
                break;

            // skipStartSilence is true only for an explicit true. The three fade times are ints,
            // and each becomes -1 when missing.
            case "audioEngineParameters":
                JNIUtils.nativeAudioEngineParameters(
                        getBoolean(arguments.get("skipStartSilence")) == 1,
                        getInt(arguments.get("playPauseFadeMs")),
                        getInt(arguments.get("startEndFadeMs")),
                        getInt(arguments.get("crossFadeMs")
                        )
                );
                empty_ret = true;
                break;

            case "scratchStart":
                JNIUtils.nativeAudioScratchStart();
                empty_ret = true;
                break;

            // slidingMs is read as an int, while tick and currPosSec must be sent as doubles.
            case "scratchTick":
                JNIUtils.nativeAudioScratchTick(
                        getInt(arguments.get("slidingMs")),
                        getDouble(arguments.get("tick")),
                        getDouble(arguments.get("currPosSec"))
                );
                empty_ret = true;
                break;

            case "scratchPause":
                JNIUtils.nativeAudioScratchPause(
                        getInt(arguments.get("slidingMs")
                        )
                );
                empty_ret = true;
                break;

            case "scratchEnd":
                JNIUtils.nativeAudioScratchEnd(
                        getInt(arguments.get("slidingMs")
                        )
                );
                empty_ret = true;
                break;

            case "TMP":
                JNIUtils.nativeTMP();
                empty_ret = true;
                break;


            // The exponent must be a double. Otherwise -1.0 is forwarded.
            case "setPow":
                JNIUtils.nativeSetPow(
                        getDouble(arguments.get("param"))
                );
                empty_ret = true;
                break;

            // Answers the primary external storage path as a string.
            case "getExternalStorageDirectory":
                empty_ret = Environment.getExternalStorageDirectory().toString();
                break;

            // Uses the engine context, which onDetachedFromEngine sets to null.
            case "getCacheDirectory":
                empty_ret = mContext.getCacheDir().toString();
                break;

            // Answers notImplemented and returns, so the call is not also answered with success
            // below.
            default:
                result.notImplemented();
                return;
        }

        /* Send the result back to Flutter */
        result.success(empty_ret);
    }


}
