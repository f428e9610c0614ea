/*
 * Edits and stores the login settings: whether login is on, the numeric password and the allowed
 * number of wrong attempts. The constructor builds the items and loads saved values from a
 * SettingsStore, and any item edit marks the form as changed. Save, or Yes in the confirmation
 * alert, validates the input and writes the values back. Back with unsaved changes goes through
 * that alert instead of leaving.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

public final class SettingsForm extends Form implements CommandListener, ItemStateListener {
	private FileExplorerMidlet midlet;
	private FileBrowser browser;
	private Command backCommand;
	private Command saveCommand;
	private ChoiceGroup loginChoice;
	private TextField attemptField;
	private TextField passwordField;
	private SettingsStore store;
	/**
	 * These two flags are always set together as opposites: both are changed by itemStateChanged
	 * and by a successful save.
	 */
	private boolean modified = false;
	private boolean unmodified = true;
	private Alert confirmAlert;

	public SettingsForm(FileExplorerMidlet midlet, FileBrowser browser) {
		super("Настройки");
		this.midlet = midlet;
		this.browser = browser;
		loginChoice = new ChoiceGroup("Вход через логин",Choice.EXCLUSIVE);
		loginChoice.append("Вкл", null);
		loginChoice.append("Выкл", null);

		// The attempt field allows at most two digits (0 to 99), and the password allows up to
		// twelve digits.
		attemptField = new TextField("Кол-во неверных попыток ввода пароля:", "", 2, TextField.NUMERIC);
		passwordField = new TextField("Пароль", "", 12, TextField.NUMERIC);
		backCommand = new Command("Назад", Command.BACK, 1);
		saveCommand = new Command("Сохранить", Command.OK, 1);
		store = new SettingsStore(FileExplorerMidlet.SETTINGS_STORE);

		append(loginChoice);
		append(passwordField);
		append(attemptField);

		addCommand(backCommand);
		addCommand(saveCommand);
		setCommandListener(this);

		loadSettings();
	}

	public final void commandAction(Command command, Displayable screen) {
		if (command == this.backCommand) {
			// With no edits, Back leaves at once; after an edit it shows the confirmation alert
			// instead.
			if (!modified & unmodified) {
				Display.getDisplay(midlet).setCurrent(this.browser);
			} else if (modified & !unmodified) {
				Display.getDisplay(midlet).setCurrent(confirmAlert);
			}
		} else if (command == saveCommand) {
			saveSettings();
		} else if (screen == confirmAlert & command.getCommandType() == Command.OK){
			saveSettings();
		} else if (screen == confirmAlert & command.getCommandType() == Command.CANCEL){
			Display.getDisplay(midlet).setCurrent(browser);
		}
	}

	private void loadSettings() {
		try {
			store.load();
			// The stored login value is the same label text that saveSettings writes; any other
			// value leaves the default selection.
			if (store.get(FileExplorerMidlet.LOGIN_KEY).equalsIgnoreCase("Вкл")) {
				loginChoice.setSelectedIndex(0, true);
			} else if (store.get(FileExplorerMidlet.LOGIN_KEY).equalsIgnoreCase("Выкл")) {
				loginChoice.setSelectedIndex(1, true);
			}
			passwordField.setString(store.get(FileExplorerMidlet.PWD_KEY));
			attemptField.setString(store.get(FileExplorerMidlet.ATTEMPT_COUNT));
		} catch (RecordStoreException e) {
			;
		} catch (Exception e) {
			midlet.reportException(e,this);
		}

		confirmAlert = new Alert("AutoMsg",
				"Изменения не сохранены. Сохранить?", midlet.warnIcon,
				AlertType.WARNING);
		confirmAlert.addCommand(new Command("Да", Command.OK, 0));
		confirmAlert.addCommand(new Command("Нет", Command.CANCEL, 0));
		confirmAlert.setCommandListener(this);
		// A FOREVER timeout keeps the alert up until the user picks Yes or No.
		confirmAlert.setTimeout(Alert.FOREVER);

		// The item listener is attached only after the stored values are put into the fields.
		setItemStateListener(this);

	}

	private void saveSettings() {
		if (isInputValid()) {
			try {
				String loginValue = "Выкл";
				int selection = 0;
				// Index 0 is "Вкл" and index 1 is "Выкл", matching the order the choices were
				// appended in the constructor.
				if ((selection = loginChoice.getSelectedIndex()) == 0) {
					loginValue = "Вкл";
				} else if (selection == 1) {
					loginValue = "Выкл";
				}
				store.put(FileExplorerMidlet.LOGIN_KEY, loginValue);
				store.put(FileExplorerMidlet.PWD_KEY, passwordField.getString());
				store.put(FileExplorerMidlet.ATTEMPT_COUNT, attemptField.getString());
				// A save result of 0 counts as success: the flags are reset and the info alert
				// leads back to the browser. Any other result keeps this form current.
				if (store.save() == 0){
					midlet.showAlert("Настройки сохранены",
							AlertType.INFO, this.browser);
					modified = false;
					unmodified = true;
				}
				else
					midlet.showAlert("Настройки не сохранены",
							AlertType.WARNING, this);
			} catch (Exception e) {
				midlet.reportException(e, this);
			}

		} else {
			midlet.showAlert("Введите пароль:",
					AlertType.WARNING, this);
		}
	}

	public final void itemStateChanged(Item i) {
		modified = true;
		unmodified = false;
	}

	private boolean isInputValid() {
		// A password is required only when login is on; with login off, an empty password passes.
		if (loginChoice.getSelectedIndex() == 0 && passwordField.getString().length() == 0)
			return false;
		else return true;
	}
}
