/*
 * Builds a help form from the application icon and three small-font text items: the description,
 * the settings options and the contact text. When Back is pressed, it returns to the screen it was
 * opened from. The caller passes that screen in, and it is the only navigation state the form
 * keeps.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Displays instructions and help.
 */
public final class HelpForm extends Form implements CommandListener {

    // Objects
    private FileExplorerMidlet midlet;
    /**
     * This is the screen that Back restores. It is fixed at construction, so the form returns to
     * the same screen however it was reached.
     */
    private Displayable previous;
    private Command backCommand;
    private StringItem titleItem;
    private StringItem settingsItem;
    private StringItem contactItem;
    private ImageItem iconItem;
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

    /**
     * The midlet must have loaded its icons before this runs, since appIcon is read here; if
     * loading failed, appIcon is null and the image item is shown without an image.
     */
    public HelpForm(FileExplorerMidlet parent, Displayable previous) {
        super("Помощь");
        this.midlet = parent;
        this.previous = previous;
        titleItem = new StringItem("File Explorer", "");
        settingsItem = new StringItem("Настройки", "");
        contactItem = new StringItem("Связь с автором", "");
        backCommand = new Command("Назад", Command.BACK, 1);
        // Initialize and load image
        iconItem = new ImageItem("", midlet.appIcon, Item.LAYOUT_NEWLINE_BEFORE,
                "");
        // Set font for StringItems
        titleItem.setFont(font);
        settingsItem.setFont(font);
        contactItem.setFont(font);
        // Start a new line after the title
        titleItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        // Set contents
        titleItem.setText("File Explorer - это отличное приложение для работы с " +
                "файлами и папками в вашем телефоне. С его помощью можно легко " +
                "копировать, перемещать, переименовывать и удалять файлы. " +
                "File Explorer умеет скрывать определённые файлы и папки в " +
                "вашем телефоне от посторонних глаз.");
        // The settings text describes the three options the password screen reads: login on or
        // off, the password, and the number of wrong attempts allowed before the program closes.
        settingsItem.setText("» Вход через логин: Включить / Отключить " +
                "доступ через пароль.\n" +
                "» Пароль: Возможность установки / смены пароля.\n" +
                "» Количество неверных попыток ввода пароля: Количество " +
                "неверных попыток ввода пароля, прежде чем программа закроется." + "\n");
        contactItem.setText("Пожалуйста сообщите о найденных ошибках, а также ваши предложения по улучшению File Explorer на: \n feedback@mail.example\n" +
                " Разработчик программы: John Doe \n Перевод на русский язык выполнил translator_x" +
                " \n Спасибо за использование File Explorer.");
        // Items appear in append order: icon, description, settings, then contact.
        this.append(iconItem);
        this.append(titleItem);
        this.append(settingsItem);
        this.append(contactItem);
        this.addCommand(backCommand);
        this.setCommandListener(this);
    }

    /**
     * Only Back acts, restoring the stored previous screen through the midlet's Display.
     */
    public final void commandAction(Command cmd, Displayable scr) {
        if (cmd == backCommand) {
            Display.getDisplay(this.midlet).setCurrent(this.previous);
        }
    }
}
