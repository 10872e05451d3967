package net.cytatra.claro.softphone;

import android.support.v4.app.FragmentActivity;

/**
 * The activity type the contact list is shown in.
 */
public abstract class SoftphoneActivity extends FragmentActivity {
}
