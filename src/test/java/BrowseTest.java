/*
 * Exercises the file browser through the Phone helpers. Each test starts on the roots list, with a
 * music folder and three files on E:. It then opens folders, refreshes, types paths, toggles
 * selection and visits the help and about screens, checking titles, rows, icons and alerts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class BrowseTest extends Phone {
	@Before
	public void startOnE() throws Exception {
		// E: gets a Music folder, two .txt files and one .bin file; C: stays empty.
		drives("E:/Music/song.mp3", "E:/a.txt", "E:/b.txt", "E:/c.bin");
		start();
	}

	@Test
	public void theRootsListShowsTheDrivesAndBackEndsTheApp() throws Exception {
		assertEquals("File Explorer", list().getTitle());
		// The roots list is compared in exact order, while folder listings go through sorted.
		assertArrayEquals(new String[] {"C:/", "E:/"}, rows());
		press("Назад");
		assertTrue(ended());
	}

	@Test
	public void foldersOpenAndLeadBackUpToTheRoots() throws Exception {
		select("E:/");
		assertEquals("E:/", list().getTitle());
		// Folders appear with a trailing slash, and the ".." row leads up a level.
		assertEquals(Arrays.asList("..", "Music/", "a.txt", "b.txt", "c.bin"), sorted());
		// assertSame checks identity: both .txt rows share one Image object, while the .bin row
		// gets another.
		assertSame(icon("a.txt"), icon("b.txt"));
		assertNotSame(icon("a.txt"), icon("c.bin"));
		select("Music/");
		// A subfolder's title is its bare name, while a drive keeps "E:/".
		assertEquals("Music", list().getTitle());
		select("..");
		assertEquals("E:/", list().getTitle());
		press("Назад");
		assertArrayEquals(new String[] {"C:/", "E:/"}, rows());
	}

	@Test
	public void refreshShowsNewFiles() throws Exception {
		select("E:/");
		// The file is created after the listing was built and should appear only once the list is
		// refreshed.
		file("E:/d.txt").createNewFile();
		press("Обновить список");
		assertTrue(sorted().contains("d.txt"));
	}

	@Test
	public void refreshOnTheRootsListReadsTheDrivesAgain() throws Exception {
		// A new folder directly under the root shows up as another drive.
		file("F:").mkdir();
		press("Обновить список");
		assertEquals("File Explorer", list().getTitle());
		assertEquals(Arrays.asList("C:/", "E:/", "F:/"), sorted());
	}

	@Test
	public void aTypedPathOpensThatFolder() throws Exception {
		press("Путь");
		type("E:/Music");
		press("ОК");
		assertEquals("Music", list().getTitle());
		press("Путь");
		// A drive typed without its slash still opens with the title "E:/".
		type("E:");
		press("ОК");
		assertEquals("E:/", list().getTitle());
	}

	@Test
	public void aPathThatDoesNotExistIsRefused() throws Exception {
		press("Путь");
		type("E:/Nowhere");
		press("ОК");
		assertEquals("Путь неверен.", alert());
	}

	@Test
	public void selectTogglesAFileAndSelectAllMarksEveryFile() throws Exception {
		select("E:/");
		Image text = icon("a.txt");
		select("a.txt");
		Image selected = icon("a.txt");
		// Selecting a file swaps its icon for a shared selected image, and selecting it again
		// restores the type icon.
		assertNotSame(text, selected);
		select("a.txt");
		assertSame(text, icon("a.txt"));
		press("Выбрать все");
		assertSame(selected, icon("b.txt"));
		assertSame(selected, icon("c.bin"));
		// Select all marks files but leaves the folder's icon alone.
		assertNotSame(selected, icon("Music/"));
		press("Снять все");
		assertSame(text, icon("b.txt"));
	}

	@Test
	public void helpReturnsToTheList() throws Exception {
		press("Помощь");
		assertEquals("Помощь", current().getTitle());
		press("Назад");
		assertEquals("File Explorer", list().getTitle());
	}

	@Test
	public void aboutNamesTheMidlet() throws Exception {
		press("О программе");
		assertEquals("FileExplorer v2.0\nJohn Doe", alert());
		assertEquals("FileExplorer", current().getTitle());
	}

	@Test
	public void exitEndsTheApp() throws Exception {
		press("Выход");
		assertTrue(ended());
	}
}
