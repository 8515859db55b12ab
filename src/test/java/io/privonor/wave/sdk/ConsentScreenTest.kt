package io.privonor.wave.sdk

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.privonor.wave.LearnMoreDialogFragment
import io.privonor.wave.R
import io.privonor.wave.TcfPartnerDataCategoriesDialog
import io.privonor.wave.TcfPartnerDialog
import io.privonor.wave.TestSupport
import io.privonor.wave.sdk.ConsentSupport.click
import io.privonor.wave.sdk.ConsentSupport.dialog
import io.privonor.wave.sdk.ConsentSupport.row
import io.privonor.wave.sdk.ConsentSupport.rows
import io.privonor.wave.sdk.ConsentSupport.text
import io.privonor.wave.standin.AdServerStandIn
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One scenario: openConsentScreen shows the first layer, the purposes and the three dialogs; the listener hears both calls. */
@RunWith(RobolectricTestRunner::class)
class ConsentScreenTest {
    private val server = AdServerStandIn().start()

    @After fun stop() = server.close()

    @Test
    fun consentScreenShowsTextPurposesAndDialogs() {
        ConsentSupport.initialize(server)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = ConsentSupport.Events()
        PrivonorWave.openConsentScreen(host, events)
        // presented arrives before the activity is even started; only the queued intent exists at
        // this point.
        assertEquals(listOf("presented"), events.list)
        val controller = ConsentSupport.startedScreen(host, layer = 1)
        val screen = controller.get()

        // First layer: the text with its placeholders filled and its link, which opens the browser.
        val text = screen.requireViewById<TextView>(R.id.consent_text).text as Spanned
        // The partners placeholder is filled with 2, matching the two partner rows checked further
        // down.
        assertTrue(text.startsWith("We and our 2 partners"))
        // The first layer lists the entries as newline-bullet lines in config order, each on its
        // own line.
        assertTrue(text.contains("\n \u2022 Store and/or access information on a device\n \u2022 Use limited data to select advertising\n \u2022 Use precise geolocation data\n"))
        // single() also asserts that the text carries exactly one clickable span.
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals("privacy policy", text.substring(text.getSpanStart(link), text.getSpanEnd(link)))
        val privacyUrl = "${server.httpUrl}privacy"
        // Registers a browser for a VIEW intent on the privacy URL so the package manager can
        // resolve the link's intent to an activity.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        // Calling the span's onClick directly stands for a tap on the link.
        link.onClick(screen.requireViewById(R.id.consent_text))
        // waitFor is used because the browser start may be posted rather than made at once.
        TestSupport.waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(privacyUrl, shadowOf(screen).nextStartedActivity.dataString)
        // Opening the link leaves the first layer showing.
        assertEquals(View.VISIBLE, screen.requireViewById<View>(R.id.consent_layer_first).visibility)

        // Second layer: a title and the entries of each section, then the partners row.
        screen.click(R.id.manage_button)
        // The manage button hides the first layer rather than starting a new screen.
        assertEquals(View.GONE, screen.requireViewById<View>(R.id.consent_layer_first).visibility)
        val rows = screen.requireViewById<RecyclerView>(R.id.purpose_list).rows()
        // The count covers section titles, entries and the final partners row.
        assertEquals(10, rows.size)
        val purpose2 = rows.row("Use limited data to select advertising")
        val purpose1 = rows.row("Store and/or access information on a device")
        val feature = rows.row("Match and combine data from other data sources")
        // Purpose 2 offers both a consent switch and a legitimate-interest container, purpose 1
        // has no legitimate-interest container, and the feature row has no switch at all.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE), listOf(
            purpose2.requireViewById<View>(R.id.item_switch), purpose2.requireViewById(R.id.legitimate_interest_container),
            purpose1.requireViewById(R.id.legitimate_interest_container), feature.requireViewById(R.id.item_switch)).map { it.visibility })

        // Learn more: the entry's illustrations.
        purpose1.click(R.id.learn_more)
        assertTrue(screen.dialog<LearnMoreDialogFragment>().text(R.id.consent_illustrations).contains("Most purposes in this notice rely on"))

        // Partners: the GVL vendor, the other-partners title and the additional vendor.
        rows.last().click(R.id.toggle_container)
        // The partners entry is the list's last row; its toggle opens the partner dialog.
        val partnerRows = screen.dialog<TcfPartnerDialog>().requireViewById<RecyclerView>(R.id.partner_list).rows()
        // mapNotNull skips rows without an item title, such as the other-partners title row,
        // leaving the two vendor names in order.
        assertEquals(listOf("Stand-in Ad Partner", "Stand-in Additional Partner"),
            partnerRows.mapNotNull { it.findViewById<TextView>(R.id.item_title)?.text?.toString() })
        val vendor = partnerRows.row("Stand-in Ad Partner")
        assertTrue(vendor.text(R.id.consent_based_purposes_desc).contains("Store and/or access information on a device"))

        // Data categories of that vendor.
        vendor.click(R.id.data_category_text_button)
        val categoryRows = screen.dialog<TcfPartnerDataCategoriesDialog>().requireViewById<RecyclerView>(R.id.data_category_list).rows()
        // One category row, whose title carries its own newline-bullet prefix.
        assertEquals(listOf("\n \u2022 IP addresses"), categoryRows.map { it.text(R.id.data_category_title) })

        // Recreated, as on a rotation, the screen shows the three dialogs again.
        controller.recreate()
        // recreate replaces the activity instance, so get() must be called again for the new one.
        val recreated = controller.get()
        assertTrue(recreated.dialog<LearnMoreDialogFragment>().text(R.id.consent_illustrations).contains("Most purposes in this notice rely on"))
        recreated.dialog<TcfPartnerDialog>().requireViewById<RecyclerView>(R.id.partner_list).rows().row("Stand-in Ad Partner")
        assertEquals(listOf("\n \u2022 IP addresses"), recreated.dialog<TcfPartnerDataCategoriesDialog>()
            .requireViewById<RecyclerView>(R.id.data_category_list).rows().map { it.text(R.id.data_category_title) })

        // Finishing, then destroying, is what triggers the finished call; presented is not
        // repeated by the recreate.
        recreated.finish()
        controller.destroy()
        assertEquals(listOf("presented", "finished"), events.list)
    }
}
