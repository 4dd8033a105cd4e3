/*
 * Wraps HttpURLConnection for a blocking GET. The order is open, then requestGet, then
 * receiveData, then getRecvDataBuf and getRecvDataByteNum. The received bytes stay until the next
 * receiveData, even after close.
 */
package vallavia.cenmapsdk.android.control;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET: open sets the URL, each requestGet makes a new connection, receiveData reads the
 * body.
 */
class CNHttpSession
{
	private URL mUrl = null;
	private HttpURLConnection mConn = null;
	private byte[] mRecvBuf = new byte[0];
	private int mRecvByteNum = 0;

	/** False for a null or malformed URL. */
	boolean open(String url)
	{
		try
		{
			mUrl = new URL(url);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** True when the server answered 200 within timeoutMs. */
	boolean requestGet(int timeoutMs)
	{
		// Drops any earlier connection, so one session can repeat requestGet as a retry.
		close();
		try
		{
			mConn = (HttpURLConnection) mUrl.openConnection();
			mConn.setConnectTimeout(timeoutMs);
			mConn.setReadTimeout(timeoutMs);
			// getResponseCode sends the request; a timeout or any other exception ends in false,
			// as does a status other than 200.
			return mConn.getResponseCode() == HttpURLConnection.HTTP_OK;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** Reads the whole body; on a read error the bytes read so far are kept. */
	void receiveData()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			InputStream in = mConn.getInputStream();
			byte[] buf = new byte[8192];
			int n;
			// The loop stops when read returns -1 at the end of the body.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Whatever reached out is kept: the full body, part of it after an error, or nothing when
		// no connection was open.
		mRecvBuf = out.toByteArray();
		mRecvByteNum = mRecvBuf.length;
	}

	byte[] getRecvDataBuf()
	{
		return mRecvBuf;
	}

	int getRecvDataByteNum()
	{
		return mRecvByteNum;
	}

	void close()
	{
		if (mConn != null)
			mConn.disconnect();
		// Safe to call twice; the second call finds mConn null.
		mConn = null;
	}
}
