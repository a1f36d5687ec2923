import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/** Receive JPEGs from the web-cam. */
class JPEGReceiver implements Runnable {

	/** display */
	private Display display;
	/**
	 * the "edit address" form, shown again when the web-cam refuses
	 */
	private Form formEditAddress;

	/** url */
	public String strUrl;
	/** username for basic authentication */
	public String strUserName;
	/** password for basic authentication */
	public String strPassword;

	public Image jpegImage = null;
	public Object syncObj;

	/** display when connecting to the web-cam */
	public WaitCanvas waitPicture;
	/** display web-cam pictures */
	public PaintCanvas paintCanvas;

	// when the picture is first displayed, switch form
	private boolean bSwitchForm = true;
	// if bStop is true, thread should terminate.
	// do not use Thread.stop() and Thread.suspend(), they are not recommended.
	public volatile boolean bStop = false;

	private HttpConnection httpConn = null;
	private InputStream is = null;
	private OutputStream os = null;

	ByteArrayOutputStream baos = new ByteArrayOutputStream();

	public int cmd_left = 0;
	public int cmd_right = 0;
	public int cmd_up = 0;
	public int cmd_down = 0;

	/** constructor */
	public JPEGReceiver(Display display, Form formEditAddress) {
		this.display = display;
		this.formEditAddress = formEditAddress;
	}

	/** call this method to stop the thread */
	public void Stop() {
		try {
			bStop = true;

			closeConnect();
		} catch (Exception e) {

		}
	}

	public boolean openConnect(String strUrl) throws IOException,
			InterruptedException {
		System.out.println("openConnect");
		httpConn = (HttpConnection) Connector.open(strUrl);
		httpConn.setRequestMethod(HttpConnection.GET);
		httpConn.setRequestProperty("Authorization", "Basic "
				+ base64Encode((strUserName + ":" + strPassword).getBytes()));

		os = httpConn.openOutputStream();
		os.flush();

		int returnCode = httpConn.getResponseCode();
		if (returnCode == HttpConnection.HTTP_UNAUTHORIZED) {
			closeConnect();
			Alert alert = new Alert(null, "Unauthorized", null, AlertType.WARNING);
			alert.setTimeout(3000);
			display.setCurrent(alert, formEditAddress);
			Thread.sleep(3000);
			display.setCurrent(formEditAddress);

			return false;
		} else if (returnCode != HttpConnection.HTTP_OK) {
			closeConnect();
			Alert alert = new Alert(null, "Connect failed", null, AlertType.WARNING);
			alert.setTimeout(3000);
			display.setCurrent(alert, formEditAddress);
			Thread.sleep(3000);
			display.setCurrent(formEditAddress);
			return false;
		}

		is = httpConn.openInputStream();
		System.out.println("connect success");
		return true;
	}

	public void closeConnect() throws IOException {
		if (is != null) {
			is.close();
			is = null;
		}
		if (os != null) {
			os.close();
			os = null;
		}
		if (httpConn != null) {
			httpConn.close();
			httpConn = null;
		}
	}

	private boolean ReadLen(byte[] buf, int len) throws IOException {
		int nTotalRead = 0;
		while (nTotalRead != len && !bStop) {
			int nRead = is.read(buf, nTotalRead, len - nTotalRead);
			if (nRead == -1)
				return false;
			nTotalRead += nRead;
		}

		return true;
	}

	/** thread's run */
	public void run() {
		// if receiving picture fail, the thread will pause and reconnect in 5
		// seconds
		boolean bDisconnect = false;
		boolean bFirstConnect = true;

		while (true) {
			if (bStop)
				break;

			try {
				// first try to connnect web-cam
				if (bFirstConnect) {
					bFirstConnect = false;
					bDisconnect = false;
					bSwitchForm = true;

					if (!openConnect(strUrl))
						return;
				}

				// disconnected
				if (bDisconnect) {
					display.setCurrent(waitPicture);
					// show progressive circle
					waitPicture.startTimer();

					// pause for 5 seconds
					for (int cnt = 0; cnt < 50; cnt++) {
						Thread.sleep(100);
						if (bStop) {
							System.out.println("bStop = true");
							break;
						}
					}
					if (bStop)
						break;
					bSwitchForm = true;

					// reconnect
					System.out.println("reconnect");
					closeConnect();
					if (!openConnect(strUrl))
						continue;
					bDisconnect = false;
				}

				// start to receive pictures

				// mark JPGS, JPGE
				// data len: 4 byte, big-endian
				// picture stream

				boolean bSuc = false;
				// now read the received stream
				byte[] header = new byte[4];

				int nMaxRead = 4;

				bSuc = this.ReadLen(header, nMaxRead);
				if (bSuc) {
					System.out.println("read 4 byte suc");

					// if header invalid, disconnect actually
					if (header[0] == 'J' && header[1] == 'P' && header[2] == 'G'
							&& header[3] == 'S') {
						bSuc = true;
						System.out.println("JPGS");
					} else
						bSuc = false;

				}

				int nDataLen = 0;
				if (bSuc) {
					nMaxRead = 4;
					byte[] dataLen = new byte[4];
					bSuc = this.ReadLen(dataLen, nMaxRead);
					if (bSuc) {
						int t0 = dataLen[0];
						int t1 = dataLen[1];
						int t2 = dataLen[2];
						int t3 = dataLen[3];

						if (t0 < 0)
							t0 += 256;
						if (t1 < 0)
							t1 += 256;
						if (t2 < 0)
							t2 += 256;
						if (t3 < 0)
							t3 += 256;

						nDataLen = (t0 << 24) | (t1 << 16) | (t2 << 8) | t3;

						System.out.println("datalen = " + nDataLen);
						if (nDataLen > 0)
							bSuc = true;
						else
							bSuc = false;
					}
				}

				if (bSuc) {
					nMaxRead = nDataLen;
					byte[] jpegStream = new byte[nMaxRead];
					bSuc = this.ReadLen(jpegStream, nMaxRead);
					// JPEG picture
					if (bSuc) {
						synchronized (syncObj) {
							jpegImage = Image.createImage(jpegStream, 0,
									nDataLen);
							System.out.println("notify");
						}
						// when the picture is first displayed, switch form
						if (bSwitchForm) {
							bSwitchForm = false;
							// stop showing progressive circle
							waitPicture.stopTimer();
							display.setCurrent(paintCanvas);
						}

					}
				}		
				if (bSuc) {
					// after receiving a entire picture, it should be the mark "JPGE"
					nMaxRead = 4;
					byte[] jpege = new byte[nMaxRead];
					bSuc = this.ReadLen(jpege, nMaxRead);
					// if mark "JPGE" is invalid, disconnect actually
					if (bSuc) {
						if (jpege[0] == 'J' && jpege[1] == 'P' && jpege[2] == 'G'
								&& jpege[3] == 'E')

						{
							System.out.println("JPGE");
						} else
							bSuc = false;
					}
				}


				if (!bSuc) {
					closeConnect();
					// disconnected
					bDisconnect = true;
					continue;
				}

				// send commands to web-cam
				if (cmd_left == 1) {
					closeConnect();
					if (!openConnect(strUrl + "?PTZCONTROL=LEFT"))
						return;
					cmd_left = 0;
				}
				if (cmd_right == 1) {
					closeConnect();
					if (!openConnect(strUrl + "?PTZCONTROL=RIGHT"))
						return;
					cmd_right = 0;
				}
				if (cmd_up == 1) {
					closeConnect();
					if (!openConnect(strUrl + "?PTZCONTROL=UP"))
						return;
					cmd_up = 0;
				}
				if (cmd_down == 1) {
					closeConnect();
					if (!openConnect(strUrl + "?PTZCONTROL=DOWN"))
						return;
					cmd_down = 0;
				}

				Thread.sleep(150);
				// once after receiving a entire picture, sleep for some
				// mill-seconds
			} catch (Exception e) {
				// disconnected
				System.out.println("run exception");
				bDisconnect = true;
			}
		}// ~while(true)

	}

	private final static char[] base64Chars = new char[64];
	static {
		int i = 0;
		for (char c = 'A'; c <= 'Z'; c++)
			base64Chars[i++] = c;
		for (char c = 'a'; c <= 'z'; c++)
			base64Chars[i++] = c;
		for (char c = '0'; c <= '9'; c++)
			base64Chars[i++] = c;
		base64Chars[i++] = '+';
		base64Chars[i++] = '/';
	}

	public static String base64Encode(byte[] in) {
		int iLen = in.length;
		int oDataLen = (iLen * 4 + 2) / 3;
		int oLen = ((iLen + 2) / 3) * 4;
		char[] out = new char[oLen];
		int ip = 0;
		int op = 0;
		while (ip < iLen) {
			int i0 = in[ip++] & 0xff;
			int i1 = ip < iLen ? in[ip++] & 0xff : 0;
			int i2 = ip < iLen ? in[ip++] & 0xff : 0;
			int o0 = i0 >>> 2;
			int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
			int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
			int o3 = i2 & 0x3F;
			out[op++] = base64Chars[o0];
			out[op++] = base64Chars[o1];
			out[op] = op < oDataLen ? base64Chars[o2] : '=';
			op++;
			out[op] = op < oDataLen ? base64Chars[o3] : '=';
			op++;
		}

		return new String(out);
	}

}
