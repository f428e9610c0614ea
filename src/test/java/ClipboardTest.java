import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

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
	private static void paste(String summary) {
		press("Вставить");
		assertTrue(text(), text().startsWith(summary));
		press("ОК");
	}

	@Test
	public void copiedFilesArePastedIntoAnotherFolder() throws Exception {
		press("Выбрать все");
		press("Копировать");
		select("Dest/");
		paste("3 файлы успешно скопировано.");
		assertEquals(Arrays.asList("..", "a.txt", "b.txt", "c.txt"), sorted());
		assertTrue(file("E:/a.txt").exists());
		assertEquals("E:/c.txt", new String(java.nio.file.Files.readAllBytes(file("E:/Dest/c.txt").toPath()), "UTF-8"));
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
		press("Копировать");
		paste("1 файлы успешно скопировано.");
		assertTrue(file("E:/копированиеa.txt").exists());
	}

	@Test
	public void aCutIntoItsOwnFolderIsRefused() throws Exception {
		select("a.txt");
		press("Вырезать");
		press("Вставить");
		assertEquals("Нельзя переместить. Это одна и таже папка.", alert());
		assertEquals(4, file("E:").list().length);
		assertTrue(file("E:/a.txt").exists());
	}

	@Test
	public void anEmptyClipboardHasNothingToPaste() throws Exception {
		press("Вставить");
		assertEquals("Нечего копировать.", alert());
	}
}
