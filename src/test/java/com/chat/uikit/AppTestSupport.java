package com.chat.uikit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.chat.stubs.ApiServer;
import com.chat.uikit.chat.ChatActivity;
import com.xinbida.wukongim.WKIM;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the host does for the tests and the start example. */
public final class AppTestSupport {
    public static final File MESSAGES = new File("example/messages.json");

    private AppTestSupport() {
    }

    /** Starts the API server stand-in on loopback and points the app's settings at it; call before the app starts. */
    public static ApiServer startServer(File messages) throws Exception {
        ApiServer server = new ApiServer(messages, new File("example/media"));
        System.setProperty("chat.api_base_url", server.baseUrl());
        System.setProperty("chat.uid", "u1");
        return server;
    }

    /** The data file's messages arrive in the IM SDK, as the IM server's sync would bring them. */
    public static void sync(File messages) throws Exception {
        WKIM.getInstance().getMsgManager().saveSyncMsgs(new String(Files.readAllBytes(messages.toPath()), StandardCharsets.UTF_8));
    }

    /** Runs the main looper, clock included, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Waits until another thread posts to the main looper, and runs nothing (10 s at most). */
    public static void waitForPost() throws InterruptedException {
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
    }

    /** Starts the activity that the app last asked for, as the host would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Class<T> activityClass) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !activityClass.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + activityClass.getSimpleName());
        }
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** The chat screen's message list. */
    public static RecyclerView chatList(ChatActivity chat) {
        return (RecyclerView) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0);
    }
}
