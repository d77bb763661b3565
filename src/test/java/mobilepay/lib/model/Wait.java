/*
 * Polls a condition 200 times at 50 ms intervals, which gives the ten-second limit. The main
 * looper is idled before each check so that callbacks posted to it can make the condition true.
 */
package mobilepay.lib.model;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the main looper until a condition holds, for at most ten seconds.
 */
public class Wait {
	public static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("timed out");
	}
}
