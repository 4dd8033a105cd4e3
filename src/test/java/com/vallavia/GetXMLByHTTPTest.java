/*
 * Checks that the HTTP client returns null instead of throwing when nothing listens at its
 * endpoint.
 */
package com.vallavia;

import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetXMLByHTTPTest {
	/** With nothing listening, calls give null (what every caller tests for) instead of throwing. */
	@Test
	public void noServerGivesNull() throws Exception {
		// Binding to port 0 and then closing the socket leaves a loopback port that nothing
		// listens on. Every request in this test is therefore refused when it connects.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		GetXMLByHTTP.endpoints = "http://127.0.0.1:" + closed.getLocalPort();
		GetXMLByHTTP gx = new GetXMLByHTTP();
		assertNull(gx.autoLogin());
		assertNull(gx.reportEvent(0, 0, 0, 39.9f, 116.4f, 1, "jam", 1, 0, new byte[] { 1, 2 }, 1, null));
		assertNull(gx.getUserPointList(1, "all", 0, null));
	}
}
