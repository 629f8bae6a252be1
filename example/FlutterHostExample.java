import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.sylania.flutteropengl.FlutteropenglPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start: plays the part of Flutter's engine and of the Dart app that uses the plugin, with
 * Robolectric as the Android host. It opens the app as a phone would, attaches the plugin, then
 * sends each call of the file named by -Dcalls, one a line: method {json arguments}.
 *
 * mvn -q test -Dtest=FlutterHostExample -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {
    private static final String CHANNEL = "com.example/flutteropengl";
    // Straight to the process's stderr, where the native stand-in writes, so the lines keep their order.
    private static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.err), true);

    @Test
    public void run() throws Exception {
        // The app opens: its activity runs in front, and the engine attaches the plugin.
        Application context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = activity.getComponentName();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        BinaryMessenger messenger = new BinaryMessenger();
        FlutteropenglPlugin plugin = new FlutteropenglPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, messenger, new TextureRegistry()));
        plugin.onAttachedToActivity(() -> activity);
        messenger.listen(CHANNEL + ".events", null, event -> out.println("event " + event));

        // Dart's part: each call by channel name.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty()) continue;
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            Object arguments = space < 0 ? null : fromJson(new JSONTokener(line.substring(space + 1)).nextValue());
            messenger.invokeMethod(CHANNEL, method, arguments, new MethodChannel.Result() {
                public void success(Object result) {
                    out.println(method + " -> " + result);
                }

                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    out.println(method + " -> error " + errorCode + " " + errorMessage);
                }

                public void notImplemented() {
                    out.println(method + " -> notImplemented");
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What Flutter's codec delivers for a JSON value: Maps, Lists, Integer, Long, Double, Boolean, String. */
    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
