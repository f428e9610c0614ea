/*
 * Full-screen canvas base that paints an optional image and text centred in the clip area and can
 * move on to another screen. The Display given to the constructor supplies theme colours for paint
 * and is used for every screen switch. showNotify records what the display was showing, and
 * showNextScreen falls back to that screen when nextScreen is null.
 */
import com.telrivia.fullscreen.FullCn;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen extends FullCn {
	public Display display;
	private Image image;
	private String text;
	private Font font = Font.getFont(Font.FONT_STATIC_TEXT);
	public Displayable nextScreen;
	private Alert alert;
	private Displayable previousScreen;

	/**
	 * A null display is rejected here because paint and every screen switch dereference it.
	 */
	public BaseScreen(Display display) throws IllegalArgumentException {
		if (display == null)
			throw new IllegalArgumentException("Параметр дисплея не может быть нулевым.");
		this.display = display;
	}

	public final void setImage(Image i) {
		image = i;
		repaint();
	}

	public final void paint(Graphics g) {
		g.setColor(display.getColor(Display.COLOR_BACKGROUND));
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		g.setColor(display.getColor(Display.COLOR_FOREGROUND));
		// The centre comes from the clip rectangle, so a clip at (0,0) sized 240x320 centres both
		// the image and the text on (120,160).
		final int x = g.getClipWidth() / 2 + g.getClipX();
		final int y = g.getClipHeight() / 2 + g.getClipY();
		if (image != null) {
			g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
		}
		// Text is anchored on its baseline at the centre point, so it sits just above the middle,
		// over any image.
		if (text != null) {
			g.drawString(text, x, y,
					Graphics.HCENTER | Graphics.BASELINE);
		}
	}

	/**
	 * Only a repaint is needed, because paint recomputes the centre from the clip on every call.
	 */
	public final void sizeChanged(int w, int h) {
		repaint();
	}

	/**
	 * Переключается на следующий экран, а если его нет — на предыдущий.
	 */
	public final void showNextScreen() {
		if (nextScreen != null)
			showScreen(display, alert, nextScreen);
		else
			if (previousScreen != null)
				display.setCurrent(previousScreen);
	}

	/**
	 * Показывает экран, при наличии оповещения — через него.
	 */
	public static void showScreen(Display d, Alert a, Displayable s) {
		if (s != null) {
			if (a != null) {
				d.setCurrent(a, s);
			} else {
				d.setCurrent(s);
			}
		}
	}

	/**
	 * Вызывается при отображении поверхности.
	 */
	public void showNotify() {
		// Запоминается текущий экран, чтобы можно было к нему вернуться.
		previousScreen = display.getCurrent();
		super.showNotify();
	}
}
