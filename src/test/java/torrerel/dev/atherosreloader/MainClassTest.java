/*
 * Robolectric tests that build MainClass and drive it through its own views: the start-up root
 * check, the reload button with Wi-Fi off or on, the Wi-Fi restart checkbox, a missing module file
 * and the About menu. The phone is a directory tree named by the DEVICE environment variable.
 * setUpPhone resets that tree before every test, and some tests then change it before the activity
 * starts. Because the reload finishes off the main thread, results are awaited by polling the main
 * looper with idleUntil rather than idling it once.
 */
package torrerel.dev.atherosreloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs MainClass as the host starts it, on the phone that stubs/su finds in $DEVICE. */
@RunWith(RobolectricTestRunner.class)
public class MainClassTest {

	/**
	 * If DEVICE is unset, getenv returns null and the File constructor throws
	 * NullPointerException, so every test fails while the class is being built.
	 */
	private final File device = new File(System.getenv("DEVICE"));
	private final File modules = new File(device, "proc/modules");
	private final File moduleFile = new File(device, "system/wifi/ar6000.ko");
	/**
	 * Tests create this marker to stand for a phone without root.
	 */
	private final File unrooted = new File(device, "unrooted");

	/** A rooted phone with the ar6000 module on disk and loaded. */
	@Before
	public void setUpPhone() throws IOException {
		// Deleting first undoes a marker left by an earlier test; deleting a missing file only
		// returns false.
		unrooted.delete();
		moduleFile.getParentFile().mkdirs();
		// createNewFile does nothing when the file already exists, and recreates it after
		// reloadFailsWhenModuleFileIsMissing deleted it.
		moduleFile.createNewFile();
		modules.getParentFile().mkdirs();
		// writeString truncates the file, so each test starts with exactly one loaded module
		// listed whatever a previous reload left.
		Files.writeString(modules.toPath(), "ar6000\n");
	}

	@Test
	public void startShowsChipAndReloadButtonOnRootedPhone() throws Exception {
		MainClass activity = Robolectric.buildActivity(MainClass.class).setup().get();

		ImageView chip = activity.findViewById(R.id.imageView1);
		Button button = activity.findViewById(R.id.button_reload);
		assertEquals(R.drawable.ar6001_chip, shadowOf(chip.getDrawable()).getCreatedFromResId());
		assertEquals(activity.getString(R.string.reload_atheros), button.getText().toString());
		// A false result means the activity was still open after 2 s of polling, which is the
		// rooted case.
		assertFalse("closed although su gave root", idleUntil(activity::isFinishing, 2000));
	}

	@Test
	public void startClosesWithToastWithoutRoot() throws Exception {
		unrooted.createNewFile();
		MainClass activity = Robolectric.buildActivity(MainClass.class).setup().get();

		// The 10 s window gives the failed root check time to post its toast and finish the
		// activity.
		assertTrue("still open without root", idleUntil(activity::isFinishing, 10000));
		assertEquals(activity.getString(R.string.error_root_exit), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reloadWithWifiOffRunsWithoutQuestionAndLoadsModule() throws Exception {
		MainClass activity = startWithWifi(false);
		Button button = activity.findViewById(R.id.button_reload);

		button.performClick();
		// With Wi-Fi off no question is asked, so the latest dialog right after the click is the
		// progress dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertFalse(button.isEnabled());

		awaitReload(button);
		assertEquals(activity.getString(R.string.atheros_restart_ok), ShadowToast.getTextOfLatestToast());
		assertFalse(progress.isShowing());
		// The module list ends exactly as setUpPhone wrote it.
		assertEquals("ar6000\n", Files.readString(modules.toPath()));
		// Wi-Fi was off before the reload and must not be turned on by it.
		assertFalse(wifi(activity).isWifiEnabled());
	}

	@Test
	public void reloadWithWifiOnAsksAndTurnsWifiOnAgainWhenChecked() throws Exception {
		MainClass activity = startWithWifi(true);
		AlertDialog question = clickReloadForQuestion(activity);
		CheckBox restart = question.findViewById(R.id.restart_wifi_ck);
		assertEquals(activity.getString(R.string.wifi_on), shadowOf(question).getMessage().toString());
		// The restart checkbox starts checked, so accepting without touching it restarts Wi-Fi.
		assertTrue(restart.isChecked());

		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitReload(activity.findViewById(R.id.button_reload));
		assertEquals(activity.getString(R.string.atheros_restart_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(wifi(activity).isWifiEnabled());
	}

	@Test
	public void reloadWithWifiOnLeavesWifiOffWhenUnchecked() throws Exception {
		MainClass activity = startWithWifi(true);
		AlertDialog question = clickReloadForQuestion(activity);
		((CheckBox) question.findViewById(R.id.restart_wifi_ck)).setChecked(false);

		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitReload(activity.findViewById(R.id.button_reload));
		assertFalse(wifi(activity).isWifiEnabled());
	}

	@Test
	public void reloadFailsWhenModuleFileIsMissing() throws Exception {
		// Deleting before start leaves the load step nothing to load; setUpPhone restores the file
		// for the next test.
		moduleFile.delete();
		MainClass activity = startWithWifi(false);
		Button button = activity.findViewById(R.id.button_reload);

		button.performClick();
		awaitReload(button);
		assertEquals(activity.getString(R.string.atheros_restart_ko), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutFromMenuShowsMessageWithVersion() throws Exception {
		MainClass activity = Robolectric.buildActivity(MainClass.class).setup().get();
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		MenuItem info = menu.findItem(R.id.menu_info);
		assertEquals(activity.getString(R.string.about), info.getTitle().toString());

		assertTrue(activity.onOptionsItemSelected(info));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// The expected text is the about message with its __VERSION__ placeholder replaced by
		// app_version.
		String expected = activity.getString(R.string.about_msg)
				.replace("__VERSION__", activity.getString(R.string.app_version));
		assertEquals(activity.getString(R.string.about), shadowOf(about).getTitle().toString());
		assertEquals(expected, ((TextView) shadowOf(about).getView()).getText().toString());
	}

	private MainClass startWithWifi(boolean enabled) {
		MainClass activity = Robolectric.buildActivity(MainClass.class).setup().get();
		// The state is set through the shadowed WifiManager after setup, and the reload click
		// reads it.
		wifi(activity).setWifiEnabled(enabled);
		return activity;
	}

	private static WifiManager wifi(Context context) {
		return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	private static AlertDialog clickReloadForQuestion(MainClass activity) {
		activity.findViewById(R.id.button_reload).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(question.isShowing());
		return question;
	}

	/** The reload posts its result to the main looper; the reconnect may wait 3 s an attempt. */
	private static void awaitReload(Button button) throws InterruptedException {
		// 15 s leaves room for several 3 s reconnect attempts before the re-enabled button is
		// taken as the end of the reload.
		assertTrue("reload did not end", idleUntil(button::isEnabled, 15000));
	}

	/**
	 * Each round runs the main looper's queued tasks, checks the condition, then sleeps 20 ms so
	 * background threads can progress. It returns true as soon as the condition holds and false at
	 * the deadline. For example, 2000 ms gives about 100 rounds.
	 */
	private static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
