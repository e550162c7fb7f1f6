package com.ixnonor.crafts.onboarding_activity;

import android.app.Activity;

/**
 * The onboarding screen, where the user picks goals. NotEnterPremium's notification opens it;
 * nothing here calls a member of it.
 */
public class OnBoardingMainActivity extends Activity {
}
