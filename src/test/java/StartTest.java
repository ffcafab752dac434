/*
 * Checks that startApp hands its work to another thread: the default handler records the thread
 * and error, a NullPointerException is expected there, and neither display nor instance is then
 * set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startAppHandsOverToTheCodecThreadWhereTheCheckRefuses() throws Exception {
		Host.start();
		final Object[] failed = new Object[2];
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
			failed[0] = thread;
			failed[1] = error;
		});
		TTPod midlet = new TTPod();
		midlet.startApp();
		Host.waitUntil(() -> failed[1] != null, 5000);
		assertNotSame(Thread.currentThread(), failed[0]);
		// The host's descriptor holds none of the values the check asks for.
		assertTrue(failed[1] instanceof NullPointerException);
		assertNull(DisplayManager.getDisplay());
		assertNull(TTPod.getInstance());
	}
}
