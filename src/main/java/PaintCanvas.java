import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** display web-cam pictures; the arrow keys pan and tilt the camera */
class PaintCanvas extends Canvas implements Runnable {

	/** guards the receiver's jpegImage */
	public Object syncObj;
	// receives the pictures and sends the commands
	private JPEGReceiver jpegReceiver;
	// if bStop is true, thread should terminate.
	private volatile boolean bStop = false;

	/** constructor */
	public PaintCanvas(JPEGReceiver jpegReceiver) {
		this.jpegReceiver = jpegReceiver;
	}

	/** call this method to stop the thread */
	public void Stop() {
		bStop = true;
	}

	/** thread's run: repaint the latest picture */
	public void run() {
		while (!bStop) {
			repaint();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		Image image;
		synchronized (syncObj) {
			image = jpegReceiver.jpegImage;
		}
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (image != null)
			g.drawImage(image, getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.VCENTER);
	}

	protected void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
		case LEFT:
			jpegReceiver.cmd_left = 1;
			break;
		case RIGHT:
			jpegReceiver.cmd_right = 1;
			break;
		case UP:
			jpegReceiver.cmd_up = 1;
			break;
		case DOWN:
			jpegReceiver.cmd_down = 1;
			break;
		}
	}
}
