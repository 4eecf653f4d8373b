package com.payu.ui.model.models

class VerificationResult(val isValid: Boolean, val errorMessage: String?, val successMessage: String?)
