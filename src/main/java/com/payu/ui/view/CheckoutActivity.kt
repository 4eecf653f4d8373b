package com.payu.ui.view

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.view.fragments.PaymentOptionsFragment
import com.payu.ui.viewmodel.PaymentViewModel

/** The checkout host: shows the merchant's payment modes and the screens the view model asks for. */
class CheckoutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.payu_checkout_activity)
        val viewModel = ViewModelProvider(this)[PaymentViewModel::class.java]
        val title = findViewById<TextView>(R.id.tvPayuToolbarTitle)
        val charges = findViewById<TextView>(R.id.tvPayuAdditionalCharges)
        viewModel.toolbarTitle.observe(this) { title.text = it ?: getString(R.string.payu_checkout_title) }
        viewModel.additionalCharges.observe(this) { charges.text = it }
        viewModel.fragmentToLoad.observe(this) {
            if (it != null) {
                viewModel.fragmentToLoad.value = null
                supportFragmentManager.beginTransaction().replace(R.id.payu_fragment_container, it.first)
                    .addToBackStack(null).commit()
                if (it.second != null) viewModel.toolbarTitle.value = it.second
            }
        }
        SdkUiInitializer.apiLayer?.screenLoader = viewModel::loadFragment
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.payu_fragment_container, PaymentOptionsFragment()).commit()
        }
    }

    override fun onDestroy() {
        SdkUiInitializer.apiLayer?.screenLoader = null
        super.onDestroy()
    }
}
