/*
 * Subclasses UnityPlayerNativeActivity unchanged, so it runs under this package's name.
 */
package com.velteno.battlecopters.android.gplay;

public class UnityPlayerActivity extends UnityPlayerNativeActivity
{    
}
