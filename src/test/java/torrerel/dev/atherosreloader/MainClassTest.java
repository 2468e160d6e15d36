package torrerel.dev.atherosreloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Runs MainClass as the host starts it, on the phone that stubs/su finds in $DEVICE. */
@RunWith(RobolectricTestRunner.class)
public class MainClassTest {

	private final File device = new File(System.getenv("DEVICE"));
	private final File modules = new File(device, "proc/modules");
	private final File moduleFile = new File(device, "system/wifi/ar6000.ko");
	private final File unrooted = new File(device, "unrooted");

	/** A rooted phone with the ar6000 module on disk and loaded. */
	@Before
	public void setUpPhone() throws IOException {
		unrooted.delete();
		moduleFile.getParentFile().mkdirs();
		moduleFile.createNewFile();
		modules.getParentFile().mkdirs();
		Files.writeString(modules.toPath(), "ar6000\n");
	}

	@Test
	public void startShowsChipAndReloadButtonOnRootedPhone() throws Exception {
		MainClass activity = Robolectric.buildActivity(MainClass.class).setup().get();

		ImageView chip = activity.findViewById(R.id.imageView1);
		Button button = activity.findViewById(R.id.button_reload);
		assertEquals(R.drawable.ar6001_chip, shadowOf(chip.getDrawable()).getCreatedFromResId());
		assertEquals(activity.getString(R.string.reload_atheros), button.getText().toString());
		assertFalse("closed although su gave root", idleUntil(activity::isFinishing, 2000));
	}

	@Test
	public void startClosesWithToastWithoutRoot() throws Exception {
		unrooted.createNewFile();
		MainClass activity = Robolectric.buildActivity(MainClass.class).setup().get();

		assertTrue("still open without root", idleUntil(activity::isFinishing, 10000));
		assertEquals(activity.getString(R.string.error_root_exit), ShadowToast.getTextOfLatestToast());
	}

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
