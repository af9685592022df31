/*
 * Top-level functions that each forward one call to a Material view or a Vuforia fragment and
 * return its result, with no shared state and no required call order. The JvmName annotation puts
 * them all under one JVM class name, so Java callers use them as static methods.
 */
@file:JvmName("Timestamp\$\$ExternalSyntheticApiModelOutline0")

package com.google.firebase

import android.view.ViewStructure
import android.view.WindowInsets
import android.view.autofill.AutofillId
import com.google.android.material.navigation.NavigationBarItemView
import com.google.android.material.search.SearchBar
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.textfield.TextInputLayout
import com.vuforia.ar.pl.PermissionHandler

// Static wrappers around framework calls that need a newer API level.

fun m(snackbarLayout: BaseTransientBottomBar.SnackbarBaseLayout): WindowInsets? {
    // Yields null while the snackbar layout is not attached to a window.
    return snackbarLayout.rootWindowInsets
}

fun m(searchBar: SearchBar, f: Float, f2: Float, f3: Float, f4: Float) {
    searchBar.setHandwritingBoundsOffsets(f, f2, f3, f4)
}

fun m(searchBar: SearchBar, runnable: Runnable?) {
    searchBar.setHandwritingDelegatorCallback(runnable)
}

fun m(permissionsRequestFragment: PermissionHandler.PermissionsRequestFragment, strArr: Array<String>, i: Int) {
    permissionsRequestFragment.requestPermissions(strArr, i)
}

fun m(textInputLayout: TextInputLayout, viewStructure: ViewStructure, i: Int) {
    textInputLayout.onProvideAutofillStructure(viewStructure, i)
}

/**
 * Named differently from the function above because both take the same parameter types, so
 * overloading cannot separate them.
 */
fun `m$1`(textInputLayout: TextInputLayout, viewStructure: ViewStructure, i: Int) {
    textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i)
}

fun m(navigationBarItemView: NavigationBarItemView, z: Boolean) {
    navigationBarItemView.defaultFocusHighlightEnabled = z
}

fun m(textInputLayout: TextInputLayout): AutofillId? {
    return textInputLayout.autofillId
}
