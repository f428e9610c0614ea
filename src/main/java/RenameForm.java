import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class RenameForm implements CommandListener, Runnable {
	private FileExplorerMidlet midlet;
	private FileBrowser browser;
	private TextBox textBox;
	private Command backCommand;
	private Command okCommand;
	private Command clearCommand;
	public String parentPath;
	private FileConnection connection = null;

	private static int mode;

	public RenameForm(FileExplorerMidlet midlet, FileBrowser browser) {
		this.midlet = midlet;
		this.browser = browser;

		backCommand = new Command("Назад", Command.BACK, 0);
		okCommand = new Command("ОК", Command.OK, 1);
		clearCommand = new Command("Очистить текст", Command.OK, 2);

		textBox = new TextBox("Переименовать", "", 512, TextField.ANY);
		textBox.addCommand(okCommand);
		textBox.addCommand(backCommand);
		textBox.addCommand(clearCommand);
		textBox.setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			Display.getDisplay(midlet).setCurrent(browser);
		} else if (command == okCommand) {
			// The browser is shown first, so that an alert raised by the work is what the user sees.
			Display.getDisplay(midlet).setCurrent(browser);
			switch (mode) {
			/* Rename file/folder. */
			case 0:
				renameFile();
				browser.refreshList();
				break;
			/* Create new folder. */
			case 1:
				createFolder();
				browser.refreshList();
				break;
			case 2:
				returnWithText();
				browser.openPendingPath();
				break;
			default:
			}

		} else if (command == clearCommand) {
			textBox.setString("");
		}
	}

	public final void run() {
		Display.getDisplay(midlet).setCurrent(textBox);
	}

	public final void setText(String text) {
		textBox.setString(text);
	}

	public final void setPrompt(String title) {
		textBox.setTitle(title);
	}

	public final void setMode(int mode) {
		RenameForm.mode = mode;
	}

	/**
	 * Renames the selected file or folder to the entered name.
	 */
	private void renameFile() {
		// If there is already a connection open, reuse it.
		try {
			if (connection != null)
				connection.setFileConnection(parentPath
						+ textBox.getString() + FileBrowser.fileSeparator);
			else
				connection = (FileConnection) Connector.open(parentPath,
						Connector.READ_WRITE);
			connection.rename(textBox.getString());
		} catch (Exception e) {
			// If a problem occurs, show error
			midlet.reportException(e, browser);
		} finally {
			try {
				// If possible, close FileConnection
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Exception e) {
				// If a problem occurs, show error
				midlet.reportException(e, browser);
			}
		}
	}

	/**
	 * Creates a new folder.
	 */
	private void createFolder() {
		// If there is already a connection open, reuse it.
		try {
			if (connection != null)
				connection.setFileConnection(parentPath
						+ textBox.getString() + FileBrowser.fileSeparator);
			else
				connection = (FileConnection) Connector.open(parentPath
						+ textBox.getString() + FileBrowser.fileSeparator,
						Connector.READ_WRITE);
			if (connection.exists())
				midlet.showAlert("Уже есть папка с таким именем.", AlertType.ERROR, textBox);
			else
				connection.mkdir();

		} catch (Exception e) {
			// If a problem occurs, show error
			midlet.reportException(e, browser);
		} finally {
			try {
				// If possible, close FileConnection
				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Exception e) {
				// If a problem occurs, show error
				midlet.reportException(e, browser);
			}
		}
	}

	private void returnWithText() {
		browser.setPendingPath(textBox.getString());

	}

}
