package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.torleno.commonandroid.util.PrefUtil;
import com.torleno.neofax.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The start example: plays Android's part for the app under Robolectric. It launches
 * MainActivity, starts each activity that the app asks for, hands each result back to the
 * activity that asked, prints what each screen shows, and stops when the app waits for the user.
 * Run it with the README's start command; its name keeps it out of the test run. Tests drive the
 * app through the same class.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** The running activities, the last one on top, with the request codes they were started for. */
    public final List<Activity> stack = new ArrayList<Activity>();
    final List<Integer> requestCodes = new ArrayList<Integer>();
    /** The simple names of every activity started so far, in order. */
    public final List<String> history = new ArrayList<String>();
    /** The intents that leave the app (a browser, the store), in order. */
    public final List<Intent> outside = new ArrayList<Intent>();
    public boolean print = true;
    String lastScreen = "";
    int dialogsSeen;

    @Test
    public void start() throws Exception {
        // A first start: the app's files from an earlier run are gone, as after a new install.
        new ProcessBuilder("rm", "-rf", "/data/data/com.torleno.neofax").start().waitFor();
        StandInServer server = new StandInServer();
        server.start();
        try {
            pointAppAt(server);
            launch();
        } finally {
            server.stop();
        }
    }

    /** Stores the setting that makes the app use the stand-in servers at this base URL. */
    public static void pointAppAt(StandInServer server) {
        PrefUtil.setValue(RuntimeEnvironment.getApplication(), "server_url_key", 6);
        PrefUtil.setValue(RuntimeEnvironment.getApplication(), "local_server_url_key", server.getBaseUrl());
    }

    /** Starts MainActivity as the launcher does and runs until the app waits for the user. */
    public Activity launch() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
    }

    /** Starts one activity with the given intent and runs until the app waits for the user. */
    public Activity start(Intent intent, int requestCode) {
        try {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            stack.add(activity);
            requestCodes.add(requestCode);
            history.add(activity.getClass().getSimpleName());
            log("== " + activity.getClass().getSimpleName());
            return run();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Lets the app work (main looper and background threads), starts what it asks for and hands
     * results back, until nothing more happens without the user. Returns the activity on top.
     */
    public Activity run() {
        while (true) {
            settle();
            Activity top = top();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                log(">> outside the app: " + next.getAction() + " " + next.getData());
                outside.add(next);
                continue;
            }
            if (next != null) {
                int requestCode = -1;
                ShadowActivity.IntentForResult forResult = top == null ? null
                        : shadowOf(top).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    requestCode = shadowOf(top).getNextStartedActivityForResult().requestCode;
                }
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    for (Activity a : stack) {
                        a.finish();
                    }
                    stack.clear();
                    requestCodes.clear();
                }
                return start(next, requestCode);
            }
            if (top != null && top.isFinishing()) {
                stack.remove(stack.size() - 1);
                int requestCode = requestCodes.remove(requestCodes.size() - 1);
                ShadowActivity shadow = shadowOf(top);
                log("<< " + top.getClass().getSimpleName() + " finished, result " + shadow.getResultCode());
                Activity caller = top();
                if (caller != null && requestCode >= 0) {
                    shadowOf(caller).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
                }
                continue;
            }
            log(top == null ? "-- app closed" : "-- waiting for the user");
            return top;
        }
    }

    /** Clicks the view (a list row through its list) and runs on. */
    public Activity click(View view) {
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        return run();
    }

    /** Clicks the visible view with this text, on the dialog that shows or else on the top screen. */
    public Activity click(String text) {
        View view = find(text);
        if (view == null) {
            throw new AssertionError("no '" + text + "' on\n" + describe());
        }
        return click(view);
    }

    /** The visible view with this text, on the dialog that shows or else on the top screen. */
    public View find(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        return found != null || top() == null ? found : find(top().getWindow().getDecorView(), text);
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the looper and waits while the app changes what it shows, printing each change. */
    void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Activity top = top();
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (; dialogsSeen < shown.size(); dialogsSeen++) {
                StringBuilder sb = new StringBuilder("  dialog:\n");
                texts(shown.get(dialogsSeen).getWindow().getDecorView(), sb);
                log(sb.toString());
            }
            String screen = describe();
            if (!screen.equals(lastScreen)) {
                lastScreen = screen;
                log(screen);
                quietSince = System.currentTimeMillis();
            }
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                    || (top != null && top.isFinishing())
                    || System.currentTimeMillis() - quietSince > 600) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The texts of the top screen and of the dialog on it. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        if (top != null && !top.isFinishing()) {
            sb.append("[").append(top.getClass().getSimpleName()).append("] ").append(top.getTitle()).append("\n");
            texts(top.getWindow().getDecorView(), sb);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("  dialog:\n");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            sb.append("  [edit] ").append(((EditText) view).getText()).append(" (").append(((EditText) view).getHint()).append(")\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(view.isClickable() ? "  [button] " : "  ").append(((TextView) view).getText()).append("\n");
        } else if (view instanceof WebView) {
            sb.append("  [page] ").append(shadowOf((WebView) view).getLastLoadedUrl() != null
                    ? shadowOf((WebView) view).getLastLoadedUrl() : "(html)").append("\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    void log(String text) {
        if (print) {
            System.out.println(text);
        }
    }
}
