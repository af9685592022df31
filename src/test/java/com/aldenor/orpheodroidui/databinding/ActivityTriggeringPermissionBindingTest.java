/*
 * Inflates the triggering-permission layout through its generated binding in a Robolectric
 * application and checks the binding against the layout's resources.
 */
package com.aldenor.orpheodroidui.databinding;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;

import com.aldenor.orpheodroidui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityTriggeringPermissionBindingTest {

    @Test
    public void bindsTheViewsOfItsLayout() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        ActivityTriggeringPermissionBinding binding = ActivityTriggeringPermissionBinding.inflate(inflater);
        // The binding's field must hold the view that the layout declares with this id, so a field
        // bound to any other view fails here.
        assertEquals(R.id.triggering_permission_btn_permission, binding.triggeringPermissionBtnPermission.getId());
        assertEquals("activity_triggering_permission",
                binding.getRoot().getResources().getResourceEntryName(R.layout.activity_triggering_permission));
    }
}
