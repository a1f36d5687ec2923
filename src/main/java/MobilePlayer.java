import javax.microedition.lcdui.Display;

/** player */
class MobilePlayer {

	/** display */
	private Display display;
	/**
	 * a progressive circle will be shown
	 */
	private WaitCanvas waitPicture;
	/**
	 * jpegReceiver is real receive web-cam' pictures
	 */
	private JPEGReceiver jpegReceiver;
	/**
	 * paintCanvas is real display web-cam's pictures
	 */
	private PaintCanvas paintCanvas;
	// url
	private String strUrl;
	// username
	private String strUserName;
	// password
	private String strPassword;
	// paintThread display pictures in one thread
	private Thread paintThread;
	// receiveThread receive pictures in another thread
	private Thread receiveThread;
	private Object syncObj = new Object();

	/** constructor */
	public MobilePlayer(Display display, WaitCanvas waitPicture,
			JPEGReceiver jpegReceiver, PaintCanvas paintCanvas) {

		this.display = display;
		this.waitPicture = waitPicture;
		this.jpegReceiver = jpegReceiver;
		this.paintCanvas = paintCanvas;

	}

	/** according to the camera url, call the camera to start displaying pictures */
	public void LoadURL(String strUrl, String strUserName, String strPassword) {
		display.setCurrent(waitPicture);
		// show progressive circle
		waitPicture.startTimer();

		String strLowerUrl = strUrl.toLowerCase();
		if (strLowerUrl.endsWith("htm") || strLowerUrl.endsWith("html")) {
			jpegReceiver.strUrl = strUrl;
		} else if (strLowerUrl.endsWith("/")) {
			jpegReceiver.strUrl = strUrl + "snapshot.html";

		} else {
			jpegReceiver.strUrl = strUrl + "/snapshot.html";
		}

		jpegReceiver.strUserName = strUserName;
		jpegReceiver.strPassword = strPassword;
		jpegReceiver.syncObj = syncObj;
		
		jpegReceiver.waitPicture = waitPicture;
		jpegReceiver.paintCanvas = paintCanvas;
		
		// start receiving pictures
		receiveThread = new Thread(jpegReceiver);
		receiveThread.start();
		paintCanvas.syncObj = syncObj;

		// start displaying pictures
		paintThread = new Thread(paintCanvas);
		paintThread.start();
	}

	/** call the camera to stop pictures */
	public void Stop() {
		
		try {
			System.out.println("Stop");
			// stop showing progressive circle
			waitPicture.stopTimer();

			// stop JpegReceiver thread
			if (receiveThread.isAlive()) {
				jpegReceiver.Stop();
				receiveThread.join();
				System.out.println("receive thread exit");
			}
			// stop Paint thread
			if (paintThread.isAlive()) {
				paintCanvas.Stop();
				paintThread.join();
				System.out.println("paint thread exit");
			}
		}catch(Exception e )
		{
			System.out.println("stop exception");
		}
	}

}
