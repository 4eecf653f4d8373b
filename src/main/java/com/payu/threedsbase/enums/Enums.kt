package com.payu.threedsbase.enums

enum class CardScheme { VISA, MASTERCARD, AMEX, RUPAY }

enum class PriorityLevel { LOW, MEDIUM, HIGH }

typealias WarningSeverity = PriorityLevel

enum class ApiType { BinInfo, InitiatePayment, AuthorizePayment, AuthenticatePayment, ChallengeFlow }

enum class AuthenticationType(val value: String) { Frictionless("FRICTIONLESS"), Challenge("CHALLENGE") }
