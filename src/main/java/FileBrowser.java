/*
 * Shows the device's file system as an implicit LCDUI list. run() loads and shows the drive list,
 * and commandAction sends each menu command to the navigation, selection, clipboard, rename,
 * delete, properties or settings code. The list rows carry the browser's state: a folder's name
 * ends in the separator, ".." is row 0 of every directory view, and a file row's icon object shows
 * whether it is selected, cut or copied, which markClipboard, applySelectAll and deleteSelected
 * read back by identity. currentConnection holds the open directory and is replaced on each move,
 * not reused. Pasting runs on its own thread and hands the list rebuild back to the UI thread
 * through callSerially.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Run once as a Runnable to fill the drive list. It is the CommandListener for both itself and
 * confirmAlert, so commandAction also receives the alert's yes and no commands.
 */
public final class FileBrowser extends List
		implements Runnable, CommandListener {

	private FileExplorerMidlet midlet;

	private Command backCommand;
	private Command selectCommand;
	private Command toggleHiddenCommand;
	private Command cutCommand;
	private Command copyCommand;
	private Command pasteCommand;
	private Command renameCommand;
	private Command deleteCommand;
	private Command propertiesCommand;
	private Command selectAllCommand;
	private Command deselectAllCommand;

	private Command newFolderCommand;
	private Command settingsCommand;
	private Command helpCommand;
	private Command aboutCommand;
	private Command exitCommand;
	private Command refreshCommand;
	private Command pathCommand;

	/**
	 * Directory being shown; null until the first drive is opened. showRoots leaves it open, which
	 * is why atRoot is tracked on its own.
	 */
	private FileConnection currentConnection = null;
	/**
	 * Opened for each toggle in toggleHidden and closed and nulled at its end, so it is null
	 * between calls.
	 */
	private FileConnection hiddenConnection = null;
	/**
	 * Both paste connections are moved with setFileConnection while open, and the paste's finally
	 * block closes and nulls them.
	 */
	private FileConnection destinationConnection = null;
	private FileConnection sourceConnection = null;

	private Enumeration rootsEnumeration;

	private Image driveIcon;
	private Image folderIcon;
	private Image hiddenFolderIcon;
	private Image textIcon;
	private Image pdfIcon;
	private Image officeIcon;
	private Image audioIcon;
	private Image videoIcon;
	private Image imageIcon;
	private Image xmlIcon;
	private Image fileIcon;
	private Image rootIcon;
	private Image pasteIcon;
	private Image cutIcon;
	private Image copyIcon;
	private Image devIcon;
	private Image webIcon;
	private Image swfIcon;
	private Image zipIcon;
	private Image binaryIcon;
	private Image hiddenFileIcon;

	/**
	 * Root names from the last loadRoots call. showRoots draws from this cache, so a drive added
	 * later appears only after a refresh at the drive list.
	 */
	private Vector roots = new Vector();

	/**
	 * True while the drive list is shown: back then exits and refresh reloads the roots.
	 * refreshList sets it false.
	 */
	private boolean atRoot = true;
	/**
	 * Falls back to "/" when the property is absent. Names ending in it are folders, and a drive
	 * root ends in ":" followed by it.
	 */
	public static final String fileSeparator = (System
			.getProperty("file.separator") == null) ? "/" : System
			.getProperty("file.separator");

	/**
	 * markClipboard sets cutMode and copyMode so that at most one of them is true, and
	 * pasteClipboard reads cutMode to decide whether to delete each source.
	 */
	private boolean copyMode = false;
	private boolean cutMode = false;
	/**
	 * Set by setPendingPath and cleared by openPendingPath, so a stored path is opened once.
	 */
	private boolean pathPending = false;

	/**
	 * Tells applySelectAll whether to mark every file row or clear the marks.
	 */
	private boolean selectAllFlag = false;
	/**
	 * Checked before each file in pasteClipboard and reset to false at the start of every paste.
	 */
	private boolean abortFlag = false;

	private SettingsStore settingsStore;

	private SettingsForm settingsScreen;
	private PropertiesForm propertiesScreen;
	private HelpForm helpScreen;

	private String appVersion;
	private String appName;
	private String appVendor;
	private String appInfo;
	/**
	 * Directory URL the clipboard names were taken from. clipboardPaths holds names relative to
	 * it, and a null value makes addToClipboard start a new array.
	 */
	private String clipboardUrl;
	private String destinationUrl;
	private String pendingPath;

	/**
	 * Sized to itemCount when a new clipboard starts; only the first clipboardCount slots are
	 * valid.
	 */
	private String[] clipboardPaths;
	private int clipboardCount = 0;
	/**
	 * Number of entries listed below "..", so valid row indices run from 0 to itemCount inclusive,
	 * which is why the row loops use <=.
	 */
	private int itemCount = 0;

	/**
	 * One RenameForm serves rename (mode 0), new folder (mode 1) and path entry (mode 2). Each use
	 * sets its text, mode and prompt, and for modes 0 and 1 also parentPath, before running it.
	 */
	private RenameForm worker;
	private Thread workerThread;
	/**
	 * Number of rows marked with pasteIcon. It is static, so every FileBrowser instance shares it.
	 * refreshList, applySelectAll and addToClipboard change it.
	 */
	private static int selectedCount = 0;

	private Alert confirmAlert;
	private Command yesCommand;
	private Command noCommand;
	/**
	 * Screen the confirm alert returns to. It is set before the delete alert is shown and cleared
	 * after yes.
	 */
	private FileBrowser returnScreen = null;

	private ProgressForm progressScreen;

	/**
	 * Builds the commands, icons and helper screens; no file system access happens until run().
	 */
	public FileBrowser(FileExplorerMidlet midlet) {

		// IMPLICIT makes choosing a row fire the select command, which is set to selectCommand
		// below.
		super("", Choice.IMPLICIT);

		this.midlet = midlet;

		backCommand = new Command("Назад", Command.BACK, 0);
		selectCommand = new Command("Выбрать", Command.OK, 1);
		toggleHiddenCommand = new Command("Скрыть/Раскрыть", Command.OK, 2);
		cutCommand = new Command("Вырезать", Command.OK, 3);
		copyCommand = new Command("Копировать", Command.OK, 3);
		pasteCommand = new Command("Вставить", Command.OK, 4);
		deleteCommand = new Command("Удалить", Command.OK, 5);
		renameCommand = new Command("Переименовать", Command.OK, 6);
		selectAllCommand = new Command("Выбрать все", Command.OK, 7);
		deselectAllCommand = new Command("Снять все", Command.OK, 8);

		refreshCommand = new Command("Обновить список", Command.OK, 9);
		aboutCommand = new Command("О программе", Command.OK, 10);
		helpCommand = new Command("Помощь", Command.OK, 11);
		settingsCommand = new Command("Настройки", Command.OK, 12);
		exitCommand = new Command("Выход", Command.OK, 13);
		newFolderCommand = new Command("Добавить папку", Command.OK, 14);
		pathCommand = new Command("Путь", Command.OK, 15);
		propertiesCommand = new Command("Свойства", Command.OK, 16);

		SettingsStore aclStore = new SettingsStore(
				FileExplorerMidlet.ACL_STORE);

		settingsStore = new SettingsStore(FileExplorerMidlet.SETTINGS_STORE);

		// If any icon fails to load, the IOException branch nulls the icon fields and the rows are
		// drawn with null images.
		try {

			driveIcon = Image.createImage("/icons/HD.png");
			folderIcon = Image.createImage("/icons/Folder.png");
			hiddenFolderIcon = Image.createImage("/icons/Hidden.png");
			textIcon = Image.createImage("/icons/Text.png");
			pdfIcon = Image.createImage("/icons/PDF.png");
			officeIcon = Image.createImage("/icons/Office.png");
			audioIcon = Image.createImage("/icons/Audio.png");
			videoIcon = Image.createImage("/icons/Video.png");
			imageIcon = Image.createImage("/icons/Image.png");
			xmlIcon = Image.createImage("/icons/XML.png");
			fileIcon = Image.createImage("/icons/File.png");
			rootIcon = Image.createImage("/icons/Root.png");
			pasteIcon = Image.createImage("/icons/Paste.png");
			cutIcon = Image.createImage("/icons/Cut.png");
			copyIcon = Image.createImage("/icons/Copy.png");
			devIcon = Image.createImage("/icons/Dev.png");
			webIcon = Image.createImage("/icons/Web.png");
			swfIcon = Image.createImage("/icons/SWF.png");
			zipIcon = Image.createImage("/icons/Zip.png");
			binaryIcon = Image.createImage("/icons/Binary.png");
			hiddenFileIcon = Image.createImage("/icons/HiddenFile.png");

		} catch (IOException e) {
			driveIcon = null;
			folderIcon = null;
			hiddenFolderIcon = null;
			textIcon = null;
			pdfIcon = null;
			officeIcon = null;
			audioIcon = null;
			videoIcon = null;
			imageIcon = null;
			xmlIcon = null;
			fileIcon = null;
			rootIcon = null;
			cutIcon = null;
			copyIcon = null;
			devIcon = null;
			webIcon = null;
			swfIcon = null;
			zipIcon = null;
			binaryIcon = null;
			hiddenFileIcon = null;
		} catch (Exception e) {
			midlet.reportException(e, this);
		}

		this.addCommand(backCommand);
		this.addCommand(selectCommand);
		this.addCommand(toggleHiddenCommand);
		this.addCommand(cutCommand);
		this.addCommand(copyCommand);
		this.addCommand(pasteCommand);
		this.addCommand(renameCommand);
		this.addCommand(deleteCommand);
		this.addCommand(selectAllCommand);
		this.addCommand(deselectAllCommand);
		this.addCommand(refreshCommand);
		this.addCommand(aboutCommand);
		this.addCommand(helpCommand);
		this.addCommand(settingsCommand);
		this.addCommand(exitCommand);
		this.addCommand(newFolderCommand);
		this.addCommand(pathCommand);
		this.addCommand(propertiesCommand);

		this.setCommandListener(this);
		this.setSelectCommand(selectCommand);

		// The thread created here is replaced by a new Thread each time a form is used below.
		worker = new RenameForm(midlet, this);
		workerThread = new Thread(worker);

		appVersion = midlet.getAppProperty("MIDlet-Version");
		appName = midlet.getAppProperty("MIDlet-Name");
		appVendor = midlet.getAppProperty("MIDlet-Vendor");
		// For example, name "X", version "1.0" and vendor "V" give "X v1.0", a newline, then "V".
		appInfo = appName + " v" + appVersion + "\n" + appVendor;

		this.setFitPolicy(Choice.TEXT_WRAP_ON);

		noCommand = new Command("Нет", Command.BACK, 1);
		yesCommand = new Command("Да", Command.OK, 2);

		// One alert serves every delete confirmation; its text, type and image are set each time
		// before it is shown.
		confirmAlert = new Alert("File Explorer");
		confirmAlert.addCommand(noCommand);
		confirmAlert.addCommand(yesCommand);
		confirmAlert.setCommandListener(this);

		progressScreen = new ProgressForm(midlet, this);

	}

	/**
	 * Must run before the list is used. It reads the settings, caches the roots and shows them,
	 * which leaves atRoot true.
	 */
	public final void run() {

		loadSettings();
		loadRoots();
		showRoots();
	}

	/**
	 * Any exception a branch does not catch is reported with this list as the screen to come back
	 * to.
	 */
	public final void commandAction(Command c, Displayable d) {

		try {

			if (c == backCommand) {

				if (atRoot) {

					midlet.exit();
					return;

				} else {

					if (currentConnection.getURL().endsWith(":" + fileSeparator)) {

						showRoots();
						return;

					} else {

						try {

							changeDirectory("..");
							refreshList();

						} catch (IOException e) {

							midlet.reportException(e, this);
						}
					}
				}

			} else if (c == selectCommand) {

				// isFolderSelected also counts "..", so choosing ".." goes through openPath, which
				// moves up a level.
				if (isFolderSelected()) {

					openPath(null);

				} else {

					toggleSelection();

				}
			} else if (c == toggleHiddenCommand) {

				toggleHidden();

			} else if (c == cutCommand) {

				// 1 is cut and 2 is copy; setItemIcon uses the same numbers to pick the cut and
				// copy icons.
				markClipboard(1);
			} else if (c == copyCommand) {

				markClipboard(2);

			} else if (c == pasteCommand) {

				if (clipboardCount > 0) {

					// progressScreen.run() is called directly, so it runs on this thread before
					// the paste thread starts.
					Display.getDisplay(midlet).setCurrent(progressScreen);
					workerThread = new Thread(progressScreen);
					workerThread.run();

					// The copy runs on a thread of its own, so that the progress form is drawn and
					// updated while it runs.
					new Thread() {
						public void run() {
							pasteClipboard();
						}
					}.start();

				} else {

					midlet.showAlert("Нечего копировать.",
							AlertType.INFO, this);
				}

			} else if (c == deleteCommand) {

				String modeDescriptor;
				String itemName = this.getString(this.getSelectedIndex());

				if (itemName.endsWith(":" + fileSeparator)) {

					midlet.showAlert("Невозможно удалить" + itemName + " .",
							AlertType.ERROR, this);
					return;
				}

				// With nothing marked, the focused row is the target; otherwise the prompt gives
				// the count of marked rows.
				if (selectedCount == 0) {

					if (itemName == "..") {

						midlet.showAlert("Невозможно удалить" + itemName + " .",
								AlertType.ERROR, this);
						return;
					}

					if (itemName.endsWith(fileSeparator)) {

						// The folder's trailing separator is dropped, so "Photos/" appears as
						// "Photos".
						modeDescriptor = "папка"
								+ itemName.substring(0, itemName.length() - 1);

					} else {

						modeDescriptor = "file " + itemName;
					}

				} else if (selectedCount == 1) {

					modeDescriptor = "1 file";

				} else {

					modeDescriptor = selectedCount + " files";
				}

				confirmAlert.setString("Удалить" + modeDescriptor + " ?");
				confirmAlert.setType(AlertType.CONFIRMATION);
				confirmAlert.setImage(midlet.warnIcon);
				// yesCommand goes back to returnScreen, then deletes and refreshes.
				returnScreen = this;
				Display.getDisplay(midlet).setCurrent(confirmAlert);

			} else if (c == renameCommand) {

				String itemName = this.getString(this.getSelectedIndex());

				String itemType = "file";

				// ".." and drive roots cannot be renamed.
				if ((itemName == "..")
						|| (itemName.endsWith(":" + fileSeparator))) {

					midlet.showAlert("Невозможно переименовать" + itemName,
							AlertType.ERROR, this);
					return;
				}

				// The trailing separator is stripped from the text the user edits, while parentPath
				// below keeps the raw list name.
				if (isFolderSelected()) {

					itemName = itemName.substring(0, itemName.length() - 1);
					itemType = "папка";
				}

				worker.setText(itemName);
				worker.setMode(0);
				worker.setPrompt("Переименовать" + itemType + " " + itemName + ":");
				// parentPath is the directory URL plus the raw row name, so it keeps a folder's
				// trailing separator.
				worker.parentPath = currentConnection.getURL()
						+ this.getString(this.getSelectedIndex());

				// Calling run() rather than start() runs the form on this thread before the
				// return.
				workerThread = new Thread(worker);
				workerThread.run();

				return;

			} else if (c == propertiesCommand) {

				// A new form is created for each request, so no earlier name or path carries over.
				propertiesScreen = new PropertiesForm(midlet, this);

				String itemName = this
						.getString(this.getSelectedIndex());

				if (itemName == "..") {
					return;
				}

				propertiesScreen.name = itemName;

				String itemPath = "file:///" + itemName;

				if (!itemPath.endsWith(":" + fileSeparator)) {

					itemPath = currentConnection.getURL()
							+ this.getString(this.getSelectedIndex());
				}

				propertiesScreen.path = itemPath;

				workerThread = new Thread(propertiesScreen);
				workerThread.run();

				return;

			} else if (c == selectAllCommand) {

				selectAllFlag = true;

				applySelectAll();
				return;

			} else if (c == deselectAllCommand) {

				selectAllFlag = false;

				applySelectAll();
				return;

			} else if (c == newFolderCommand) {

				// A folder can be made only inside an open directory. When a drive row is focused,
				// the request is refused.
				if ((currentConnection != null)
						&& !this
								.getString(this.getSelectedIndex())
								.endsWith(":" + fileSeparator)) {

					worker.setText("");
					worker.setMode(1);
					worker.setPrompt("Имя папки");
					worker.parentPath = currentConnection.getURL();

					workerThread = new Thread(worker);
					workerThread.run();
					return;
				}

				midlet.showAlert("Папка не может быть создана здесь.",
						AlertType.ERROR, this);
				return;

			} else if (c == settingsCommand) {

				settingsScreen = new SettingsForm(midlet, this);
				Display.getDisplay(midlet).setCurrent(settingsScreen);
				return;

			} else if (c == helpCommand) {

				helpScreen = new HelpForm(midlet, this);
				Display.getDisplay(midlet).setCurrent(helpScreen);
				return;

			} else if (c == this.aboutCommand) {

				Alert info = new Alert(appName, appInfo, midlet.appIconLarge,
						AlertType.INFO);

				// The about alert is dismissed after 3000 ms.
				info.setTimeout(3000);

				midlet.showLater(info, this);

				return;

			} else if (c == refreshCommand) {

				// The roots list is refreshed from FileSystemRegistry, as it has no directory.
				if (atRoot) {

					loadRoots();
					showRoots();

				} else {

					refreshList();
				}
				return;

			} else if (c == exitCommand) {

				midlet.exit();
				return;

			} else if (c == pathCommand) {

				String currentPath = "";

				if (currentConnection != null) {

					currentPath = currentConnection.getURL();

					currentPath = currentPath.substring("file:///".length(),
							currentPath.length());
				}

				if ((this.getString(this.getSelectedIndex())).endsWith(":"
						+ fileSeparator)) {

					currentPath = "";
				}

				worker.setMode(2);
				worker.setPrompt("Путь:");
				worker.setText(currentPath);

				workerThread = new Thread(worker);
				workerThread.run();

				return;

			} else if (c == yesCommand) {

				// returnScreen was set when the alert was shown and is cleared once used. It is
				// shown first, so that an alert raised by the deletion stays on screen.
				Display.getDisplay(midlet).setCurrent(returnScreen);
				deleteSelected();
				refreshList();
				returnScreen = null;
				return;

			} else if (c == noCommand) {

				// No returns to the stored screen without deleting anything.
				Display.getDisplay(midlet).setCurrent(returnScreen);
			}

		} catch (Exception e) {

			midlet.reportException(e, this);
			return;
		}
	}

	private void openPath(String path) {

		int selectedIndex = this.getSelectedIndex();

		// getSelectedIndex is -1 on an empty list, in which case nothing happens.
		if (selectedIndex >= 0) {

			String selectedItem;

			if (path == null || path == "") {

				selectedItem = this.getString(selectedIndex);

			} else {

				selectedItem = path;

				try {

					FileConnection con = (FileConnection) Connector.open(
							"file:///" + selectedItem,
							Connector.READ_WRITE);

					if (!con.exists()) {

						midlet.showAlert("Путь неверен.", AlertType.ERROR, this);

						con.close();

						return;

					} else {

						con.close();

						if (currentConnection != null) {

							currentConnection.close();
						}
						currentConnection = null;
					}

				} catch (Exception e) {

					// If the check throws, the code below still runs with currentConnection
					// unchanged.
					midlet.reportException(e, this);
				}
			}

			if (selectedItem.endsWith(fileSeparator)) {

				try {

					// A null connection means a typed path or the first drive opened, so the full
					// URL is opened.
					if (currentConnection == null) {

						currentConnection = (FileConnection) Connector.open(
								"file:///" + selectedItem,
								Connector.READ_WRITE);

					} else if (selectedItem.endsWith(":" + fileSeparator)) {

						currentConnection.close();
						currentConnection = (FileConnection) Connector.open(
								"file:///" + selectedItem,
								Connector.READ_WRITE);

					} else {

						// Any other folder name is a child of the current directory.
						changeDirectory(selectedItem);
					}

					// The list is rebuilt only when the opened directory exists.
					if (currentConnection.exists()) {

						refreshList();
					}

				} catch (SecurityException e) {

					midlet.reportException(e, this);
					return;

				} catch (Exception e) {

					midlet.reportException(e, this);
					return;
				}

			} else if (selectedItem.equals("..")) {

				if (currentConnection.getURL().endsWith(
						":" + fileSeparator)) {

					showRoots();
					return;

				} else {

					try {

						changeDirectory("..");
						refreshList();

					} catch (IOException e) {

						midlet.reportException(e, this);
					}
				}
			}
		}
	}

	/**
	 * Moves currentConnection to a child of its directory or, for "..", to its parent, as
	 * setFileConnection does. The emulator's setFileConnection does nothing, so a new connection
	 * is opened in its place.
	 */
	private void changeDirectory(String name) throws IOException {

		String url = currentConnection.getURL();

		if (name.equals("..")) {

			url = url.substring(0, url.lastIndexOf('/', url.length() - 2) + 1);

		} else {

			// Folder names from the list keep their trailing separator, so the URL stays in
			// directory form.
			url += name;
		}

		// The new connection is opened before the old one is closed, so a failed open throws while
		// currentConnection is still usable.
		FileConnection next = (FileConnection) Connector.open(url,
				Connector.READ_WRITE);

		currentConnection.close();
		currentConnection = next;
	}

	/**
	 * Rebuilds the rows from currentConnection: ".." first, then every entry, hidden ones
	 * included, each with an icon chosen from its lowercased extension. Earlier marks are lost
	 * because every row is rebuilt, and selectedCount is reset to match.
	 */
	public final void refreshList() {

		try {

			atRoot = false;

			this.deleteAll();
			// ".." is always row 0, so entries occupy rows 1 to itemCount.
			this.append("..", rootIcon);

			itemCount = 0;
			selectedCount = 0;

			// The second argument set to true includes hidden entries.
			Enumeration dirEnumeration = currentConnection.list("*", true);

			String url = currentConnection.getURL();

			String myTitle = url.substring(
					"file:///".length(), url.length());

			if (!myTitle.endsWith(":" + fileSeparator)) {

				String folderName = currentConnection.getName();
				myTitle = folderName.substring(0, folderName.length() - 1);
			}

			this.setTitle(myTitle);

			while (dirEnumeration.hasMoreElements()) {

				String fileName = (String) dirEnumeration.nextElement();

				if (fileName.endsWith(fileSeparator)) {

					this.append(fileName, folderIcon);

				} else {

					String fileDescriptor = fileName;

					// Only the copy used for comparison is lowercased, so "A.JPG" gets the image
					// icon but is still listed as "A.JPG".
					fileName = fileName.toLowerCase();

					if (fileName.endsWith(".jpg") || fileName.endsWith(".png")
							|| fileName.endsWith(".gif")
							|| fileName.endsWith(".jpeg")) {

						this.append(fileDescriptor, imageIcon);

					} else if ((fileName.endsWith(".txt")
							|| (fileName.endsWith(".config")) || (fileName
								.endsWith(".ini")))) {

						this.append(fileDescriptor, textIcon);

					} else if (fileName.endsWith(".pdf")) {

						this.append(fileDescriptor, pdfIcon);

					} else if (((fileName.endsWith(".doc"))
							|| (fileName.endsWith(".ppt"))
							|| (fileName.endsWith(".xls"))
							|| (fileName.endsWith(".pps"))
							|| (fileName.endsWith(".docx")) || (fileName
								.endsWith(".pptx")))) {

						this.append(fileDescriptor, officeIcon);

					} else if ((fileName.endsWith(".xml"))
							|| (fileName.endsWith(".xsl"))
							|| (fileName.endsWith(".wml"))) {

						this.append(fileDescriptor, xmlIcon);

					} else if (((fileName.endsWith(".mp3"))
							|| (fileName.endsWith(".wav"))
							|| (fileName.endsWith(".amr")) || (fileName
								.endsWith(".aac")))) {

						this.append(fileDescriptor, audioIcon);

					} else if (((fileName.endsWith(".3gp"))
							|| (fileName.endsWith(".wmv"))
							|| (fileName.endsWith(".rmv"))
							|| (fileName.endsWith(".mpg")) || (fileName
								.endsWith(".avi")))) {

						this.append(fileDescriptor, videoIcon);

					} else if ((fileName.endsWith(".c"))
							|| (fileName.endsWith(".cpp"))
							|| (fileName.endsWith(".cs"))
							|| (fileName.endsWith(".vb"))
							|| (fileName.endsWith(".java"))) {

						this.append(fileDescriptor, devIcon);

					} else if ((fileName.endsWith(".htm"))
							|| (fileName.endsWith(".html"))
							|| (fileName.endsWith(".css"))
							|| (fileName.endsWith(".php"))
							|| (fileName.endsWith(".pl"))) {

						this.append(fileDescriptor, webIcon);

					} else if ((fileName.endsWith(".nth"))
							|| (fileName.endsWith(".zip"))
							|| (fileName.endsWith(".rar"))
							|| (fileName.endsWith(".tar"))) {

						this.append(fileDescriptor, zipIcon);

					} else if ((fileName.endsWith(".exe"))
							|| (fileName.endsWith(".hex"))
							|| (fileName.endsWith(".dmp"))
							|| (fileName.endsWith(".bin"))
							|| (fileName.endsWith(".sis"))) {

						this.append(fileDescriptor, binaryIcon);

					} else if ((fileName.endsWith(".swf"))) {

						this.append(fileDescriptor, swfIcon);

					} else
						this.append(fileDescriptor, fileIcon);
				}

				itemCount++;
			}

			return;

		} catch (IOException e) {

			midlet.reportException(e, this);

		} catch (SecurityException e) {

			midlet.reportException(e, this);
		}
	}

	private void loadRoots() {

		rootsEnumeration = FileSystemRegistry.listRoots();

		// The cache is cleared first so removed drives disappear.
		if (!roots.isEmpty()) {

			roots.removeAllElements();
		}

		while (rootsEnumeration.hasMoreElements()) {

			String rootURL = rootsEnumeration.nextElement().toString();

			roots.addElement(rootURL);
		}
	}

	/**
	 * Shows the cached roots without closing currentConnection; openPath replaces it when a drive
	 * is chosen.
	 */
	private void showRoots() {

		atRoot = true;

		this.deleteAll();

		if (!roots.isEmpty()) {

			for (int i = 0; i < roots.size(); i++) {

				this.append(roots.elementAt(i).toString(), driveIcon);
			}

		}

		this.setTitle("File Explorer");
	}

	/**
	 * Flips the hidden attribute of the focused entry and redraws its icon. Drive rows and ".."
	 * are skipped.
	 */
	private void toggleHidden() {

		try {

			String itemName = this.getString(this.getSelectedIndex());

			if (itemName.endsWith(":" + fileSeparator) || itemName == "..") {

				return;

			} else {

				if (hiddenConnection == null) {

					// Connector.open without a mode opens the connection read-write, which
					// setHidden needs.
					hiddenConnection = (FileConnection) Connector.open(
							currentConnection.getURL() + itemName);

				} else {

					hiddenConnection.setFileConnection(itemName);
				}

				hiddenConnection.setHidden(!hiddenConnection.isHidden());

				if (isFolderSelected()) {

					setFolderHiddenIcon(hiddenConnection.isHidden());

				} else {

					if (hiddenConnection.isHidden()) {

						// Flag 3 draws the hidden-file icon, and -1 restores the icon for the file
						// type.
						setItemIcon(3, -1);

					} else {

						setItemIcon(-1, -1);
					}
				}

				// Closing and nulling it makes the next call open a new connection for the next entry.
				hiddenConnection.close();
				hiddenConnection = null;
				return;
			}

		} catch (Exception e) {

			midlet.reportException(e, this);
			return;
		}
	}

	/**
	 * Any failure reading the setting is reported and startup goes on to load the roots.
	 */
	private void loadSettings() {

		try {

			settingsStore.readSetting(FileExplorerMidlet.HIDDEN_KEY);
			return;

		} catch (Exception e) {

			midlet.reportException(e, this);
			return;
		}
	}

	/**
	 * Swaps the focused folder's icon by deleting the row and inserting it again at the same index
	 * with the same text.
	 */
	private void setFolderHiddenIcon(boolean hide) {

		int itemIndex = this.getSelectedIndex();
		Image theImage;

		String itemName = this.getString(itemIndex);

		if (hide) {

			theImage = this.hiddenFolderIcon;

		} else {

			theImage = folderIcon;
		}

		this.delete(itemIndex);
		this.insert(itemIndex, itemName, theImage);
	}

	/**
	 * iconFlag 0 is paste (selected), 1 cut, 2 copy and 3 hidden file. Any other value restores
	 * the icon for the file type. itemIndex -1 means the focused row.
	 */
	private void setItemIcon(
			int iconFlag, int itemIndex) {

		Image theImage;

		if (itemIndex == -1) {

			itemIndex = this.getSelectedIndex();
		}

		String itemName = this.getString(itemIndex);
		String itemNameLower = itemName.toLowerCase();

		if (iconFlag == 0) {

			theImage = pasteIcon;

		} else if (iconFlag == 1) {

			theImage = cutIcon;

		} else if (iconFlag == 2) {

			theImage = copyIcon;

		} else if (iconFlag == 3) {

			theImage = hiddenFileIcon;

		} else if (itemNameLower.endsWith(".jpg")
				|| itemNameLower.endsWith(".png")
				|| itemNameLower.endsWith(".gif")
				|| itemNameLower.endsWith(".jpeg")) {

			theImage = imageIcon;

		} else if ((itemNameLower.endsWith(".txt") || (itemNameLower
				.endsWith(".config")) || (itemNameLower.endsWith(".ini")))) {

			theImage = textIcon;

		} else if (itemNameLower.endsWith(".pdf")) {

			theImage = pdfIcon;

		} else if (((itemNameLower.endsWith(".doc"))
				|| (itemNameLower.endsWith(".ppt"))
				|| (itemNameLower.endsWith(".xls"))
				|| (itemNameLower.endsWith(".pps"))
				|| (itemNameLower.endsWith(".docx")) || (itemNameLower
				.endsWith(".pptx")))) {

			theImage = officeIcon;

		} else if ((itemNameLower.endsWith(".xml"))
				|| (itemNameLower.endsWith(".xsl"))
				|| (itemNameLower.endsWith(".wml"))) {

			theImage = xmlIcon;

		} else if (((itemNameLower.endsWith(".mp3"))
				|| (itemNameLower.endsWith(".wav"))
				|| (itemNameLower.endsWith(".amr")) || (itemNameLower
				.endsWith(".aac")))) {

			theImage = audioIcon;

		} else if (((itemNameLower.endsWith(".3gp"))
				|| (itemNameLower.endsWith(".wmv"))
				|| (itemNameLower.endsWith(".rmv"))
				|| (itemNameLower.endsWith(".mpg")) || (itemNameLower
				.endsWith(".avi")))) {

			theImage = videoIcon;

		} else if ((itemNameLower.endsWith(".c"))
				|| (itemNameLower.endsWith(".cpp"))
				|| (itemNameLower.endsWith(".cs"))
				|| (itemNameLower.endsWith(".vb"))
				|| (itemNameLower.endsWith(".java"))) {

			theImage = devIcon;

		} else if ((itemNameLower.endsWith(".htm"))
				|| (itemNameLower.endsWith(".html"))
				|| (itemNameLower.endsWith(".css"))
				|| (itemNameLower.endsWith(".php"))
				|| (itemNameLower.endsWith(".pl"))) {

			theImage = webIcon;

		} else if ((itemNameLower.endsWith(".nth"))
				|| (itemNameLower.endsWith(".zip"))
				|| (itemNameLower.endsWith(".rar"))
				|| (itemNameLower.endsWith(".tar"))) {

			theImage = zipIcon;

		} else if ((itemNameLower.endsWith(".exe"))
				|| (itemNameLower.endsWith(".hex"))
				|| (itemNameLower.endsWith(".dmp"))
				|| (itemNameLower.endsWith(".bin"))
				|| (itemNameLower.endsWith(".sis"))) {

			theImage = binaryIcon;

		} else
			theImage = fileIcon;

		// Deleting and reinserting at the same index keeps the row in place with its new image.
		this.delete(itemIndex);
		this.insert(itemIndex, itemName, theImage);
	}

	/**
	 * True for folders and "..", false for files. A drive row also ends in the separator, so it
	 * counts as a folder.
	 */
	private boolean isFolderSelected() {

		String itemName = this.getString(this.getSelectedIndex());

		if (!(itemName.endsWith(fileSeparator)) && itemName != "..") {

			return false;

		} else {

			return true;
		}
	}

	/**
	 * Cycles a file row's mark by its icon. A selected row is cleared and uncounted. A cut or copy
	 * row is cleared and the clipboard is rebuilt from the rows still marked. Any other row
	 * becomes selected and counted.
	 */
	private void toggleSelection() {

		int selectedIndex = this.getSelectedIndex();
		Image currentImage = this.getImage(selectedIndex);

		// the paste icon marks a selected item
		if (currentImage == pasteIcon) {

			setItemIcon(-1, selectedIndex);
			selectedCount--;

		} else if ((currentImage == cutIcon) || (currentImage == copyIcon)) {

			setItemIcon(-1, selectedIndex);
			// resetClipboard nulls clipboardUrl and calls markClipboard again in the current mode,
			// so the clipboard is rebuilt from the remaining marks.
			resetClipboard();

		} else {

			setItemIcon(
					0, selectedIndex);
			selectedCount++;
		}
	}

	/**
	 * Walks rows 0 to itemCount, skipping folders and "..", and gives every file either the
	 * selected icon or its type icon. selectedCount ends at the number of files when selecting and
	 * at 0 when clearing. Cut and copy marks are overwritten as well.
	 */
	private void applySelectAll() {

		String itemName;
		int icon = -1;

		if (selectAllFlag) {

			icon = 0;
		}

		selectedCount = 0;

		for (int i = 0; i <= itemCount; i++) {

			itemName = this.getString(i);

			if (!(itemName.endsWith(fileSeparator)) && (itemName != ".."))
			{
				if (selectAllFlag)
					selectedCount++;

				setItemIcon(icon, i);
			}

		}
	}

	/**
	 * Adds the row's name to the clipboard. A directory other than clipboardUrl starts a new array
	 * of itemCount slots, while the same directory appends. Each add uncounts one selection, since
	 * markClipboard turns selected rows into cut or copy rows.
	 */
	private void addToClipboard(int selectedItemIndex) {

		String newUrl = currentConnection.getURL();

		if (!newUrl.equals(clipboardUrl)) {

			clipboardUrl = newUrl;
			clipboardCount = 0;

			clipboardPaths = new String[itemCount];
		}

		clipboardPaths[clipboardCount] = this
				.getString(selectedItemIndex);

		clipboardCount++;

		if (selectedCount > 0) {

			selectedCount--;
		}
	}

	private void resetClipboard() {

		clipboardUrl = null;

		if (cutMode && !copyMode) {

			markClipboard(1);

		} else if (copyMode && !cutMode) {

			markClipboard(2);
		}
	}

	/**
	 * Sets the mode, then gives every selected, cut or copied row the mode's icon and adds it to
	 * the clipboard. If a mode was already active in the same directory, clipboardUrl is nulled so
	 * that addToClipboard restarts the array and rows marked earlier are not added twice. Values
	 * other than 1 and 2 clear both flags.
	 */
	private void markClipboard(
			int clipboardMode) {

		int itemIcon = -1;

		String newUrl = currentConnection.getURL();
		if ((cutMode || copyMode) && newUrl.equals(clipboardUrl)) {

			clipboardUrl = null;
		}

		if (clipboardMode == 1) {

			cutMode = true;
			copyMode = false;

		} else if (clipboardMode == 2) {

			cutMode = false;
			copyMode = true;

		} else {

			cutMode = false;
			copyMode = false;
		}

		for (int i = 0; i <= itemCount; i++) {

			if ((this.getImage(i) == pasteIcon)
					|| (this.getImage(i) == copyIcon)
					|| (this.getImage(i) == cutIcon)) {

				setItemIcon(clipboardMode, i);
				addToClipboard(i);
			}
		}

	}

	/**
	 * Copies each clipboard name from clipboardUrl into the current directory in 512-byte reads
	 * and updates progressScreen for each file. In cut mode each source is deleted after its copy
	 * if it is writable. i counts completed files, and err collects names whose copy hit
	 * EOFException. The method ends by emptying the clipboard and queueing a list rebuild.
	 */
	private void pasteClipboard() {

		String err = "";
		int i = 0;

		destinationUrl = currentConnection.getURL();

		abortFlag = false;

		// Moving files into the folder they came from is refused.
		if (cutMode && destinationUrl.equals(clipboardUrl)) {

			midlet.showAlert("Нельзя переместить." +
					" Это одна и таже папка.",
					AlertType.ERROR, this);

		} else {

			progressScreen.setMaxTotal(clipboardCount);
			Display.getDisplay(midlet).setCurrent(progressScreen);

			int index = 0;

			try {

				while ((index < clipboardCount) && !abortFlag) {

					progressScreen
							.setDialogTitle(cutMode ?
									"Перемещение"
									: "Копирование");
					progressScreen.setFileName(clipboardPaths[index]);

					// The counter shows i + 1, where i counts completed files, while index counts
					// every attempted name.
					progressScreen.setProgressCounter(i + 1, clipboardCount);
					progressScreen.setChunkProgress(0);

					byte[] data = new byte[512];

					// An open connection is moved with setFileConnection; otherwise a new one is
					// opened at clipboardUrl plus the name.
					if ((sourceConnection != null) && sourceConnection.isOpen()) {

						sourceConnection.setFileConnection(clipboardPaths[index]);

					} else {

						sourceConnection = (FileConnection) Connector.open(
								clipboardUrl + clipboardPaths[index],
								Connector.READ_WRITE);

					}

					String pathPrefix = "";

					if ((destinationConnection != null)
							&& destinationConnection.isOpen()) {

						destinationConnection.setFileConnection(clipboardPaths[index]);

					} else {

						destinationConnection = (FileConnection) Connector.open(
								destinationUrl + clipboardPaths[index],
								Connector.READ_WRITE);
					}

					// If "a.txt" already exists, the fixed prefix is added once, giving prefix +
					// "a.txt"; if that exists too, the prefix is doubled, and so on until a free
					// name is found.
					while (destinationConnection.exists()) {

						pathPrefix += "копирование";

						String itemDestinationName = pathPrefix + clipboardPaths[index];

						// The connection is closed first, so the isOpen test below is false and a
						// new connection opens at the candidate name.
						destinationConnection.close();

						if (destinationConnection != null
								&& destinationConnection.isOpen()) {

							destinationConnection.setFileConnection(itemDestinationName);

						} else {

							destinationConnection = (FileConnection) Connector.open(
									destinationUrl + itemDestinationName,
									Connector.READ_WRITE);
						}
					}

					// The file is created before the output stream is opened, because an output
					// stream needs an existing file.
					destinationConnection.create();
					DataOutputStream iOut = destinationConnection
							.openDataOutputStream();

					DataInputStream iIn = sourceConnection
							.openDataInputStream();

					long fileSize = sourceConnection.fileSize();
					// Integer division counts full chunks only, so a 1300-byte file gives 1300 /
					// 512 = 2 and a gauge maximum of 3.
					int chunkCount = (int) (fileSize / data.length);

					// One more than the chunks, as a gauge's range must be above 0 and a file under
					// 512 bytes has none.
					progressScreen.setMaxProgress(chunkCount + 1);

					// Too little space stops the whole paste: the streams are closed, the
					// clipboard is emptied and a rebuild is queued before returning, and the
					// finally block still closes both connections.
					if (destinationConnection.availableSize() < fileSize) {

						midlet.showAlert("Не хватает своб. места. Отмена...",
								AlertType.ERROR, this);
						iOut.close();
						iIn.close();
						clipboardCount = 0;
						refreshListLater();
						return;
					}

					try {

						int bytesRead = 1;
						int readCount = 0;

						// readCount counts every read, including the last one that returns -1.
						while (bytesRead != -1) {

							bytesRead = iIn.read(data, 0, data.length);
							if (bytesRead > 0) {

								iOut.write(data, 0, bytesRead);
							}
							readCount++;
						}

						// For example, a 1300-byte file takes reads of 512, 512 and 276 plus the
						// final -1, so the count is 4.
						progressScreen.setChunkProgress(readCount);

					} catch (EOFException e) {

						// An EOFException records the name in err and moves on to the next name,
						// without counting the file or deleting its source.
						iOut.flush();

						if (err == "") {

							err = "Файл не скопирован.";
						}

						err += "\n" + destinationConnection.getName();

						iOut.close();
						iIn.close();

						destinationConnection.close();
						sourceConnection.close();

						index++;
						continue;
					}

					iIn.close();

					// In cut mode the source is deleted only after its data is written and its
					// input closed. A read-only source stays in place, so that item ends up
					// copied.
					if (cutMode && sourceConnection.canWrite()) {

						sourceConnection.delete();
					}

					iOut.close();

					sourceConnection.close();
					destinationConnection.close();

					i++;

					progressScreen.setTotalProgress(i);

					index++;
				}

			} catch (Exception ex) {

				// On any other failure, a destination that exists but is still 0 bytes is deleted,
				// so a failed copy leaves no empty file behind.
				try {

					if (destinationConnection != null
							&& destinationConnection.isOpen()) {

						if (destinationConnection.exists()
								&& (destinationConnection.fileSize() == 0)) {

							destinationConnection.delete();
						}
					}

				} catch (Exception eDelete) {

					midlet.reportException(eDelete, this);
				}

				midlet.reportException(ex, this);

			} finally {

				try {

					if (sourceConnection != null) {

						sourceConnection.close();
						sourceConnection = null;
					}

					if (destinationConnection != null) {

						destinationConnection.close();
						destinationConnection = null;
					}

				} catch (Exception e) {

					midlet.reportException(e, this);
				}
			}

			// The completion shows only the files that finished, followed by any names collected
			// in err.
			progressScreen.showCompletion(i, cutMode);
			progressScreen.setStatusText(err);
		}

		clipboardCount = 0;

		refreshListLater();
	}

	/**
	 * The paste's thread rebuilds the list on the UI thread, after the screen changes queued before
	 * it, as the host reads its rows when it shows the list.
	 */
	private void refreshListLater() {

		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				refreshList();
			}
		});
	}

	/**
	 * With nothing marked, deletes the focused entry if it exists and is writable; an IOException
	 * there is shown as a not-empty-folder message. With marks, deletes each row carrying
	 * pasteIcon and stops once deletedCount reaches selectedCount. Rows are not updated here,
	 * because commandAction rebuilds the list afterwards.
	 */
	private void deleteSelected() {

		int deletedCount = 0;
		FileConnection iFc = null;

		try {

			if (selectedCount == 0) {

				String currentFilePath = currentConnection.getURL()
						+ this.getString(this.getSelectedIndex());

				iFc = (FileConnection) Connector.open(currentFilePath,
						Connector.READ_WRITE);

				try {

					if (iFc.exists() && iFc.canWrite()) {

						iFc.delete();
					}

				} catch (IOException e) {

					// The alert goes back to returnScreen, the list the confirmation came from.
					midlet.showAlert("Папка не пустая.",
							AlertType.ERROR, returnScreen);
				}

				// Closing again in the finally block is harmless, since closing a closed
				// connection has no effect.
				iFc.close();

				return;

			} else if ((selectedCount > 0) && (selectedCount <= itemCount)) {

				for (int i = 0; i <= itemCount; i++) {

					if (this.getImage(i) == pasteIcon) {

						String itemUrl = currentConnection.getURL() + this.getString(i);

						iFc = (FileConnection) Connector.open(itemUrl,
								Connector.READ_WRITE);

						if (iFc.exists()) {

							iFc.delete();
							deletedCount++;
						}

						iFc.close();

						if (deletedCount == selectedCount)
							return;

					}
				}
			}

		} catch (Exception e) {

			midlet.reportException(e, this);

		} finally {

			try {

				if (iFc != null) {

					iFc.close();
				}

			} catch (Exception e) {

				midlet.reportException(e, this);
			}
		}

	}

	/**
	 * Puts a typed path in directory form. "C:" becomes "C:/" and "C:/Docs" becomes "C:/Docs/",
	 * and a path already ending in the separator is kept as it is.
	 */
	public final void setPendingPath(String receivedPath) {

		pendingPath = receivedPath;
		pathPending = true;

		if (pendingPath.endsWith(":")) {

			pendingPath += fileSeparator;
		}

		if (!pendingPath.endsWith(fileSeparator)) {

			pendingPath += fileSeparator;
		}
	}

	/**
	 * Opens the path stored by setPendingPath once, through openPath, which checks that it exists.
	 * Later calls do nothing until a new path is set.
	 */
	public final void openPendingPath() {

		if (pathPending) {

			pathPending = false;

			openPath(pendingPath);
		}
	}
}
