package au.com.valtetec.iqkradio.ui

import kotlinx.coroutines.flow.MutableStateFlow

/** Signal that the user has dismissed the onboarding overlay. */
object OnboardingSignal { val dismissed = MutableStateFlow(0) }
