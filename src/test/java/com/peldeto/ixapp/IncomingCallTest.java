package com.peldeto.ixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.peldeto.ixapp.activities.screencalls.CallActivity;
import com.peldeto.ixapp.host.Host;

import org.junit.Test;

public class IncomingCallTest extends AppTest {

	@Test
	public void masterStationCallRingsAndShowsCallScreen() throws Exception {
		startApp();
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			master.invite("X-Device-Kind: 0", "X-Call-Kind: 0", "X-Location: Reception");
			assertNotNull(master.await("SIP/2.0 180", 5000));
			assertTrue(Host.runUntil(() -> Host.top() instanceof CallActivity, 5000));
			assertEquals(1, Host.service().getCurrentCall().getCallState().getState());
		}
	}
}
