/*
 * Drives FlutteropenglPlugin the way Flutter does. Before each test, attach builds a Robolectric
 * activity, makes the app the front task, attaches the plugin through the stub binding and listens
 * on the events channel, so every event lands in events. Tests send calls through send or ok,
 * which wrap the arguments in a map, invoke the method by channel name into a Reply, and drain the
 * main looper so that work the plugin posted there is done before the reply is read. Audio tests
 * write small WAV files whose data size in bytes equals their length in milliseconds, so lengths
 * and seeks can be checked as exact numbers.
 */
package com.sylania.flutteropengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.TextureRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The plugin as Flutter joins it: attached through the stand-in binding and called by channel
 * name, with replies read from the Result and events from the events channel.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutteropenglPluginTest {
    private static final String CHANNEL = "com.example/flutteropengl";
    private static final String EVENTS = CHANNEL + ".events";

    private Application context;
    private Activity activity;
    private BinaryMessenger messenger;
    /**
     * Every event the plugin sends on EVENTS, in order; tests that check several messages clear it
     * between them.
     */
    private final List<Object> events = new ArrayList<>();

    /** What Flutter's Result received. */
    private static class Reply implements MethodChannel.Result {
        /**
         * kind names the callback that ran last. value holds the success result or, on error, only
         * the error code, which tests compare with strings such as "setShaderNDK error";
         * notImplemented leaves value as it was.
         */
        String kind;
        Object value;

        public void success(Object result) {
            kind = "success";
            value = result;
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            value = errorCode;
        }

        public void notImplemented() {
            kind = "notImplemented";
        }
    }

    /**
     * listen has to come after the plugin has registered its stream handler: the stub messenger
     * looks the handler up by name and would throw NullPointerException on a missing one.
     */
    @Before
    public void attach() {
        context = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        setAppInFront(true);
        messenger = new BinaryMessenger();
        FlutteropenglPlugin plugin = new FlutteropenglPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, messenger, new TextureRegistry()));
        plugin.onAttachedToActivity(() -> activity);
        messenger.listen(EVENTS, null, events::add);
    }

    /**
     * Makes the shadow ActivityManager report either one task based on Activity or none; the
     * callDartMethod tests rely on this to choose between sending an event and starting the audio
     * service.
     */
    private void setAppInFront(boolean inFront) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(context, Activity.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(inFront ? Collections.singletonList(task) : Collections.emptyList());
    }

    /**
     * Reads keyValues as key, value, key, value. An odd count throws
     * ArrayIndexOutOfBoundsException, a repeated key keeps its later value, and no pairs give an
     * empty map rather than null.
     */
    private static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    /** Sends a call by channel name, as Dart does, and runs what it posted to the main looper. */
    private Reply send(String method, Object... keyValues) {
        Reply reply = new Reply();
        messenger.invokeMethod(CHANNEL, method, args(keyValues), reply);
        // Without this, replies or events that the plugin posted to the main looper would still be
        // queued when the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    private Object ok(String method, Object... keyValues) {
        Reply reply = send(method, keyValues);
        // The value goes into the failure message, so a failed call shows its error code.
        assertEquals(method + " -> " + reply.value, "success", reply.kind);
        return reply.value;
    }

    /** A PCM WAV file: mono, 8 bits, 1000 samples a second, so lengthMs bytes of data. */
    private File wav(String name, int lengthMs) throws IOException {
        File file = new File(context.getCacheDir(), name);
        // 44 header bytes, then lengthMs data bytes that stay zero; for 1500 the array is 1544
        // bytes long.
        byte[] b = new byte[44 + lengthMs];
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int t = 0; t < 4; t++) for (int i = 0; i < 4; i++) b[at[t] + i] = (byte) tags[t].charAt(i);
        // Pairs of offset and value: the RIFF size 36 + lengthMs, a fmt size of 16, PCM format 1,
        // 1 channel, 1000 samples a second, 1000 bytes a second, block align 1, 8 bits, and a data
        // size of lengthMs.
        int[][] ints = {{4, 36 + lengthMs}, {16, 16}, {20, 1}, {22, 1}, {24, 1000}, {28, 1000}, {32, 1}, {34, 8}, {40, lengthMs}};
        // Offsets divisible by 4 get four little-endian bytes and the others two; 20 and 32 also
        // write zeros over 22 and 34, so |= keeps the later values intact. For 1500, bytes 4 to 7
        // hold 1536 as 0, 6, 0, 0.
        for (int[] v : ints) for (int i = 0; i < 4 && (i < 2 || v[0] % 4 == 0); i++) b[v[0] + i] |= (byte) (v[1] >> (8 * i));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b);
        }
        return file.getAbsoluteFile();
    }

    /**
     * The title is built from id so songs differ, and duration is a fixed string that the tests
     * never check.
     */
    private static Map<String, Object> song(String id, String fileName, boolean listened) {
        return args("ID", id, "songFileName", fileName, "album", "Album", "title", "Title " + id,
                "artist", "Artist", "isAlreadyListened", listened, "duration", "3:00");
    }

    /** A now-playing list of n songs that are not yet listened. */
    private void songs(int n) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < n; i++) list.add(song(String.valueOf(i), "song" + i, false));
        ok("setNowPlayingList", "songsList", list);
    }

    /**
     * One events-channel message: the PlaybackEvent ordinal and its int param.
     */
    private static Map<String, Integer> event(int playbackEvent, int param) {
        Map<String, Integer> map = new HashMap<>();
        map.put("PlaybackEvent", playbackEvent);
        map.put("param", param);
        return map;
    }

    @Test
    public void attachedPluginAnswersByChannelName() {
        assertEquals(context.getCacheDir().toString(), ok("getCacheDirectory"));
    }

    @Test
    public void registerWithStartsTexturesAndEvents() throws ReflectiveOperationException {
        // As in a new process, where no activity has attached before registerWith
        Field activityField = FlutteropenglPlugin.class.getDeclaredField("mActivity");
        activityField.setAccessible(true);
        // Clears the static activity so that registerWith runs as it would in a new process.
        activityField.set(null, null);
        messenger = new BinaryMessenger();
        FlutteropenglPlugin.registerWith(new PluginRegistry.Registrar(messenger, context, new TextureRegistry(), activity));
        messenger.listen(EVENTS, null, events::add);
        // Width and height go as doubles; the test expects 0 as the first texture's id.
        assertEquals(0L, ok("createNDK", "width", 64.0, "height", 32.0));
        ok("callDartMethod", "message", "play", "intParam", 3);
        // play sent with intParam 3 comes out as event 4 with param 3.
        assertEquals(Collections.singletonList(event(4, 3)), events);
    }

    @Test
    public void createNDKReturnsTextureId() {
        assertEquals(0L, ok("createNDK", "width", 64.0, "height", 32.0, "drawingFunction", 1, "funcParam1", 0.5));
    }

    @Test
    public void setShaderNDKChangesARunningTexture() {
        long id = (Long) ok("createNDK", "width", 64.0, "height", 32.0);
        // textureId goes as an int though createNDK answered a Long; 5 names no texture and
        // answers with an error.
        assertEquals(id, ok("setShaderNDK", "textureId", (int) id, "drawingFunction", 2, "customShader", "void main(){}"));
        assertEquals("setShaderNDK error", send("setShaderNDK", "textureId", 5).value);
    }

    @Test
    public void stopNDKStopsTheTexture() {
        int id = ((Long) ok("createNDK", "width", 64.0, "height", 32.0)).intValue();
        assertEquals(true, ok("stopNDK", "textureId", id));
        // A stopped id is forgotten, so stopping it again or changing its shader both answer with
        // errors.
        assertEquals("stopNDK error", send("stopNDK", "textureId", id).value);
        assertEquals("setShaderNDK error", send("setShaderNDK", "textureId", id).value);
    }

    @Test
    public void initAudioSetsPeriodAndBufferAndResetRestoresDefaults() {
        ok("initAudio", "freq", 48000, "devPeriod", 96, "devBuffer", 384, "audioMode", 0);
        assertEquals(96, ok("getPeriod"));
        assertEquals(384, ok("getBuffer"));
        assertTrue((Double) ok("getCpuUsage") >= 0);
        ok("nativeAudioEngineResetBufferAndPeriod");
        // After the reset, the current period and buffer equal the defaults, whatever initAudio
        // set.
        assertEquals(ok("getDefPeriod"), ok("getPeriod"));
        assertEquals(ok("getDefBuffer"), ok("getBuffer"));
    }

    @Test
    public void playFileAndPlayFileFDLoadTheFile() throws IOException {
        File file = wav("a.wav", 1500);
        ok("playFile", "fileName", file.getPath());
        assertEquals(1500, ok("getLenghtMs"));
        // An empty file name leaves a length of 0, so the playFileFD check below must load the
        // file again to pass.
        ok("playFile", "fileName", "");
        assertEquals(0, ok("getLenghtMs"));
        ok("playFileFD", "fileName", "a.wav", "fileDoc", Uri.fromFile(file).toString());
        assertEquals(1500, ok("getLenghtMs"));
    }

    @Test
    public void transportAndSeek() throws IOException {
        ok("playFile", "fileName", wav("b.wav", 2000).getPath());
        ok("play", "fadeMs", 10);
        assertEquals(true, ok("isPlaying"));
        ok("pause", "fadeMs", 10);
        assertEquals(false, ok("isPlaying"));
        ok("seekPositionMs", "seekPositionMs", 1234);
        assertEquals(1234, ok("getPositionMs"));
        ok("seekPerc", "seekPerc", 25.0);
        // 25.0 percent of 2000 ms gives 500 ms.
        assertEquals(500, ok("getPositionMs"));
    }

    @Test
    public void reverseSwitchFlipsReverse() {
        boolean before = (Boolean) ok("isReverseEnable");
        ok("reverseSwitch");
        assertEquals(!before, ok("isReverseEnable"));
    }

    @Test
    public void effectsAndParametersAnswerTrue() {
        assertEquals(true, ok("setFX", "FXName", "echo", "enable", true, "priority", 1, "param1", 0.5, "param31", 1.0));
        assertEquals(true, ok("setPow", "param", 2.0));
        assertEquals(true, ok("audioEngineParameters", "skipStartSilence", true, "playPauseFadeMs", 5, "startEndFadeMs", 6, "crossFadeMs", 7));
        assertEquals(true, ok("TMP"));
    }

    @Test
    public void scratchMovesThePosition() {
        assertEquals(true, ok("scratchStart"));
        ok("scratchTick", "slidingMs", 20, "tick", 0.1, "currPosSec", 2.5);
        // The position follows currPosSec: 2.5 s reads as 2500 ms.
        assertEquals(2500, ok("getPositionMs"));
        assertEquals(true, ok("scratchPause", "slidingMs", 20));
        assertEquals(true, ok("scratchEnd", "slidingMs", 20));
    }

    @Test
    public void nowPlayingListReplacesAppendsAndRoundTrips() {
        List<Map<String, Object>> first = Arrays.asList(song("a", "a.mp3", false), song("b", "b.mp3", true));
        List<Map<String, Object>> more = Collections.singletonList(song("c", "c.mp3", false));
        ok("setNowPlayingList", "songsList", first);
        ok("setNowPlayingList", "songsList", more, "append", true);
        List<Map<String, Object>> all = new ArrayList<>(first);
        all.addAll(more);
        assertEquals(all, ok("getNowPlayingList"));
        ok("setNowPlayingList", "songsList", more);
        assertEquals(more, ok("getNowPlayingList"));
        // An empty list is refused with that error code, and the list set before it stays.
        assertEquals("Not valid playlist to set!", send("setNowPlayingList", "songsList", new ArrayList<>()).value);
    }

    @Test
    public void visibleListRoundTrips() {
        List<Map<String, Object>> list = Arrays.asList(song("x", "x.mp3", true), song("y", "y.mp3", false));
        ok("setVisibleList", "songsList", list);
        assertEquals(list, ok("getVisibleList"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void currSongIDMarksTheSongListened() {
        songs(3);
        ok("setCurrSongID", "currSongID", 1);
        // The id is an index into the list: song 1 is marked listened and the other two are not.
        assertEquals(1, ok("getCurrSongID"));
        List<Map<String, Object>> list = (List<Map<String, Object>>) ok("getNowPlayingList");
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(list.get(0).get("isAlreadyListened"),
                list.get(1).get("isAlreadyListened"), list.get(2).get("isAlreadyListened")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void playNextPreviousAndFileIDPlayTheListsFiles() throws IOException {
        ok("setNowPlayingList", "songsList", Arrays.asList(song("0", wav("s0.wav", 100).getPath(), false),
                song("1", wav("s1.wav", 200).getPath(), false), song("2", wav("s2.wav", 300).getPath(), false)));
        ok("setShuffle", "shuffle", false);
        ok("setLooping", "looping", 0);
        ok("setCurrSongID", "currSongID", 0);
        // With shuffle off and the list looping, the next song after 0 is 1, and its 200 ms file
        // is loaded.
        ok("playNext");
        assertEquals(1, ok("getCurrSongID"));
        assertEquals(200, ok("getLenghtMs"));
        ok("playPrevious");
        assertEquals(0, ok("getCurrSongID"));
        assertEquals(100, ok("getLenghtMs"));
        ok("playFileID", "id", 2);
        assertEquals(300, ok("getLenghtMs"));
        // playFileID marks the song it plays as listened.
        assertEquals(true, ((List<Map<String, Object>>) ok("getNowPlayingList")).get(2).get("isAlreadyListened"));
    }

    @Test
    public void callDartMethodSendsTheEventWhenTheAppIsInFront() {
        ok("callDartMethod", "message", "playID", "intParam", 2);
        assertEquals(Collections.singletonList(event(7, 2)), events);
    }

    @Test
    public void callDartMethodStartsTheAudioServiceWhenTheAppIsNotRunning() {
        setAppInFront(false);
        // While the app is not in front, each of these five starts the audio service with the
        // message and args -1, and sends no event.
        for (String message : new String[]{"skipToNext", "skipToPrevious", "play", "pause", "needNextSong"}) {
            ok("callDartMethod", "message", message, "intParam", 3);
            Intent intent = shadowOf(context).getNextStartedService();
            assertEquals("com.ryanheise.audioservice.AudioService", intent.getComponent().getClassName());
            assertEquals(message, intent.getStringExtra("fromFlutterOpenglPlugin"));
            assertEquals(-1, intent.getIntExtra("args", 0));
        }
        ok("callDartMethod", "message", "playID", "intParam", 4);
        // playID passes 4 to the service and makes 4 the current id; errorSong starts no service
        // and sends nothing.
        ok("callDartMethod", "message", "errorSong", "intParam", 5);
        assertEquals(Collections.emptyList(), events);
        Intent playID = shadowOf(context).getNextStartedService();
        assertEquals("playID", playID.getStringExtra("fromFlutterOpenglPlugin"));
        assertEquals(4, playID.getIntExtra("args", 0));
        assertNull(shadowOf(context).getNextStartedService());
        assertEquals(4, ok("getCurrSongID"));
    }

    @Test
    public void externalStorageDirectory() {
        assertEquals(Environment.getExternalStorageDirectory().toString(), ok("getExternalStorageDirectory"));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", send("noSuchMethod").kind);
    }

    // The rules that the jobs rest on

    @Test
    public void nextSongIDFollowsTheLoopingMode() {
        songs(3);
        ok("setShuffle", "shuffle", false);
        ok("setCurrSongID", "currSongID", 2);
        ok("setLooping", "looping", 0);  // loopList
        // loopList wraps from the last song, index 2, to 0, and asking for the next id leaves the
        // current one unchanged.
        assertEquals(0, ok("getNextSongID"));
        assertEquals(2, ok("getCurrSongID"));
        ok("setLooping", "looping", 3);  // stopAtListEnd
        // stopAtListEnd gives -1 at the end of the list, yet 2 from 1.
        assertEquals(-1, ok("getNextSongID"));
        ok("setCurrSongID", "currSongID", 1);
        assertEquals(2, ok("getNextSongID"));
        ok("setLooping", "looping", 1);  // loopSong
        // loopSong repeats the current song, and stopAtSongEnd always gives -1.
        assertEquals(1, ok("getNextSongID"));
        ok("setLooping", "looping", 2);  // stopAtSongEnd
        assertEquals(-1, ok("getNextSongID"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void shufflePicksUnheardSongsAndStartsOver() {
        ok("setNowPlayingList", "songsList", Arrays.asList(song("0", "0", true), song("1", "1", false), song("2", "2", true)));
        ok("setShuffle", "shuffle", true);
        // Song 1 is the only one not yet listened, so shuffle picks it every time.
        for (int i = 0; i < 5; i++) assertEquals(1, ok("getNextSongID"));
        // Marking song 1 leaves every song listened, so the list is reset to unheard and any index
        // may come next.
        ok("setCurrSongID", "currSongID", 1);
        int next = (Integer) ok("getNextSongID");
        assertTrue(next >= 0 && next < 3);
        for (Map<String, Object> song : (List<Map<String, Object>>) ok("getNowPlayingList"))
            assertEquals(false, song.get("isAlreadyListened"));
    }

    @Test
    public void playPreviousWrapsToTheEnd() {
        songs(4);
        ok("setCurrSongID", "currSongID", 0);
        // Going back from the first of 4 songs wraps to index 3.
        ok("playPrevious");
        assertEquals(3, ok("getCurrSongID"));
    }

    @Test
    public void argumentReadersAsTheJobsSeeThem() {
        // An int where a double is wanted reads as -1.0
        ok("scratchTick", "slidingMs", 20, "tick", 0.1, "currPosSec", 2);
        // The int 2 reads as -1.0 seconds, so the position is -1000 ms.
        assertEquals(-1000, ok("getPositionMs"));
        // A missing flag reads as false: shuffle off, so the next song follows the list
        songs(3);
        // With no shuffle key, shuffle reads as false, so from 0 the next id is 1.
        ok("setShuffle");
        ok("setLooping", "looping", 0);
        ok("setCurrSongID", "currSongID", 0);
        assertEquals(1, ok("getNextSongID"));
    }

    @Test
    public void eventsForwardTheirParamOrSendMinusOne() {
        List<String> forwarding = Arrays.asList("play", "pause", "playID", "circularBufferRecordingStopped");
        String[] messages = {"skipToNext", "skipToPrevious", "play", "pause", "playID", "errorSong", "needNextSong",
                "endOfRecordToConvertCallback", "encodeRecordingStopped", "circularBufferRecordingStarted",
                "circularBufferRecordingStopped", "endOfRecordDSPCallback", "endOfSaveCurrentRangeCallback",
                "endOfPlayCurrentRangeCallback"};
        for (String message : messages) {
            events.clear();
            ok("callDartMethod", "message", message, "intParam", 9);
            // Only these four forward intParam; every other known message sends -1 in its place.
            int param = forwarding.contains(message) ? 9 : -1;
            // The event number is the message's position in PlaybackEvent, so the names must match
            // that enum's constants.
            assertEquals(message, Collections.singletonList(event(FlutteropenglPlugin.PlaybackEvent.valueOf(message).ordinal(), param)), events);
        }
        events.clear();
        ok("callDartMethod", "message", "unknown", "intParam", 9);
        // A message with no PlaybackEvent sends nothing, yet the call still succeeds.
        assertEquals(Collections.emptyList(), events);
    }
}
