/*
 * Shows the progress of copying or moving several files. The form has a file-name line, a status
 * line and two gauges, one for the current chunk and one for the overall total, and the code doing
 * the transfer updates each through the setters. run makes the form current, so it can be handed
 * to a thread or to Display.callSerially. When the transfer ends, showCompletion writes the file
 * count and swaps Cancel for OK, and OK returns to the file browser given at construction.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class ProgressForm extends Form implements CommandListener,
        Runnable {
// Objects
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

    private FileExplorerMidlet midlet;
    private FileBrowser returnScreen;
    private Command okCommand;
    private Command cancelCommand;
    private StringItem fileNameItem;
    private StringItem progressTextItem;
    private Gauge progressGauge;
    private Gauge totalGauge;

    public ProgressForm(FileExplorerMidlet midlet, FileBrowser returnScreen) {
        super("FileExplorer");
        this.midlet = midlet;
        this.returnScreen = returnScreen;
        okCommand = new Command("ОК", Command.OK, 1);
        cancelCommand = new Command("Отмена", Command.CANCEL, 1);
        addCommand(cancelCommand);
        setCommandListener(this);
        fileNameItem = new StringItem("", "");
        progressTextItem = new StringItem("", "");
        // Both gauges start with a range of 0 to 100. setMaxProgress and setMaxTotal change the
        // upper bound, and Gauge keeps each value between 0 and its maximum.
        progressGauge = new Gauge("Прогресс", false, 100, 0);
        totalGauge = new Gauge("Общий прогресс:", false, 100, 0);
        // Set font for StringItem
        fileNameItem.setFont(font);
        progressTextItem.setFont(font);
        // Set layout for items
        fileNameItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        progressTextItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        progressGauge.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
        totalGauge.setLayout(Item.LAYOUT_EXPAND);
        // Adding items to screen
        this.append(fileNameItem);
        this.append(progressTextItem);
        this.append(progressGauge);
        this.append(totalGauge);
    }

    /**
     * Only OK is handled, returning to the browser; OK is added only by showCompletion.
     */
    public final void commandAction(Command cmd, Displayable scr) {
        if (cmd == okCommand) {
            Display.getDisplay(midlet).setCurrent(returnScreen);
        }
    }

    /**
     * Making the form current here lets a caller show it just by running this object.
     */
    public final void run() {
        Display.getDisplay(midlet).setCurrent(this);
    }

    public final void setDialogTitle(String dialogTitle) {
        setTitle(dialogTitle);
    }

    public final void setChunkProgress(int progress) {
        progressGauge.setValue(progress);
    }

    public final void setTotalProgress(int total) {
        totalGauge.setValue(total);
    }

    public final void setFileName(String name) {
        fileNameItem.setText("Файл" + name);
    }

    /**
     * For example, (3, 10) sets the text to "Прогресс:3 of 10".
     */
    public final void setProgressCounter(int progress, int total) {
        progressTextItem.setText("Прогресс:" + String.valueOf(progress) +
                " of " + String.valueOf(total));
    }

    /**
     * For example, (5, true) reads "5 файлы успешно перемещено.", and false uses the copied
     * wording instead. After the swap, OK is the only command on the form.
     */
    public final void showCompletion(int number, boolean moved) {
        fileNameItem.setText(String.valueOf(number) + " файлы успешно " +
                ((moved) ? "перемещено." : "скопировано."));
        // Change commands
        removeCommand(cancelCommand);
        addCommand(okCommand);
    }

    /**
     * This overwrites the same item that setProgressCounter writes, so whichever of the two is
     * called last is what the form shows.
     */
    public final void setStatusText(String text) {
        progressTextItem.setText(text);
    }

    public final void setMaxProgress(int maxProgress) {
        progressGauge.setMaxValue(maxProgress);
    }

    public final void setMaxTotal(int maxTotal) {
        totalGauge.setMaxValue(maxTotal);
    }
}
