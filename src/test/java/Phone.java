import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/**
 * Starts FileExplorerMidlet in MicroEmulator (record stores in memory, JSR-75 over a temporary
 * root holding C: and E:) and works its screens as a user does: focusing rows, typing text and
 * pressing the screens' own commands, which the host hands to their listeners.
 */
public class Phone {
	public static final File ROOT = new File(System.getProperty("user.home"), ".microemulator/filesystem");

	/** Empties the JSR-75 root, leaving the drives C: and E:, then makes the given paths in it (folders end with "/"). */
	public static void drives(String... paths) throws Exception {
		delete(ROOT);
		new File(ROOT, "C:").mkdirs();
		new File(ROOT, "E:").mkdirs();
		for (String path : paths) {
			File f = file(path);
			f.getParentFile().mkdirs();
			if (path.endsWith("/"))
				f.mkdirs();
			else
				java.nio.file.Files.write(f.toPath(), path.getBytes("UTF-8"));
		}
	}

	public static File file(String path) {
		return new File(ROOT, path);
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	/** Starts the MIDlet in a new emulator and returns its first screen; without JSR-75 the host gets no --impl. */
	public static Displayable launch(boolean jsr75) throws Exception {
		String[] args = {"--impl", "org.microemu.cldc.file.FileSystem", "--appclasspath", "target/classes",
				"FileExplorerMidlet", "--propertiesjad", "src/main/manifest/MANIFEST.MF"};
		Headless.main(jsr75 ? args : Arrays.copyOfRange(args, 2, args.length));
		return next(null);
	}

	/** Starts the MIDlet and waits out the splash. */
	public static Displayable start() throws Exception {
		launch(true);
		return next("SplashScreen");
	}

	/** Starts the ended MIDlet again in the same emulator, record stores kept, and waits out the splash. */
	public static Displayable restart() throws Exception {
		assertTrue(ended());
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		next(null);
		return next("SplashScreen");
	}

	/** Waits until the screen is neither empty nor of the given class. */
	public static Displayable next(String className) throws Exception {
		for (int i = 0; i < 100; i++) {
			Displayable d = midlet() instanceof Launcher ? null : current();
			if (d != null && !d.getClass().getName().equals(className))
				return d;
			Thread.sleep(100);
		}
		throw new AssertionError("still on " + className);
	}

	/** Turns login on with password 1234 and 2 attempts, then starts the MIDlet again. */
	public static Displayable login() throws Exception {
		start();
		assertEquals("Настройки сохранены", settings(0, "1234", "2"));
		dismiss();
		press("Выход");
		return restart();
	}

	/** Fills the settings form (login choice 0 is on) and saves it; returns the alert. */
	public static String settings(int login, String password, String attempts) {
		press("Настройки");
		Form form = (Form) current();
		((ChoiceGroup) form.get(0)).setSelectedIndex(login, true);
		((TextField) form.get(1)).setString(password);
		((TextField) form.get(2)).setString(attempts);
		press("Сохранить");
		return alert();
	}

	/** The texts of the current form's items, one a line. */
	public static String text() {
		Form form = (Form) current();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < form.size(); i++)
			if (form.get(i) instanceof StringItem)
				text.append(((StringItem) form.get(i)).getText()).append('\n');
		return text.toString();
	}

	/** Ends the MIDlet still running after a test, so that the next one starts in a quiet host. */
	@After
	public void end() throws Exception {
		if (!(midlet() instanceof Launcher))
			MIDletBridge.getMIDletAccess(midlet()).destroyApp(true);
		assertTrue(ended());
	}

	public static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	/** True once the MIDlet has ended and the host shows its launcher again. */
	public static boolean ended() throws Exception {
		for (int i = 0; i < 20 && !(midlet() instanceof Launcher); i++)
			Thread.sleep(100);
		return midlet() instanceof Launcher;
	}

	private static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
	}

	/** Waits until the host has handled every event queued so far. */
	public static void settle() {
		settle(Display.getDisplay(midlet()));
	}

	private static void settle(Display display) {
		CountDownLatch done = new CountDownLatch(1);
		display.callSerially(done::countDown);
		try {
			done.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	public static Displayable current() {
		settle();
		return Display.getDisplay(midlet()).getCurrent();
	}

	public static List list() {
		return (List) current();
	}

	/** The text of the alert on screen, waiting up to 2 s for one that another thread shows. */
	public static String alert() {
		for (int i = 0; i < 20 && !(current() instanceof Alert); i++)
			java.util.concurrent.locks.LockSupport.parkNanos(100000000);
		Displayable d = current();
		return d instanceof Alert ? ((Alert) d).getString() : null;
	}

	public static String[] rows() {
		List l = list();
		String[] rows = new String[l.size()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = l.getString(i);
		return rows;
	}

	/** The list's rows in sorted order, as the host lists a folder in no fixed order. */
	public static java.util.List<String> sorted() {
		java.util.List<String> rows = Arrays.asList(rows());
		java.util.Collections.sort(rows);
		return rows;
	}

	/** The image of the list's row with this text. */
	public static Image icon(String row) {
		focus(row);
		return list().getImage(list().getSelectedIndex());
	}

	/** Moves the list's focus to the row with this text. */
	public static void focus(String row) {
		List l = list();
		for (int i = 0; i < l.size(); i++)
			if (l.getString(i).equals(row)) {
				l.setSelectedIndex(i, true);
				return;
			}
		throw new AssertionError("no row " + row + " in " + Arrays.toString(rows()));
	}

	/** Focuses the row and presses the list's select command. */
	public static void select(String row) {
		focus(row);
		press("Выбрать");
	}

	public static void type(String text) {
		((TextBox) current()).setString(text);
	}

	/** Presses the current screen's command with this label. */
	public static void press(String label) {
		Displayable d = current();
		Enumeration e = access().getCurrentUI().getCommandsUI().elements();
		while (e.hasMoreElements()) {
			Command c = ((CommandUI) e.nextElement()).getCommand();
			if (c.getLabel().equals(label)) {
				deliver(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** Dismisses the alert on screen. */
	public static void dismiss() {
		deliver(Alert.DISMISS_COMMAND, current());
	}

	/** Hands the command to the screen's listener on this thread, as the emulator's window does on its own. */
	private static void deliver(Command c, Displayable d) {
		DisplayAccess access = access();
		access.commandAction(c, d);
		settle(access.getDisplay());
	}
}
