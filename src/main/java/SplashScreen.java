import javax.microedition.lcdui.Display;

/**
 * Заставка: через timeout миллисекунд после показа переходит к следующему экрану.
 */
public final class SplashScreen extends BaseScreen {
	public int timeout;

	public SplashScreen(Display display) {
		super(display);
	}

	public void showNotify() {
		super.showNotify();
		// Поток, а не Timer: Timer эмулятора может пропустить задачу, назначенную сразу после
		// его создания.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(timeout);
				} catch (InterruptedException e) {
				}
				showNextScreen();
			}
		}.start();
	}
}
