package com.payu.ui

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.payu.base.models.BnplOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CheckoutScreensTest {

    private fun EditText.type(text: String) = text.forEach { append(it.toString()) }

    @Test
    fun cardTileOpensTheCardScreenThatGroupsChecksAndSends() = Merchant().use { m ->
        m.clickTile("Cards")
        assertEquals("CardDetailsFragment", m.screen().javaClass.simpleName)
        val view = m.screen().requireView()
        val number = view.findViewById<EditText>(R.id.et_add_card)
        val expiry = view.findViewById<EditText>(R.id.etExpiry)
        number.type("4111111111111111")
        assertEquals("4111 1111 1111 1111", number.text.toString())
        number.setText("")
        number.type("378282246310005")
        assertEquals("3782 822463 10005", number.text.toString())
        expiry.type("13")
        assertEquals("", expiry.text.toString())
        expiry.type("1228")
        assertEquals("12/28", expiry.text.toString())
        val pay = view.findViewById<TextView>(R.id.btnPay)
        assertTrue(pay.isEnabled)
        pay.performClick()
        val params = m.handedOver[0].paymentOption!!.otherParams!!
        assertEquals(listOf("378282246310005", "12", "2028"), listOf(params["ccnum"], params["ccexpmon"], params["ccexpyr"]))
        number.setText("3782 822463 10006")
        assertFalse(pay.isEnabled)
    }

    @Test
    fun upiTileRefusesAVpaTheBackEndRejects() = Merchant().use { m ->
        m.clickTile("UPI")
        val sheet = m.optionSheet()
        sheet.findViewById<EditText>(R.id.etPhoneAndUPI).setText("anita")
        sheet.findViewById<TextView>(R.id.btnVerify).performClick()
        m.await { sheet.findViewById<TextView>(R.id.tvSheetMessage).text.isNotEmpty() }
        assertEquals("Invalid VPA anita", sheet.findViewById<TextView>(R.id.tvSheetMessage).text.toString())
        assertFalse(sheet.findViewById<TextView>(R.id.btnProceed).isEnabled)
        assertTrue(ShadowLog.getLogsForTag("PayUAnalytics").any { it.msg.contains("\"cta_name\":\"UPI\"") && it.msg.contains("Tiles View Clicked") })
    }

    @Test
    fun walletTileProceedsToPayment() = Merchant().use { m ->
        m.clickTile("Wallets")
        val sheet = m.optionSheet()
        assertEquals("Wallets sub text", sheet.findViewById<TextView>(R.id.tvSheetSubText).text.toString())
        sheet.findViewById<TextView>(R.id.btnProceed).performClick()
        m.idle()
        assertEquals("PhonePe", m.handedOver[0].paymentOption!!.bankName)
        assertTrue(ShadowLog.getLogsForTag("PayUKibana").any { it.msg.contains("Tiles Proceed Clicked") })
    }

    @Test
    fun netBankingTileOpensTheAccountDetails() = Merchant().use { m ->
        m.clickTile("Net Banking")
        m.optionSheet().findViewById<TextView>(R.id.btnProceed).performClick()
        m.idle()
        assertEquals("NetBankingDetailsFragment", m.screen().javaClass.simpleName)
        assertTrue(m.handedOver.isEmpty())
    }

    @Test
    fun payLaterTileChecksThePhoneEligibility() = Merchant().use { m ->
        m.clickTile("Pay Later")
        val sheet = m.optionSheet()
        val proceed = sheet.findViewById<TextView>(R.id.btnProceed)
        assertFalse(proceed.isEnabled)
        sheet.findViewById<EditText>(R.id.etPhoneAndUPI).setText("12345")
        sheet.findViewById<TextView>(R.id.btnVerify).performClick()
        m.await { sheet.findViewById<TextView>(R.id.tvSheetMessage).text.isNotEmpty() }
        assertEquals(m.checkout.getString(R.string.mobile_not_eligibile_error), sheet.findViewById<TextView>(R.id.tvSheetMessage).text.toString())
        assertFalse(proceed.isEnabled)
        sheet.findViewById<EditText>(R.id.etPhoneAndUPI).setText("9876543210")
        sheet.findViewById<TextView>(R.id.btnVerify).performClick()
        m.await { proceed.isEnabled }
        proceed.performClick()
        assertEquals("9876543210", (m.handedOver[0].paymentOption as BnplOption).phoneNumber)
    }

    @Test
    fun payLaterCheckThatFailsShowsItsError() = Merchant().use { m ->
        m.clickTile("Pay Later")
        val sheet = m.optionSheet()
        m.backend.close()
        sheet.findViewById<EditText>(R.id.etPhoneAndUPI).setText("9876543210")
        sheet.findViewById<TextView>(R.id.btnVerify).performClick()
        m.await { sheet.findViewById<TextView>(R.id.tvSheetMessage).text.isNotEmpty() }
        assertTrue(sheet.findViewById<TextView>(R.id.tvSheetMessage).text.startsWith("java.net.ConnectException"))
        assertFalse(sheet.findViewById<TextView>(R.id.btnProceed).isEnabled)
    }

    @Test
    fun otherTileListsItsOptions() = Merchant().use { m ->
        m.clickTile("Autopay")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Autopay", m.checkout.findViewById<TextView>(R.id.tvPayuToolbarTitle).text.toString())
        dialog.listView.performItemClick(null, 1, 1)
        m.idle()
        assertEquals("NetBankingDetailsFragment", m.screen().javaClass.simpleName)
        assertEquals("Axis Bank", m.screen().requireView().findViewById<TextView>(R.id.tv_si_summary_title).text.toString().substringAfter("with "))
    }
}
