// The app's start command: runs the app in Robolectric as its host would, against the stand-in server.
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Server;

/**
 * Starts the stand-in server (port -Dlaunch.port, default any free one) and the manifest's launcher activity,
 * then runs the steps of -Dlaunch.steps (see README.md), each time waiting for the app's answers, starting the
 * activities it started as the system would, writing a PNG of the screen to target/screens/ (or
 * ${build.dir}/screens/) and printing the texts shown. Not named *Test, so surefire's default run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	/** One activity of the task, with who asked for its result and a new intent waiting for it. */
	private static final class Entry {
		ActivityController<? extends Activity> controller;
		Activity activity, requester;
		IntentForResult start;
		Intent newIntent;
	}

	private final List<Entry> stack = new ArrayList<>();
	private final Context app = RuntimeEnvironment.getApplication();
	private final File dir = new File(System.getProperty("build.dir", "target"), "screens");
	private int shot, toasts;

	@Test
	public void run() throws Exception {
		Server server = Server.start(Integer.getInteger("launch.port", 0));
		System.setProperty("galmebex.api.url", server.url());
		System.setProperty("galmebex.youtube.url", server.url() + "youtube/");
		System.out.println("Stand-in server: " + server.url());
		dir.mkdirs();
		launch(new IntentForResult(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1), null);
		settle();
		for (String step : System.getProperty("launch.steps", "").split(";")) {
			if (step.isBlank() || stack.isEmpty())
				continue;
			System.out.println("> " + step.trim());
			try {
				perform(step.trim().split("\\s+", 3));
			} catch (RuntimeException e) {
				System.out.println("  (cannot: " + e + ")");
			}
			settle();
		}
		server.stop();
	}

	private Entry top() { return stack.get(stack.size() - 1); }

	private void perform(String[] s) {
		List<Dialog> dialogs = dialogs();
		Dialog dialog = dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
		if (s[0].equals("back") && dialog != null)
			dialog.onBackPressed();
		else if (s[0].equals("back"))
			top().activity.onBackPressed();
		else if (s[0].equals("wait")) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(s[1]) * 1000)));
		} else if (s[0].equals("menu")) { // an item of a shown context menu, else of the options menu
			ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : null;
			for (int i = 0; list != null && i < list.getCount(); i++)
				if (list.getItemAtPosition(i) instanceof MenuItem && ((MenuItem) list.getItemAtPosition(i)).getItemId() == id(s[1])) {
					list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
					return;
				}
			shadowOf(top().activity).clickMenuItem(id(s[1]));
		} else if (!s[0].matches("type|click|longclick")) {
			throw new IllegalArgumentException("unknown step " + s[0]);
		} else {
			String[] target = s[1].split("#");
			Class<?> kind = s[0].equals("type") ? EditText.class : View.class;
			View view = roots().stream().flatMap(root -> shown(root, new ArrayList<>()).stream())
					.filter(v -> v.getId() == id(target[0]) && kind.isInstance(v)).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("no view shown with id " + target[0]));
			AdapterView<?> list = target.length > 1 ? (AdapterView<?>) shown(view, new ArrayList<>()).stream() // the list, or the list inside
					.filter(v -> v instanceof AdapterView).findFirst().orElseThrow(() -> new IllegalArgumentException("no list in " + target[0])) : null;
			int at = list == null ? 0 : Integer.parseInt(target[1]);
			View tap = list == null ? view : list.getChildAt(at - list.getFirstVisiblePosition());
			if (s[0].equals("type")) {
				view.requestFocus();
				((EditText) view).setText(s.length > 2 ? s[2] : "");
			} else if (s[0].equals("longclick"))
				tap.performLongClick();
			else if (list == null || tap != null && tap.hasOnClickListeners()) // a row's own listener, as a tap would
				tap.performClick();
			else
				list.performItemClick(tap, at, list.getItemIdAtPosition(at));
		}
	}

	/** Waits for the app's answers and follows its activity starts and finishes, then captures the screen. */
	private void settle() throws Exception {
		do idle(); while (follow());
		if (stack.isEmpty())
			System.out.println("  (the app is closed)");
		else
			capture(top().activity);
	}

	/** Runs the main looper until it and the app's background calls have been quiet for half a second. */
	private static void idle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long quiet = System.nanoTime(), end = quiet + 20_000_000_000L;
		while (System.nanoTime() - quiet < 500_000_000L && System.nanoTime() < end) {
			if (!shadowOf(Looper.getMainLooper()).isIdle() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
				quiet = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Starts what the app started; removes finished activities, delivering results. True if anything changed. */
	private boolean follow() throws Exception {
		boolean changed = false;
		for (IntentForResult next; !stack.isEmpty() && (next = shadowOf(top().activity).getNextStartedActivityForResult()) != null; changed = true)
			launch(next, top().activity);
		List<Entry> gone = stack.stream().filter(e -> e.activity.isFinishing()).collect(Collectors.toList());
		if (gone.isEmpty())
			return changed;
		Entry old = top();
		if (gone.contains(old))
			old.controller.pause();
		stack.removeAll(gone);
		Entry now = stack.isEmpty() || top() == old ? null : top(); // the activity coming back to the front
		if (now != null)
			now.controller.restart();
		for (Entry e : gone)
			if (e.start.requestCode >= 0 && stack.stream().anyMatch(s -> s.activity == e.requester))
				shadowOf(e.requester).receiveResult(e.start.intent, shadowOf(e.activity).getResultCode(), shadowOf(e.activity).getResultIntent());
		if (now != null) {
			if (now.newIntent != null)
				now.controller.newIntent(now.newIntent);
			now.newIntent = null;
			now.controller.resume();
		}
		for (Entry e : gone)
			(e == old ? e.controller.stop() : e.controller).destroy();
		return true;
	}

	/** Starts the activity an intent names as the system would: a new one on top, or an existing singleTop one. */
	private void launch(IntentForResult start, Activity requester) throws Exception {
		Intent intent = start.intent;
		ComponentName name = intent.getComponent();
		if (name == null || !name.getPackageName().equals(app.getPackageName())) { // e.g. a camera or a browser
			System.out.println("  (outside the app, not started: " + intent + ")");
			return;
		}
		System.out.println("  starts " + name.getShortClassName() + (start.requestCode >= 0 ? " for a result" : ""));
		Class<? extends Activity> type = Class.forName(name.getClassName()).asSubclass(Activity.class);
		boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
				|| app.getPackageManager().getActivityInfo(name, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		int at = stack.size() - 1; // the instance that CLEAR_TOP or singleTop reuses, if any
		while (clearTop && at >= 0 && stack.get(at).activity.getClass() != type)
			at--;
		if (at < 0 || stack.get(at).activity.getClass() != type)
			at = stack.size();
		for (int i = clearTop ? at + (singleTop ? 1 : 0) : stack.size(); i < stack.size(); i++)
			stack.get(i).activity.finish();
		if (at == stack.size() - 1 && singleTop)
			top().controller.pause().newIntent(intent).resume();
		else if (at < stack.size() && singleTop)
			stack.get(at).newIntent = intent; // delivered when the activities above it are gone
		if (at < stack.size() && singleTop)
			return;
		Entry old = stack.isEmpty() ? null : top(), e = new Entry();
		if (old != null)
			old.controller.pause();
		e.requester = requester;
		e.start = start;
		e.activity = (e.controller = Robolectric.buildActivity(type, intent)).get();
		stack.add(e);
		e.controller.setup();
		if (old != null)
			old.controller.stop();
	}

	/** Writes the PNG of the activity's window with any shown dialog over it, and prints the texts shown. */
	private void capture(Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		for (Dialog d : dialogs()) {
			View v = d.getWindow().getDecorView();
			canvas.drawColor(0x99000000);
			canvas.translate((bitmap.getWidth() - v.getWidth()) / 2f, (bitmap.getHeight() - v.getHeight()) / 2f);
			v.draw(canvas);
			canvas.setMatrix(null);
		}
		File file = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
		for (View root : roots()) {
			System.out.print(root == decor ? "" : "  -- dialog\n");
			for (View v : shown(root, new ArrayList<>())) {
				CharSequence text = v instanceof TextView ? ((TextView) v).getText() : "";
				text = text.length() == 0 && v instanceof EditText ? "[" + ((EditText) v).getHint() + "]" : text;
				if (text.length() > 0)
					System.out.println("  " + (v.getId() > 0x00FFFFFF ? app.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName())
							+ ": " + text.toString().trim().replace('\n', ' '));
			}
		}
		if (ShadowToast.shownToastCount() > toasts)
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
	}

	/** The shown views from v down, in drawing order. */
	private static List<View> shown(View v, List<View> out) {
		if (v.isShown())
			out.add(v);
		for (int i = 0; v.isShown() && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			shown(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	private static List<Dialog> dialogs() {
		return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
	}

	/** The shown dialogs, topmost first, then the top activity's window. */
	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		for (Dialog d : dialogs())
			roots.add(0, d.getWindow().getDecorView());
		roots.add(top().activity.getWindow().getDecorView());
		return roots;
	}

	private int id(String name) {
		int id = name.startsWith("android:") ? 0 : app.getResources().getIdentifier(name, "id", app.getPackageName());
		if ((id = id != 0 ? id : app.getResources().getIdentifier(name.replace("android:", ""), "id", "android")) == 0)
			throw new IllegalArgumentException("no id named " + name);
		return id;
	}
}
