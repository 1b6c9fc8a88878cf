package com.velvonor.player

import org.robolectric.RuntimeEnvironment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidResourcesTest {
    @Test
    fun appAndLibraryResourcesLoad() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Velvonor", context.getString(R.string.app_name))
        // The libraries' R classes carry ids that resolve in the same resource table.
        assertNotEquals(0, androidx.compose.ui.R.id.compose_view_saveable_id_tag)
        assertEquals(
            "com.velvonor.player:id/compose_view_saveable_id_tag",
            context.resources.getResourceName(androidx.compose.ui.R.id.compose_view_saveable_id_tag),
        )
        assertEquals(
            "com.velvonor.player:id/view_tree_lifecycle_owner",
            context.resources.getResourceName(androidx.lifecycle.runtime.R.id.view_tree_lifecycle_owner),
        )
    }
}
