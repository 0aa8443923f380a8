package com.velteno.termsunityplugin;

/**
 * The callbacks Unity can register for. The ordinals are the ids Unity passes, so the order is fixed;
 * TERMS_CALLBACK_LAST_ITEM stays last, its ordinal is the number of callbacks.
 */
public enum AgeVerificationCallbackIdentifier
{
	CRITERIA_MET,
	CRITERIA_NOT_MET,
	PENDING_DIALOG_DISPLAY,
	GAPP_ADVISORY_PENDING_DIALOG_DISPLAY,
	COUNTRY_IS_REAL_NAME_SENSITIVE,
	TERMS_CALLBACK_LAST_ITEM
}
