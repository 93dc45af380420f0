// The app's start command: runs the app in Robolectric as its host would, against the stand-in server.
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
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
	private IntentForResult outside; // the last start of a picker or camera, until it is answered
	private Activity outsideFor;

	@Test
	public void run() throws Exception {
		Server server = Server.start(Integer.getInteger("launch.port", 0));
		System.setProperty("galmebex.api.url", server.url());
		System.setProperty("galmebex.youtube.url", server.url() + "youtube/");
		System.out.println("Stand-in server: " + server.url());
		dir.mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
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

	private void perform(String[] s) throws Exception {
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
			Menu menu = shadowOf(top().activity).getOptionsMenu();
			MenuItem item = menu == null ? null : menu.findItem(id(s[1]));
			if (item == null && id(s[1]) == android.R.id.home) // the action bar's home button
				shadowOf(top().activity).clickMenuItem(android.R.id.home);
			else if (item == null || !item.isVisible())
				throw new IllegalArgumentException("menu item " + s[1] + " is not shown");
			else if (!item.isEnabled())
				throw new IllegalArgumentException("menu item " + s[1] + " is disabled");
			else
				top().activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		} else if (s[0].equals("tab")) {
			ActionBar bar = top().activity.getActionBar();
			int at = Integer.parseInt(s[1]);
			if (bar == null || at < 0 || at >= bar.getTabCount())
				throw new IllegalArgumentException("no tab " + at);
			bar.selectTab(bar.getTabAt(at));
		} else if (s[0].equals("page")) { // moves the pager as a swipe does, its listeners running
			ViewPager pager = (ViewPager) find(s[1], false, ViewPager.class);
			int at = Integer.parseInt(s[2]);
			if (at < 0 || at >= pager.getAdapter().getCount())
				throw new IllegalArgumentException("no page " + at);
			pager.setCurrentItem(at, true);
		} else if (s[0].matches("answer|cancel")) {
			answer(s[0].equals("answer") ? new File(s[1]) : null);
		} else if (!s[0].matches("type|click|longclick|scroll")) {
			throw new IllegalArgumentException("unknown step " + s[0]);
		} else if (s[0].equals("scroll") && !s[1].contains("#") && shown(find(s[1], true, View.class), true, new ArrayList<>()).stream().noneMatch(v -> v instanceof AdapterView)) {
			View view = find(s[1], true, View.class); // e.g. a form's field or button, maybe below the screen
			view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight())); // its scrolling parent moves, as a swipe would
		} else {
			String[] target = s[1].split("#");
			View view = s[0].equals("type") ? find(target[0], false, EditText.class, DatePicker.class) : find(target[0], false, View.class);
			boolean row = target.length > 1 || s[0].equals("scroll");
			AdapterView<?> list = !row ? null : (AdapterView<?>) shown(view, false, new ArrayList<>()).stream() // the list, or the list inside
					.filter(v -> v instanceof AdapterView).findFirst().orElse(null);
			ViewGroup group = list != null || !row ? list : view instanceof ViewGroup ? (ViewGroup) view : null; // a list, or e.g. a radio group
			if (row && group == null || s[0].equals("scroll") && list == null)
				throw new IllegalArgumentException("no list in " + target[0]);
			int count = list != null ? list.getCount() : row ? group.getChildCount() : 1;
			int at = target.length > 1 ? Integer.parseInt(target[1]) : count - 1;
			if (row && (at < 0 || at >= count))
				throw new IllegalArgumentException("no row " + at);
			View tap = !row ? view : list == null ? group.getChildAt(at) : list.getChildAt(at - list.getFirstVisiblePosition());
			if (s[0].equals("type") && view instanceof DatePicker) {
				LocalDate date = LocalDate.parse(s[2]);
				((DatePicker) view).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
			} else if (s[0].equals("type")) {
				view.requestFocus();
				((EditText) view).setText(s.length > 2 ? s[2] : "");
			} else if (s[0].equals("scroll"))
				list.setSelection(at);
			else if (s[0].equals("longclick"))
				tap.performLongClick();
			else if (list == null || tap != null && tap.hasOnClickListeners()) // a row's own listener, as a tap would
				tap.performClick();
			else
				list.performItemClick(tap, at, list.getItemIdAtPosition(at));
		}
	}

	/** The first shown view with the id, of one of the kinds given; on the screen, or also below it. */
	private View find(String name, boolean belowToo, Class<?>... kinds) {
		return roots().stream().flatMap(root -> shown(root, belowToo, new ArrayList<>()).stream())
				.filter(v -> v.getId() == id(name) && Arrays.stream(kinds).anyMatch(kind -> kind.isInstance(v))).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("no view shown with id " + name));
	}

	/**
	 * Answers the last start of a picker or camera as the system does, with the file (null: cancelled): written at
	 * the EXTRA_OUTPUT the app gave, else handed back as a media-store URI whose row gives the file's path.
	 */
	private void answer(File file) throws Exception {
		if (outside == null || top().activity != outsideFor)
			throw new IllegalStateException("nothing outside the app to answer");
		Uri output = outside.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Intent data = null;
		if (file != null && output != null) // the file or media-store row the app gave
			Files.copy(file.toPath(), Paths.get(Media.paths.getOrDefault(output, output.getPath())), StandardCopyOption.REPLACE_EXISTING);
		else if (file != null)
			data = new Intent().setData(Media.add(file));
		IntentForResult asked = outside;
		outside = null;
		top().controller.restart();
		shadowOf(top().activity).receiveResult(asked.intent, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
		if (!top().activity.isFinishing())
			top().controller.resume();
	}

	/** The system's media store: a row for each file handed to the app or scanned for it, giving the file's path. */
	public static class Media extends ContentProvider {
		static final Map<Uri, String> paths = new HashMap<>();

		static Uri add(File file) {
			String type = URLConnection.guessContentTypeFromName(file.getName());
			Uri uri = ContentUris.withAppendedId(type != null && type.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
					: MediaStore.Video.Media.EXTERNAL_CONTENT_URI, paths.size() + 1);
			paths.put(uri, file.getAbsolutePath());
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
				try {
					return new FileInputStream(file);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			return uri;
		}

		@Override public Bundle call(String method, String arg, Bundle extras) { // MediaStore.scanFile of a file URI the app hands on
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(columns);
			if (paths.containsKey(uri))
				cursor.addRow(Arrays.stream(columns).map(c -> c.equals(MediaStore.MediaColumns.DATA) ? paths.get(uri) : null).toArray());
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Waits for the app's answers and follows its activity starts and finishes, then captures the screen. */
	private void settle() throws Exception {
		do idle(); while (follow());
		if (stack.isEmpty())
			System.out.println("  (the app is closed)");
		else
			capture(top().activity);
	}

	/**
	 * Runs the main looper until it, the app's background calls and its image downloads have been quiet for half a
	 * second, moving the clock on for animations (a second at the most: no timer of the app's 10 s and more fires).
	 */
	private void idle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long quiet = System.nanoTime(), end = quiet + 20_000_000_000L, animated = 0;
		while (System.nanoTime() - quiet < 500_000_000L && System.nanoTime() < end) {
			if (!main.isIdle() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || downloading())
				quiet = System.nanoTime();
			main.idle();
			boolean moving = !stack.isEmpty() && roots().stream().anyMatch(View::isDirty); // asks for a frame, as a scroll does
			long frame = moving ? 16 : main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
			if (frame > 0 && animated + frame <= 1000 && !stack.isEmpty()) { // the next frame, drawn as the display does
				main.idleFor(Duration.ofMillis(frame));
				animated += frame;
				draw();
			} else
				Thread.sleep(20);
		}
	}

	/** True while one of the image loader's threads is at work. */
	private static boolean downloading() {
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().equals("BitmapDownloadManager") && t.getState() != Thread.State.WAITING);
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
			System.out.println("  (outside the app, not started: " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "") + ")");
			if (start.requestCode >= 0 && requester == top().activity) { // a picker or camera: the app waits behind it
				outside = start;
				outsideFor = requester;
				top().controller.pause().stop();
			}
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

	/** The top activity's window with any shown dialog over it, drawn as the display does. */
	private Bitmap draw() {
		View decor = top().activity.getWindow().getDecorView();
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
		return bitmap;
	}

	/** Writes the PNG of the activity's window with any shown dialog over it, and prints the texts shown. */
	private void capture(Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = draw();
		File file = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
		for (View root : roots()) {
			System.out.print(root == decor ? "" : "  -- dialog\n");
			for (View v : shown(root, false, new ArrayList<>())) {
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

	/** The shown views from v down, in drawing order: not hidden, and on the screen (or also below it). */
	private static List<View> shown(View v, boolean belowToo, List<View> out) {
		boolean shown = v.isShown() && (belowToo || v.getGlobalVisibleRect(new Rect()));
		if (shown)
			out.add(v);
		for (int i = 0; shown && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			shown(((ViewGroup) v).getChildAt(i), belowToo, out);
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
