/*
 * Background thread that POSTs the publisher, channel, user agent, user id and pending impression
 * count as a form to a fixed ad endpoint, then passes the response text to handleResponse. The
 * response is read as newline-separated key=value lines: userID goes to the listener's
 * appendRecord, link sets its baseUrl, and each ad value is split on double underscores into a
 * number and two strings for a new Ad. A connection failure reports an error through the listener
 * and goes on with whatever response text was read.
 */
package unnamed;

import LorviTro.Ad;
import LorviTro.Injector;

import app.display.DomUtil;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class AdRequestThread extends Thread {
	private int publisherId;
	private int channelId;
	private String userAgent;
	private String userId;
	private Injector listener;

	public AdRequestThread(int publisherID, int channelID, String userAgent,
			String userID, Injector listener) {
		this.publisherId = publisherID;
		this.channelId = channelID;
		this.userAgent = userAgent;
		this.userId = userID;
		this.listener = listener;
	}

	public final void run() {
		String response = "";
		HttpConnection connection = null;
		DataInputStream inStream = null;
		String url = "http://ad.getjar.com/export/";
		OutputStream outputStream = null;
		try {
			connection = (HttpConnection) Connector.open(url);

			// The user agent is URL-encoded; the other values are sent as given.
			String data = "version=1.1&publisherID=" + this.publisherId
					+ "&channelID=" + this.channelId + "&userAgent="
					+ DomUtil.encode(this.userAgent) + "&userID=" + this.userId
					+ "&impressions=" + listener.getImpressions();
			// Impressions are cleared as soon as they are in the request body, before sending; a
			// failed send does not restore them.
			listener.clearImpressions();
			connection.setRequestMethod("POST");

			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", Integer
					.toString(data.length()));

			outputStream = connection.openOutputStream();
			outputStream.write(data.getBytes());

			int character = 0;
			inStream = new DataInputStream(connection.openInputStream());
			// Each byte is appended as one char, so the body is read as single-byte text.
			while ((character = inStream.read()) != -1) {
				response = response + (char) character;
			}

		} catch (Exception e) {
			listener.setErrorMessage("Connection error");
		} finally {

			// Each close has its own try, so one failing close does not stop the others.
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}

			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (Exception e) {
			}

			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (Exception e) {
			}
		}
		// Runs even after an error; an empty response splits into one empty line that matches no
		// key.
		this.handleResponse(response);
	}

	private void handleResponse(String response) {
		String[] lines = split(response, "\n", 0);

		for (int i = 0; i < lines.length; ++i) {
			// This line stops processing of any lines after it.
			if (lines[i].equals("no publisher")) {
				this.listener.setErrorMessage("Developer id " + this.publisherId
						+ " is not registered");
				return;
			}
			// A limit of 2 keeps any further '=' inside the value.
			String[] parts = split(lines[i], "=", 2);
			if (parts[0].equals("userID")) {
				this.listener.appendRecord(parts[1]);
			} else if (parts[0].equals("link")) {
				this.listener.baseUrl = parts[1];
			} else if (parts[0].equals("ad")) {
				String[] partsAd = split(parts[1], "__", 3);
				this.listener.addAd(new Ad(parseIntOrZero(partsAd[0]), partsAd[1],
						partsAd[2]));
			}

		}
	}

	/**
	 * Splits on a literal substring, not a regular expression. A limit of 0 splits at every match,
	 * while a positive limit gives at most that many pieces with the rest in the last one:
	 * split("a=b=c", "=", 2) gives "a" and "b=c". Without a match the result holds the whole
	 * string alone.
	 */
	public static String[] split(String thisString,
			String regex, int limit) {
		Vector temp = new Vector();
		int currentStart = 0;
		int foundIndex = thisString.indexOf(regex);
		int resultCounter = 0;

		while ((foundIndex >= 0)
				&& ((limit == 0) || (resultCounter < (limit - 1)))) {
			temp.addElement(thisString.substring(currentStart, foundIndex));

			thisString = thisString.substring(foundIndex + regex.length());

			foundIndex = thisString.indexOf(regex);
			resultCounter++;
		}

		temp.addElement(thisString);

		String[] output = new String[temp.size()];

		if (temp.size() > 0) {
			for (int i = 0; i < temp.size(); i++) {
				output[i] = ((String) temp.elementAt(i));
			}
		}

		return output;
	}

	// If the input string were not a valid integer, then return 0
    public static int parseIntOrZero(String s) {
        // A null string also yields 0, since parseInt reports it as a NumberFormatException.
        int retval = 0;
        try{
            retval = Integer.parseInt(s);
        }
        catch(NumberFormatException e){
        }
        return retval;
    }
	
}
