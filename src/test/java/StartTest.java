/*
 * Tests start-up: the splash screen's delay, a resume that keeps the screen, and the password box
 * shown when login is saved. Phone.login saves password 1234 with 2 attempts, so the tests can
 * check a correct password, a wrong one, the attempt limit and Exit on the box.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest extends Phone {
	@Before
	public void emptyDrives() throws Exception {
		drives();
	}

	@Test
	public void splashLeadsToTheBrowser() throws Exception {
		long shown = System.currentTimeMillis();
		Displayable splash = launch(true);
		assertEquals("FileExplorer 2.0", splash.getTitle());
		assertEquals("File Explorer", next("SplashScreen").getTitle());
		// The browser appears no sooner than 4.5 s after launch.
		assertTrue(System.currentTimeMillis() - shown >= 4500);
	}

	@Test
	public void aResumeKeepsTheScreen() throws Exception {
		start();
		select("E:/");
		MIDletAccess app = MIDletBridge.getMIDletAccess(midlet());
		// A pause followed by a start leaves the open folder on screen.
		app.pauseApp();
		app.startApp();
		assertEquals("E:/", current().getTitle());
	}

	@Test
	public void savedLoginLeadsToThePasswordBox() throws Exception {
		Displayable box = login();
		assertEquals("Введите пароль:", box.getTitle());
		type("1234");
		press("Логин");
		assertEquals("Доступ разрешён.", alert());
		dismiss();
		assertArrayEquals(new String[] {"C:/", "E:/"}, rows());
	}

	@Test
	public void wrongPasswordIsRefusedAndTheBoxCleared() throws Exception {
		login();
		type("999");
		press("Логин");
		assertEquals("Доступ запрещён", alert());
		dismiss();
		// A refused password empties the box for the next try.
		assertEquals("", ((TextBox) current()).getString());
	}

	@Test
	public void theAttemptLimitEndsTheApp() throws Exception {
		login();
		type("1");
		press("Логин");
		dismiss();
		type("2");
		// login allows 2 attempts, so this second wrong password ends the app.
		press("Логин");
		assertTrue(ended());
	}

	@Test
	public void exitOnThePasswordBoxEndsTheApp() throws Exception {
		login();
		press("Выход");
		assertTrue(ended());
	}
}
