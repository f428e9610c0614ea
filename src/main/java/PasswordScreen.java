/*
 * Gates entry to the file browser with a numeric password read from the settings store. The
 * constructor writes default values when the store reports exactly one record, then loads the
 * attempt limit, the password and the login flag, and builds the password TextBox.
 * FileExplorerMidlet then asks getInitialScreen whether to show that box or go straight to the
 * browser. Each Login press runs verifyPassword. On a match it shows an info alert that leads to
 * the browser; on a mismatch it counts the failure and exits once the limit is reached.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.rms.RecordStoreException;

public final class PasswordScreen implements CommandListener, Runnable {
    // Objects

    private FileExplorerMidlet midlet;
    private FileBrowser scanner;
    private TextBox passwordBox;
    private Ticker ticker;
    private String password;
    private int maxAttempts;
    /**
     * The field is static, so the count is kept across instances for as long as the class stays
     * loaded. No code here resets it, even after a correct entry.
     */
    private static int failedAttempts = 0;
    private Command loginCommand;
    private Command exitCommand;
    private SettingsStore settings;
    // Flags
    private boolean passwordEnabled = false;

    public PasswordScreen(FileExplorerMidlet parent, FileBrowser nextScreen) {
        midlet = parent;
        scanner = nextScreen;
        settings = new SettingsStore(FileExplorerMidlet.SETTINGS_STORE);
        // Initialize store with default settings
        try {
            // A count of exactly one from getRecordCount(false) triggers writing and committing
            // the four default values; any other count keeps the stored values.
            if (settings.getRecordCount(false) == 1) {
                settings.put(FileExplorerMidlet.HIDDEN_KEY, "Выкл");
                settings.put(FileExplorerMidlet.PWD_KEY, "");
                settings.put(FileExplorerMidlet.LOGIN_KEY, "Выкл");
                settings.put(FileExplorerMidlet.ATTEMPT_COUNT, "3");
                settings.commit(true);
            }
            settings.close();
        } catch (RecordStoreException rse) {
        }

        // Load password attempt count from settings store; a count that can't be read, such as an
        // empty field saved in the settings, gives the default of 3.
        try {
            maxAttempts = Integer.parseInt(settings.get(FileExplorerMidlet.ATTEMPT_COUNT));
        } catch (NumberFormatException e) {
            maxAttempts = 3;
        }
        // Load password from settings store
        password = settings.get(FileExplorerMidlet.PWD_KEY);
        // Check for password requirement
        if (settings.get(FileExplorerMidlet.LOGIN_KEY).equalsIgnoreCase("Вкл")) {
            passwordEnabled = true;
        }
        // Initialize commands
        loginCommand = new Command("Логин", Command.OK, 1);
        exitCommand = new Command("Выход", Command.EXIT, 2);
        // Initialize ticker
        ticker = new Ticker("Введите пароль: Макс. кол-во попыток:" +
                Integer.toString(maxAttempts));
        // Initialize password box
        passwordBox = new TextBox("Введите пароль:", "", 12,
                TextField.NUMERIC | TextField.PASSWORD | TextField.SENSITIVE);
        passwordBox.addCommand(loginCommand);
        passwordBox.addCommand(exitCommand);
        passwordBox.setCommandListener(this);
        passwordBox.setTicker(ticker);
    }

    public final void commandAction(Command cmd, Displayable scr) {
        // Both commands are matched only when they come from the password box.
        if (cmd == loginCommand && scr == passwordBox) {
            verifyPassword();
        } else if (cmd == exitCommand && scr == passwordBox) {
            midlet.exit();
        }
    }

    private void verifyPassword() {
        // Get entered password
        String inputPassword = passwordBox.getString();
        // Check for number of attempts and verify password
        if (failedAttempts < maxAttempts) {
            // The comparison with the stored password ignores case.
            if (inputPassword.equalsIgnoreCase(password)) {
                // Grant access to file scanner
                midlet.showAlert("Доступ разрешён.", AlertType.INFO, scanner);
            } else {
                failedAttempts++;
                if (failedAttempts >= maxAttempts) {
                    midlet.showAlert("Доступ запрещён. Закрытие...",
                            AlertType.ERROR, passwordBox);
                    midlet.exit();
                } else {
                    midlet.showAlert("Доступ запрещён",
                            AlertType.WARNING, passwordBox);
                    passwordBox.setString("");
                }
            }
        }
    }

    public final void run() {
    }

    public final Displayable getInitialScreen() {
        // The box is returned only when login is on and the stored password is non-empty. For
        // example, login "Вкл" with an empty password still opens the browser directly.
        if (passwordEnabled && !password.equalsIgnoreCase("")) {
            return passwordBox;
        } else {
            return scanner;
        }
    }
}
