package com.payu.ui

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NetBankingDetailsTest {

    @After
    fun clearOffer() {
        InternalConfig.offerInfo = null
    }

    /** The user picks the SBI autopay option and lands on its account details screen. */
    private fun Merchant.openAutopay(): View {
        clickTile("Autopay")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        idle()
        return screen().requireView()
    }

    private fun Merchant.enter(view: View, id: Int, text: String) {
        view.findViewById<EditText>(id).apply { requestFocus(); setText(text) }
        idle()
    }

    private fun Merchant.pick(view: View, fieldId: Int, tag: String, choose: (View) -> Unit) {
        view.findViewById<View>(fieldId).performClick()
        idle()
        val sheet = checkout.supportFragmentManager.findFragmentByTag(tag)!!
        choose(sheet.requireView())
        idle()
        assertFalse(sheet.isAdded)
    }

    private fun Merchant.fill(view: View) {
        enter(view, R.id.et_account_number, "123456789012")
        enter(view, R.id.et_account_holder_name, "Anita Rao")
        enter(view, R.id.etIfsc, "SBIN0001234")
        await { view.findViewById<ImageView>(R.id.iv_bank_image).drawable != null }
        pick(view, R.id.et_account_type, "AccountType_Bottom_Sheet_Tag") {
            it.findViewById<RadioGroup>(R.id.rg_account_type).check(R.id.rb_savings)
        }
        pick(view, R.id.et_verification_mode, "VerificationMode_Bottom_Sheet_Tag") {
            it.findViewById<View>(R.id.rb_net_banking).performClick()
        }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun filledAccountIsHandedOverForPayment() = Merchant().use { m ->
        val view = m.openAutopay()
        assertEquals("Autopay mandate with SBI", view.text(R.id.tv_si_summary_title))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tv_consent_text).visibility)
        assertEquals(m.checkout.getString(R.string.payu_enach_account_number_label), view.text(R.id.tvAccountNumberLabel))
        m.fill(view)
        assertEquals("State Bank of India, Branch 001234", view.text(R.id.tvIfscError))
        assertNotNull(view.findViewById<ImageView>(R.id.iv_bank_image).drawable)
        assertEquals("Savings", view.text(R.id.et_account_type))
        assertEquals("Net Banking", view.text(R.id.et_verification_mode))
        val pay = view.findViewById<View>(R.id.btnPay)
        assertTrue(pay.isEnabled)
        pay.performClick()
        val params = m.handedOver[0].paymentOption!!.otherParams!!
        assertEquals(mapOf("accountHolderName" to "Anita Rao", "accountNumber" to "123456789012", "ifscCode" to "SBIN0001234",
            "accountType" to "Savings", "verificationMode" to "NET_BANKING"), params)
    }

    @Test
    fun screenBackFromAnotherOpensOneSheet() = Merchant().use { m ->
        m.openAutopay()
        SdkUiInitializer.apiLayer!!.screenLoader!!(Fragment(), null)
        m.idle()
        m.checkout.onBackPressed()
        m.idle()
        m.screen().requireView().findViewById<View>(R.id.et_account_type).performClick()
        m.idle()
        assertEquals(1, m.checkout.supportFragmentManager.fragments.count { it.tag == "AccountType_Bottom_Sheet_Tag" })
    }

    @Test
    fun badIfscShowsTheError() = Merchant().use { m ->
        val view = m.openAutopay()
        val invalid = m.checkout.getString(R.string.payu_invalid_ifsc_code)
        m.enter(view, R.id.etIfsc, "12345678901")
        assertEquals(invalid, view.text(R.id.tvIfscError))
        assertTrue(m.backend.received.isEmpty())
        m.enter(view, R.id.etIfsc, "ABCD0123456")
        m.await { view.findViewById<View>(R.id.tvIfscError).visibility == View.VISIBLE }
        assertEquals("/ifsc/ABCD0123456", m.backend.received[0].path)
        assertEquals(invalid, view.text(R.id.tvIfscError))
        assertNull(view.findViewById<ImageView>(R.id.iv_bank_image).drawable)
    }

    @Test
    fun shortAccountNumberShowsTheMinimumLength() = Merchant().use { m ->
        val view = m.openAutopay()
        m.enter(view, R.id.et_account_number, "12345")
        assertEquals(View.GONE, view.findViewById<View>(R.id.tvAccountNumberMinLengthError).visibility)
        m.enter(view, R.id.et_account_holder_name, "Anita")
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tvAccountNumberMinLengthError).visibility)
        assertFalse(view.findViewById<View>(R.id.btnPay).isEnabled)
    }

    @Test
    fun payWithoutConnectionShowsTheSnackbarUntilItIsBack() = Merchant().use { m ->
        val view = m.openAutopay()
        m.fill(view)
        val connectivity = shadowOf(m.checkout.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val network = (m.checkout.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        view.findViewById<View>(R.id.btnPay).performClick()
        assertEquals("No internet connection", m.checkout.findViewById<TextView>(R.id.payu_snack_bar).text.toString())
        assertTrue(m.handedOver.isEmpty())
        connectivity.setActiveNetworkInfo(network)
        m.checkout.application.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        m.idle()
        assertNull(m.checkout.findViewById<View>(R.id.payu_snack_bar))
    }

    @Test
    fun offerBannerShowsAndChangeOfferDropsIt() {
        InternalConfig.offerInfo = OfferInfo("10% off", "On SBI accounts")
        Merchant().use { m ->
            val view = m.openAutopay()
            assertEquals(View.VISIBLE, view.findViewById<View>(R.id.changeOfferOption).visibility)
            assertEquals("10% off", view.text(R.id.tvOfferTitle))
            view.findViewById<View>(R.id.changeOfferButton).performClick()
            m.idle()
            assertEquals(View.GONE, view.findViewById<View>(R.id.changeOfferOption).visibility)
            assertNull(InternalConfig.offerInfo)
        }
    }
}
