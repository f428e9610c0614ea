import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Runs in a JVM of its own, where JSR-75 was never registered. */
public class FatalAlertTest extends Phone {
	@Test
	public void withoutJsr75TheFatalAlertStaysAndDismissingItEndsTheApp() throws Exception {
		drives();
		launch(false);
		Thread.sleep(1000);
		assertEquals("FileConnection and PIM API (JSR75) not found. Program will now exit.", alert());
		dismiss();
		assertTrue(ended());
	}
}
