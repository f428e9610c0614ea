/*
 * Runs the MIDlet's lifecycle. On first start it creates the settings store, loads the icon images
 * and checks that the JSR-75 FileConnection API is present. It then builds the file browser, the
 * password screen and a splash screen that leads to whichever of those two PasswordScreen picks.
 * Other screens call back into it to show alerts and to exit: showAlert and reportException queue
 * alerts through showLater so that they appear after pending screen changes, and exit ends the
 * MIDlet through destroyApp. When the FileConnection property is absent, a fatal alert is shown
 * instead, and dismissing it exits.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class FileExplorerMidlet extends MIDlet implements CommandListener {

    // screens
    private FileBrowser scanner;
    private PasswordScreen loginScreen;
    // icons 
    public Image stopIcon,
            infoIcon,
            warnIcon,
            fatalIcon,
            appIcon,
            appIconLarge,
            splashImg;
    // threads
    private Thread initThread;
    private Thread scanThread;
    // record store names
    public static String ACL_STORE = "ACL";
    public static String SETTINGS_STORE = "Settings";
    // settings record keys
    public static String PWD_KEY = "pwd";
    public static String LOGIN_KEY = "login";
    public static String HIDDEN_KEY = "hidden";
    public static String ATTEMPT_COUNT = "attempts";
    // JSR-75 IO class version
    private static String fileConnVersion =
            System.getProperty("microedition.io.file.FileConnection.version");
    // splash screen
    private SplashScreen splashScreen;

    public void startApp() {
        // On a resume after pauseApp the screens already exist, and the one on screen stays.
        if (scanner != null)
            return;
        // Create settings record store if it does not exist
        new SettingsStore(SETTINGS_STORE);
        // Load all required images
        try {
            stopIcon = Image.createImage("/icons/Stop.png");
            fatalIcon = Image.createImage("/icons/Fatal.png");
            infoIcon = Image.createImage("/icons/Info.png");
            warnIcon = Image.createImage("/icons/Warn.png");
            appIcon = Image.createImage("/icons/FileExplorer.png");
            appIconLarge = Image.createImage("/icons/FileExplorerLarge.png");
            splashImg = Image.createImage("/icons/Splash.png");
        } catch (Exception exc) {
            stopIcon = null;
            infoIcon = null;
            warnIcon = null;
            fatalIcon = null;
            appIcon = null;
            appIconLarge = null;
            splashScreen = null;
        }
        if (fileConnVersion == null) {
            showFatalAlert("FileConnection and PIM API (JSR75) not found." +
                    " Program will now exit.");
            return;
        }
        splashScreen = new SplashScreen(Display.getDisplay(this));
        splashScreen.setFullScreenMode(true);
        splashScreen.timeout = 5000;
        splashScreen.setTitle("FileExplorer 2.0");
        splashScreen.setImage(splashImg);
        scanner = new FileBrowser(this);
        // PasswordScreen reads the settings in its constructor, so it must be built after the
        // store exists. It must also be built after scanner, which it returns when no password is
        // required.
        loginScreen = new PasswordScreen(this, scanner);
        // Run password screen
        initThread = new Thread(loginScreen);
        // Thread.run executes the runnable on this thread and returns when it ends; no new thread
        // is started, so the following lines see its finished state.
        initThread.run();
        // getInitialScreen chooses between the password box and the browser, based on the stored
        // login settings.
        splashScreen.nextScreen = loginScreen.getInitialScreen();
        // Run file browser
        scanThread = new Thread(scanner);
        scanThread.run();
        // The splash screen is shown last, once its nextScreen has been set.
        Display.getDisplay(this).setCurrent(splashScreen);

    }

    public void pauseApp() {
    }

    /**
     * The MIDlet ends whatever the argument; both exit and the fatal-alert dismissal end up here.
     */
    public void destroyApp(boolean arg0) {
        notifyDestroyed();
    }

    public void exit() {
        destroyApp(false);
    }

    /**
     * The alert shows both the exception's message and its toString. It stays until dismissed and
     * then returns to parent.
     */
    public void reportException(Exception exc, Displayable parent) {
        Alert exceptionAlert = new Alert("Error", exc.getMessage() + "\n" +
                exc.toString(), stopIcon, AlertType.ERROR);
        exceptionAlert.setTimeout(Alert.FOREVER);
        showLater(exceptionAlert, parent);
    }

    /**
     * The icon is picked by identity against the AlertType constants: ERROR uses fatalIcon and
     * CONFIRMATION uses stopIcon, and any other type, such as ALARM, gets no image. The alert
     * closes itself after 3000 ms and then shows parent.
     */
    public void showAlert(String message, AlertType type, Displayable parent) {
        Image currentSymbol = null;
        if (type == AlertType.INFO) {
            currentSymbol = infoIcon;
        } else if (type == AlertType.ERROR) {
            currentSymbol = fatalIcon;
        } else if (type == AlertType.CONFIRMATION) {
            currentSymbol = stopIcon;
        } else if (type == AlertType.WARNING) {
            currentSymbol = warnIcon;
        }

        Alert alarm = new Alert("FileExplorer", message, currentSymbol, type);
        alarm.setTimeout(3000);
        showLater(alarm, parent);
    }

    /**
     * Shows the alert, leading to the parent screen, once every screen change asked for before it
     * is done, so that none of them replaces it.
     */
    public void showLater(final Alert alert, final Displayable parent) {
        Display.getDisplay(this).callSerially(new Runnable() {
            public void run() {
                Display.getDisplay(FileExplorerMidlet.this).setCurrent(alert, parent);
            }
        });
    }

    /**
     * The alert stays until dismissed, and dismissing it ends the MIDlet.
     */
    public void showFatalAlert(String message) {
        Alert alarm = new Alert("FileExplorer", message, fatalIcon, AlertType.ERROR);
        alarm.setTimeout(Alert.FOREVER);
        // With this listener set, dismissing the alert calls commandAction, which exits, instead
        // of moving on to another screen.
        alarm.setCommandListener(this);
        Display.getDisplay(this).setCurrent(alarm);
    }

    /**
     * Only Alert.DISMISS_COMMAND acts, ending the MIDlet; any other command is ignored.
     */
    public void commandAction(Command cmd, Displayable scr) {
        if (cmd == Alert.DISMISS_COMMAND) {
            exit();
        }
    }
}
