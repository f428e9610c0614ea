/*
 * Tests the commands that change entries in a folder: delete, rename, new folder, hide and
 * properties. Each test opens E:, which holds a folder with one file, an empty folder, two plain
 * text files and one whose name begins with a dot. Most commands act on the focused row; delete
 * also acts on every selected row. The roots list and the ".." row are checked for refusals, and
 * the properties form is read as text and through its attribute choice group.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

public class FileTest extends Phone {
	@Before
	public void startOnE() throws Exception {
		drives("E:/Full/x.txt", "E:/a.txt", "E:/b.txt", "E:/.h.txt", "E:/Empty/");
		start();
		select("E:/");
	}

	@Test
	public void deleteRemovesTheFocusedEntryAfterYes() throws Exception {
		// Only focus, no selection, so delete acts on the focused entry.
		focus("a.txt");
		press("Удалить");
		assertTrue(alert().startsWith("Удалить"));
		press("Да");
		assertFalse(file("E:/a.txt").exists());
		assertFalse(sorted().contains("a.txt"));
	}

	@Test
	public void deleteRemovesEverySelectedFile() throws Exception {
		select("a.txt");
		select("b.txt");
		press("Удалить");
		press("Да");
		assertFalse(file("E:/a.txt").exists());
		assertFalse(file("E:/b.txt").exists());
		// The unselected dot file must survive a delete of the selected ones.
		assertTrue(file("E:/.h.txt").exists());
	}

	@Test
	public void deleteRefusesDotDotAndNonEmptyFolders() throws Exception {
		focus("..");
		press("Удалить");
		// The refusal joins the row text straight onto the message, giving "удалить.." for the
		// ".." row.
		assertEquals("Невозможно удалить.. .", alert());
		dismiss();
		focus("Full/");
		press("Удалить");
		press("Да");
		// A non-empty folder is refused only after the confirmation, and its file stays in place.
		assertEquals("Папка не пустая.", alert());
		assertTrue(file("E:/Full/x.txt").exists());
		dismiss();
		press("Назад");
		focus("E:/");
		press("Удалить");
		// A drive on the roots list cannot be deleted.
		assertEquals("Невозможно удалитьE:/ .", alert());
	}

	@Test
	public void renameRenamesAFileAndAFolder() throws Exception {
		focus("a.txt");
		press("Переименовать");
		type("z.txt");
		press("ОК");
		assertTrue(file("E:/z.txt").exists());
		focus("Empty/");
		press("Переименовать");
		type("Other");
		press("ОК");
		assertTrue(file("E:/Other").isDirectory());
		// A renamed folder is still listed as a folder, with its trailing slash.
		assertTrue(sorted().contains("Other/"));
	}

	@Test
	public void renameRefusesDotDotAndDrives() throws Exception {
		focus("..");
		press("Переименовать");
		assertEquals("Невозможно переименовать..", alert());
		dismiss();
		press("Назад");
		focus("C:/");
		press("Переименовать");
		assertEquals("Невозможно переименоватьC:/", alert());
	}

	@Test
	public void newFolderIsMadeInTheOpenFolder() throws Exception {
		press("Добавить папку");
		type("New");
		press("ОК");
		assertTrue(file("E:/New").isDirectory());
		assertTrue(sorted().contains("New/"));
	}

	@Test
	public void newFolderRefusesATakenNameAndTheRootsList() throws Exception {
		press("Добавить папку");
		type("Empty");
		press("ОК");
		assertEquals("Уже есть папка с таким именем.", alert());
		dismiss();
		// After a refused name, dismissing the alert returns to the name box rather than to the
		// list.
		assertEquals("Имя папки", current().getTitle());
		press("Назад");
		// The first Back leaves the name box and the second leaves E: for the roots list.
		press("Назад");
		press("Добавить папку");
		assertEquals("Папка не может быть создана здесь.", alert());
	}

	@Test
	public void hideFlipsTheRowsIcon() throws Exception {
		Image text = icon("a.txt");
		// The dot file starts with the same icon object as a plain text file.
		assertSame(text, icon(".h.txt"));
		press("Скрыть/Раскрыть");
		// Hide acts on the row focused by the icon call above, the dot file.
		assertNotSame(text, icon(".h.txt"));
		focus("a.txt");
		press("Скрыть/Раскрыть");
		assertSame(text, icon("a.txt"));
	}

	@Test
	public void propertiesShowADrivesSpace() throws Exception {
		press("Назад");
		focus("E:/");
		press("Свойства");
		// A drive's properties show its free space as an integer with an optional K, M, G or T
		// before B.
		assertTrue(text(), text().matches("(?s)Name: E:/\nType: Drive\nFree Space: \\d+ [KMGT]?B\nUsed Space: .*Total Space: .*"));
	}

	@Test
	public void propertiesShowAFileAndChangeItsAttributes() throws Exception {
		focus("a.txt");
		press("Свойства");
		// 8 B because drives wrote the path "E:/a.txt", which is eight bytes, into the file.
		assertTrue(text(), text().matches("(?s)Name: a.txt\nType: File\nModified: .*\nSize: 8 B\nFree Space: .*Total Space: .*"));
		// Item 1 of the properties form holds the attribute choices; notifyStateChanged passes the
		// change to the form's listener as a user edit would.
		ChoiceGroup attributes = (ChoiceGroup) ((Form) current()).get(1);
		attributes.setSelectedIndex(0, true);
		attributes.notifyStateChanged();
		press("OK");
		// After OK, choice 0 has taken the owner's write permission off the file, and the list is
		// back on screen.
		assertFalse(Files.getPosixFilePermissions(file("E:/a.txt").toPath()).contains(PosixFilePermission.OWNER_WRITE));
		assertTrue(current() instanceof List);
	}
}
