/*
 * Tests the settings form: its defaults, values that survive a restart, an empty attempt count,
 * login without a password, and the prompt on leaving with unsaved edits. field reads a form item
 * as text, taking a text field's string or a choice group's selected label.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class SettingsTest extends Phone {
	@Before
	public void startOnRoots() throws Exception {
		drives();
		start();
	}

	private static String field(int index) {
		Form form = (Form) current();
		// Items on the settings form are either text fields or choice groups.
		return form.get(index) instanceof TextField ? ((TextField) form.get(index)).getString()
				: ((ChoiceGroup) form.get(index)).getString(((ChoiceGroup) form.get(index)).getSelectedIndex());
	}

	@Test
	public void theFirstStartHasTheDefaultsAndSavedValuesLast() throws Exception {
		press("Настройки");
		// On the first start the login choice shows its off label, the password is empty and the
		// attempt count is 3.
		assertEquals("Выкл", field(0));
		assertEquals("", field(1));
		assertEquals("3", field(2));
		press("Назад");
		assertEquals("Настройки сохранены", settings(1, "77", "5"));
		dismiss();
		assertEquals("File Explorer", current().getTitle());
		press("Выход");
		// restart keeps the record stores, so the saved values must be read back from them.
		restart();
		press("Настройки");
		assertEquals("77", field(1));
		assertEquals("5", field(2));
	}

	@Test
	public void anEmptyAttemptCountStillLetsTheAppStart() throws Exception {
		assertEquals("Настройки сохранены", settings(1, "", ""));
		dismiss();
		press("Выход");
		assertEquals("File Explorer", restart().getTitle());
	}

	@Test
	public void loginWithoutPasswordAsksForOne() throws Exception {
		// Login on (choice 0) with an empty password is refused, and the settings form stays on
		// screen.
		assertEquals("Введите пароль:", settings(0, "", "3"));
		dismiss();
		assertEquals("Настройки", current().getTitle());
	}

	@Test
	public void backWithUnsavedChangesAsks() throws Exception {
		press("Настройки");
		((TextField) ((Form) current()).get(2)).setString("4");
		((Form) current()).get(2).notifyStateChanged();
		press("Назад");
		assertEquals("Изменения не сохранены. Сохранить?", alert());
		press("Нет");
		assertEquals("File Explorer", current().getTitle());
	}
}
