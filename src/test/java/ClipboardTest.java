/*
 * Tests copy, cut and paste between folders on E:. Pasting runs on a thread of its own behind a
 * progress form. The helpers poll for the form's summary line and then wait until no thread has a
 * pasteClipboard frame before they check files on disk. openFiles reads the process's descriptor
 * links under /proc, so a test can check that no file under the drive root is left open after a
 * paste.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

public class ClipboardTest extends Phone {
	@Before
	public void startOnE() throws Exception {
		drives("E:/a.txt", "E:/b.txt", "E:/c.txt", "E:/Dest/");
		start();
		select("E:/");
	}

	/** Pastes into the open folder, checks the progress form's last word and goes back to the list. */
	private static void paste(String summary) throws Exception {
		press("Вставить");
		finished(summary);
	}

	private static void finished(String summary) throws Exception {
		// Polls up to 100 times at 100 ms, about 10 s, for a Form whose text starts with the
		// summary.
		for (int i = 0; i < 100 && !(current() instanceof Form && text().startsWith(summary)); i++)
			Thread.sleep(100);
		pasted();
		// If the poll timed out, the failure message shows the form's actual text.
		assertTrue(text(), text().startsWith(summary));
		press("ОК");
	}

	/** Waits until the thread that pastes has ended. */
	private static void pasted() throws Exception {
		// Scans the stack of every live thread and keeps sleeping while any stack has a
		// pasteClipboard frame.
		while (Thread.getAllStackTraces().values().stream().anyMatch(
				stack -> Arrays.stream(stack).anyMatch(e -> e.getMethodName().equals("pasteClipboard"))))
			Thread.sleep(50);
	}

	/** The files in the drives that this JVM holds open. */
	private static List<String> openFiles() throws Exception {
		List<String> open = new ArrayList<>();
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// Only symbolic links are followed; targets outside ROOT, such as jars and sockets,
			// are left out.
			Path target = Files.isSymbolicLink(fd.toPath()) ? Files.readSymbolicLink(fd.toPath()) : null;
			if (target != null && target.startsWith(ROOT.toPath()))
				open.add(target.toString());
		}
		return open;
	}

	@Test
	public void copiedFilesArePastedIntoAnotherFolder() throws Exception {
		press("Выбрать все");
		press("Копировать");
		select("Dest/");
		// Three, because select all marks the files and not the Dest folder.
		paste("3 файлы успешно скопировано.");
		assertEquals(Arrays.asList("..", "a.txt", "b.txt", "c.txt"), sorted());
		assertTrue(file("E:/a.txt").exists());
		// drives writes each file's own path as its contents, so the copy of c.txt must hold
		// "E:/c.txt".
		assertEquals("E:/c.txt", new String(Files.readAllBytes(file("E:/Dest/c.txt").toPath()), "UTF-8"));
		// An empty list means every stream the paste opened was closed.
		assertEquals(Arrays.asList(), openFiles());
	}

	@Test(timeout = 20000)
	public void theProgressFormIsOnScreenWhileACopyRuns() throws Exception {
		// A pipe stands in for a slow card: the copy waits until something is written to it.
		new ProcessBuilder("mkfifo", file("E:/pipe").getPath()).start().waitFor();
		press("Обновить список");
		select("pipe");
		press("Копировать");
		select("Dest/");
		press("Вставить");
		// The progress form must already be current while the copy is still blocked.
		assertEquals("ProgressForm", current().getClass().getName());
		// Writing to the pipe releases the blocked copy.
		Files.write(file("E:/pipe").toPath(), "slow".getBytes("UTF-8"));
		finished("1 файлы успешно скопировано.");
		assertEquals("slow", new String(Files.readAllBytes(file("E:/Dest/pipe").toPath()), "UTF-8"));
	}

	@Test
	public void cutFilesAreMoved() throws Exception {
		select("a.txt");
		press("Вырезать");
		select("Dest/");
		paste("1 файлы успешно перемещено.");
		assertTrue(file("E:/Dest/a.txt").exists());
		assertFalse(file("E:/a.txt").exists());
	}

	@Test
	public void aTakenNameGetsThePrefixAndCopyingTwiceCopiesOnce() throws Exception {
		select("a.txt");
		press("Копировать");
		// Copying the same file twice leaves one clipboard entry, so the summary counts one file.
		press("Копировать");
		paste("1 файлы успешно скопировано.");
		// Pasting into the folder that already holds a.txt gives the copy a prefixed name.
		assertTrue(file("E:/копированиеa.txt").exists());
	}

	@Test
	public void aCutIntoItsOwnFolderIsRefused() throws Exception {
		select("a.txt");
		press("Вырезать");
		press("Вставить");
		assertEquals("Нельзя переместить. Это одна и таже папка.", alert());
		// Four entries, the three files and Dest, show that nothing was moved.
		assertEquals(4, file("E:").list().length);
		assertTrue(file("E:/a.txt").exists());
	}

	@Test
	public void anEmptyClipboardHasNothingToPaste() throws Exception {
		press("Вставить");
		assertEquals("Нечего копировать.", alert());
	}
}
