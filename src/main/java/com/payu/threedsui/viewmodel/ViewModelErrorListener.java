/*
 * Forwards SDK error callbacks into a PaymentViewModel, ending its loading state and publishing
 * the error text for observers.
 */
package com.payu.threedsui.viewmodel;

import com.payu.threedsbase.interfaces.listeners.ErrorListener;

public final class ViewModelErrorListener implements ErrorListener {
    public final PaymentViewModel viewModel;

    public ViewModelErrorListener(PaymentViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onError(String errorMessage) {
        // Loading is set to false before the message is posted, so a reported error does not leave
        // the view model marked as loading.
        viewModel.getLoadingState().postValue(Boolean.FALSE);
        viewModel.getErrorMessage().postValue(errorMessage);
    }

}
