package examples

import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.payu.base.models.UPIOption
import com.payu.ui.Merchant
import com.payu.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The merchant app starts the checkout on its payment modes (UPI, wallets, net banking, pay later,
 * cards, autopay) against the back-end stand-in; the user pays by UPI; the merchant gets the UPI id.
 */
@RunWith(RobolectricTestRunner::class)
class CheckoutExample {

    @Test
    fun merchantGetsTheVerifiedUpiId() = Merchant().use { merchant ->
        val tiles = merchant.checkout.findViewById<ViewGroup>(R.id.llPaymentModes)
        println("checkout shows ${tiles.childCount} tiles")
        merchant.clickTile("UPI")
        val sheet = merchant.optionSheet()
        sheet.findViewById<EditText>(R.id.etPhoneAndUPI).setText("anita@okbank")
        sheet.findViewById<TextView>(R.id.btnVerify).performClick()
        val messageView = sheet.findViewById<TextView>(R.id.tvSheetMessage)
        merchant.await { messageView.text.isNotEmpty() }
        val message = messageView.text.toString()
        println("back end got ${merchant.backend.received[0].body}; the sheet shows \"$message\"")
        sheet.findViewById<TextView>(R.id.btnProceed).performClick()
        merchant.idle()
        val option = merchant.handedOver[0].paymentOption as UPIOption
        println("merchant is handed ${option.paymentType} ${option.vpa}")
        assertEquals(6, tiles.childCount)
        assertEquals("Anita", message)
        assertEquals("anita@okbank", option.vpa)
    }
}
