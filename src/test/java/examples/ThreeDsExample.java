package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.payu.threedsui.ThreeDSActivity;
import com.payu.threedsui.ThreeDsFlowTest;
import com.payu.threedsui.ThreeDsFlowTest.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ThreeDsServer;

/**
 * A merchant app pays 250.00 by VISA card through the 3DS2 UI (ThreeDsUi.startPayment with its
 * PaymentParams, the card's scheme and 3DS version, and its listener; the 3DS server stand-in
 * answers). The 3DS2 SDK refuses its expired licence, so the listener gets that error.
 */
@RunWith(RobolectricTestRunner.class)
public class ThreeDsExample {
    @Test
    public void payByCard() throws Exception {
        try (ThreeDsServer server = new ThreeDsServer()) {
            System.setProperty("payu.threeds.server.url", server.url());
            Result listener = new Result();
            ThreeDSActivity screen = ThreeDsFlowTest.pay("4111111111111111", "250.00", false, false, listener);
            ThreeDsFlowTest.await(listener);
            System.out.println("3DS2 payment listener: " + listener + "; screen closed: " + screen.isFinishing());
            assertEquals("error 1: Licence expired on 2021-09-07T00:00:00+00:00", listener.toString());
            assertTrue(screen.isFinishing());
            assertTrue(server.received.isEmpty());
        }
    }
}
