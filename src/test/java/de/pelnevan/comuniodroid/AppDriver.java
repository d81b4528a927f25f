/*
 * Stands in for the Android launcher and activity manager under Robolectric. Activities live on a
 * stack of controllers kept in step with two parallel lists, the request code and the intent each
 * was started with. launch pushes the first activity, and await calls step again and again: step
 * pushes newly started activities and pops finished ones, passing results down. All waiting goes
 * through waitFor, which idles the main looper while the app's background threads do real work.
 * Static helpers search view trees for texts, dialogs and drawer items.
 */
package de.pelnevan.comuniodroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.GameServer;

/**
 * Runs the app in Robolectric as its launcher would: starts the stand-in server, launches the
 * MAIN/LAUNCHER activity of the manifest, and follows each activity the app starts (handing results
 * back to the activity that asked for them).
 */
public class AppDriver {

    public final GameServer server;
    /**
     * stack, requestCodes and intents are parallel lists: index i of each belongs to the same
     * activity, so every add and remove must touch all three.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * -1 marks an activity started without a result request; step passes results back only for
     * codes of 0 and up.
     */
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();

    public AppDriver() throws Exception {
        server = GameServer.start();
        // a new start of the app: no session left from an earlier run in this JVM
        AppSession.currentUser = null;
        account.CupTab.resetCache();
    }

    /** The launcher intent's activity, created, started and resumed. */
    public Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only the first resolved launcher activity is used; an empty result throws on get(0).
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        main.setComponent(new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name));
        return open(main, -1);
    }

    private Activity open(Intent intent, int requestCode) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        requestCodes.add(requestCode);
        intents.add(intent);
        // setup runs create, start, postCreate, resume and visible, so the returned activity is
        // already on screen.
        controller.setup();
        return controller.get();
    }

    /** Idles the main looper until the condition holds (background tasks run on real threads). */
    public static void waitFor(BooleanSupplier condition) {
        // Twenty seconds in all; the condition is tested after each idle and before the deadline,
        // so a condition that turns true late still passes.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling runs the tasks posted to the main thread, such as results handed over from
            // background threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            try {
                // The short sleep lets the real background threads progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Follows the app until an activity of the given type is on top: starts each activity the app
     * asks for, and hands a finished activity's result back to the one that started it.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T await(Class<T> type) {
        // The one-element array lets the lambda record the activity, because captured locals must
        // be effectively final.
        final Activity[] found = new Activity[1];
        waitFor(() -> {
            try {
                // Each step makes at most one stack change, so a chain of starts and finishes
                // resolves over several polls.
                step();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            Activity top = top();
            // A finishing activity of the right type is skipped, so await waits for one that stays
            // rather than one about to be popped.
            if (top != null && type.isInstance(top) && !top.isFinishing())
                found[0] = top;
            return found[0] != null;
        });
        return (T) found[0];
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void step() throws Exception {
        // First priority: a start-for-result from any activity on the stack, searched from the top
        // down.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ShadowActivity shadow = shadowOf(stack.get(i).get());
            ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
            if (forResult != null && forResult.intent.getComponent() != null) {
                // The same start is also queued on the application's started-activity list;
                // consuming the matching entry keeps the next branch from opening it twice.
                Intent same = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                if (same != null && same.filterEquals(forResult.intent))
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                open(forResult.intent, forResult.requestCode);
                return;
            }
        }
        // Second priority: a plain start, opened with -1 so that no result is sent back.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null && started.getComponent() != null) {
            open(started, -1);
            return;
        }
        // Third priority: the highest finishing activity is popped, only one per step.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (activity.isFinishing()) {
                ShadowActivity shadow = shadowOf(activity);
                int requestCode = requestCodes.get(i);
                // The starting intent is handed to receiveResult, which uses it to find the
                // pending request.
                Intent request = intents.remove(i);
                stack.remove(i);
                requestCodes.remove(i);
                // Only an activity started for a result, with another below it, hands back its
                // result code and data.
                if (requestCode >= 0 && i > 0)
                    shadowOf(stack.get(i - 1).get()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
                // the activity below comes back to the front, as on a device: it is paused and resumed
                if (i == stack.size() && i > 0 && !stack.get(i - 1).get().isFinishing())
                    stack.get(i - 1).pause().resume();
                return;
            }
        }
    }

    /** Picks a drawer item of the main screen, as a tap on it does; false when the menu lacks it (gated). */
    public static boolean openArea(ActivityComunio main, int itemId) {
        // Calls onNavigationItemSelected directly instead of tapping through the drawer, then
        // idles once so the tasks the selection posted run.
        android.view.MenuItem item = ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(itemId);
        if (item == null)
            return false;
        main.onNavigationItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Waits until a dialog on screen shows the text (a progress dialog may come and go first); returns it. */
    public static android.app.Dialog awaitDialog(String text) {
        final android.app.Dialog[] found = new android.app.Dialog[1];
        waitFor(() -> {
            // Every shown dialog is scanned on each poll, and the text need only be contained; if
            // several match, the last one wins.
            for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
                if (dialog.isShowing() && dialog.getWindow() != null
                        && String.join("\n", textsOf(dialog.getWindow().getDecorView())).contains(text))
                    found[0] = dialog;
            return found[0] != null;
        });
        return found[0];
    }

    /** The first view below root (root included) that passes the test, or null. */
    public static View find(View root, java.util.function.Predicate<View> test) {
        // Depth-first in pre-order: root, then the children by index, so the first match in layout
        // order is returned.
        if (test.test(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The first text view below root that shows exactly the text, outside hidden parts, or null. */
    public static View findText(View root, String text) {
        // A view that is INVISIBLE or GONE cuts off its whole subtree.
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The texts a person sees on the activity's window, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        return textsOf(activity.getWindow().getDecorView());
    }

    public static List<String> textsOf(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // As in findText, a hidden view skips its subtree; empty texts are left out of the list.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Prints the screen's visible texts and writes a PNG of it under target/screens. */
    public static void show(Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        for (String text : visibleTexts(activity))
            System.out.println("  " + text);
        View root = activity.getWindow().getDecorView();
        // Before layout the decor view has zero size, and createBitmap would throw, so only the
        // texts are printed then.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            // The file is named after the activity class, so a later call for the same class
            // overwrites the picture.
            try (FileOutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
