/*
 * Builds and shows a properties page for one file, folder or drive, and lets the user change a
 * file's read-only and hidden attributes. Callers set path and name and then invoke run, which
 * opens a read-write FileConnection, fills the info text and the attribute checkboxes, and makes
 * the form current. The connection stays open while the form is shown, so commandAction can apply
 * the chosen attributes on OK. On OK or Back the connection is closed and the browser is shown
 * again.
 */
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

public final class PropertiesForm extends Form implements CommandListener,
		Runnable, ItemStateListener {
	private FileExplorerMidlet midlet;
	private FileBrowser browser;
	private String info;

	private StringItem infoItem;
	private ChoiceGroup attributeChoice;
	private boolean attributesChanged = false;
	/**
	 * Decides whether the attribute checkboxes are appended; drives get none.
	 */
	private boolean isDrive = false;
	/**
	 * Index 0 holds read-only and index 1 holds hidden, in the same order as the two choices
	 * appended in run.
	 */
	private boolean[] flags = new boolean[2];
	private FileConnection connection = null;
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public String path;
	public String name;
	private long freeSpace;
	private long totalSpace;
	/**
	 * Shared between the recursive calls of formatSize: each division step advances it, and the
	 * final step reads the unit and then resets it to 0.
	 */
	private static int unitIndex = 0;// Index of the currently used unit
	private String[] units = new String[]{"B","KB","MB","GB","TB","PB","EB"};

	private Date modified;
	
	public PropertiesForm(FileExplorerMidlet midlet, FileBrowser browser) {
		super("Свойства");
		this.midlet = midlet;
		this.browser = browser;
		Command backCommand = new Command("Назад", Command.BACK, 1);
		Command okCommand = new Command("OK", Command.OK, 2);

		infoItem = new StringItem("", "");
		infoItem.setFont(font);
		
		modified = new Date();
		
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
		setItemStateListener(this);
		attributeChoice = new ChoiceGroup("Атрибуты:", Choice.MULTIPLE);
	}

	public final void run() {
		// Clears the Form so we can safely update it
		deleteAll();

		// Compile the information from the file connection
		info = "Name: ";
		try {
			connection = (FileConnection) Connector.open(path, Connector.READ_WRITE);
			
			if (!connection.exists()) {
				midlet.showAlert("Файл не найден.", AlertType.ERROR, browser);
			}
					
			freeSpace = connection.availableSize();
			totalSpace = connection.totalSize();
			
			// A name ending in a colon followed by the separator is treated as a drive root and
			// reports free, used and total space instead of a date and size.
			if (name.endsWith(":" + FileBrowser.fileSeparator)) {
				isDrive = true;
				info += name + "\nType: Drive" +
				"\nFree Space: " + formatSize(freeSpace) +
				"\nUsed Space: " + formatSize(connection.usedSize()) +
				"\nTotal Space: " + formatSize(totalSpace);
			} else {
				modified.setTime(connection.lastModified());
				
				if (name.endsWith(FileBrowser.fileSeparator)) {
					// Directory names end with the separator, which is cut off for display.
					info += name.substring(0, name.length() - 1)
					+ "\nType: Directory"
					+ "\nModified: " + modified.toString()
					+ "\nSize: " + formatSize(connection.directorySize(true));
				} else {
					info += name
					+ "\nType: File"
					+ "\nModified: " + modified.toString()
					+ "\nSize: " + formatSize(connection.fileSize());
				}
				
				info += "\nFree Space: " + formatSize(freeSpace) +
				"\nTotal Space: " + formatSize(totalSpace);
				
				// Read-only is stored as the inverse of canWrite, so a checked box means not
				// writable.
				flags[0] = !connection.canWrite();
				flags[1] = connection.isHidden();
			}
		} catch (Exception e) {
			midlet.reportException(e, browser);
		}

		infoItem.setText(info);
		
		append(infoItem);
		
		if (!isDrive){
			attributeChoice.append("Только чтение", null);
			attributeChoice.append("Скрытый", null);
			attributeChoice.setSelectedFlags(flags);
			append(attributeChoice);	
		}	

		Display.getDisplay(midlet).setCurrent(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == Command.OK
				|| command.getCommandType() == Command.BACK) {
			try {
				// Attributes are written only for OK and only after the user has touched the
				// checkbox group; Back just closes the connection.
				if (attributesChanged && command.getCommandType() == Command.OK) {
					attributeChoice.getSelectedFlags(flags);
					connection.setWritable(!flags[0]);
					connection.setHidden(flags[1]);
				}
			} catch (Exception e) {
				midlet.reportException(e, browser);
			} finally {
				try {
					if (connection != null)
						connection.close();
				} catch (Exception e) {
					midlet.reportException(e, browser);
				}
			}
			Display.getDisplay(midlet).setCurrent(browser);
		}
	}

	public final void itemStateChanged(Item i) {
		if (i == attributeChoice)
			attributesChanged = true;
	}

	/**
	 * Divides by 1024 while the value exceeds 1024, truncating at each step: 1536 gives "1 KB",
	 * 3,000,000 becomes 2929 and then "2 MB", and exactly 1024 stays "1024 B". A value of -1 means
	 * the platform cannot report the size.
	 */
	private String formatSize(long val) {
		String result = null;
		if (val == -1)
			result = "Не поддерживается.";
		else if (val > 1024) {
			val /= 1024;
			++unitIndex;
			result = formatSize(val);
		} else {
			result = val + " " + units[unitIndex];
			unitIndex = 0;
		}
		return result;
	}
	
}
