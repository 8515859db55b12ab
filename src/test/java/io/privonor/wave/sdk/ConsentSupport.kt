package io.privonor.wave.sdk

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import io.privonor.wave.ConsentManager
import io.privonor.wave.R
import io.privonor.wave.SdkHolder
import io.privonor.wave.TestSupport
import io.privonor.wave.standin.AdServerStandIn
import io.privonor.wave.ui.tcf.PrivonorTCFActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the consent tests share: a stored config, the started consent screen, list rows. */
internal object ConsentSupport {

    /** Initializes against [server] and waits until the consent config is stored. */
    fun initialize(server: AdServerStandIn, cmpDisabled: Boolean = false): ConsentManager {
        PrivonorWave.initialize(TestSupport.pointAt(server), cmpDisabled = cmpDisabled)
        TestSupport.waitFor { SdkHolder.consentManager.readTcfModel()?.tcfConfig != null }
        return SdkHolder.consentManager
    }

    /** Records the listener calls. */
    class Events : PrivonorCMPListener {
        val list = mutableListOf<String>()
        override fun onPresented() { list += "presented" }
        override fun onFinished() { list += "finished" }
    }

    /** Starts the consent screen [host] was asked to start, on [layer], and waits for its privacy text. */
    fun startedScreen(host: Activity, layer: Int): ActivityController<PrivonorTCFActivity> {
        val intent: Intent = shadowOf(host).nextStartedActivity
        assertEquals(PrivonorTCFActivity::class.java.name, intent.component?.className)
        assertEquals(layer, intent.getIntExtra("cmp.layer", 0))
        val controller = Robolectric.buildActivity(PrivonorTCFActivity::class.java, intent).setup()
        TestSupport.waitFor { controller.get().requireViewById<TextView>(R.id.consent_text).text.isNotEmpty() }
        return controller
    }

    /** Lays the list out tall enough to bind every row, and returns the rows. */
    fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
        return (0 until adapter!!.itemCount).map { findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** Scrolls the list, laid out 300 px tall, to its end and back, so rows bind again to recycled holders. */
    fun RecyclerView.scrollThrough() {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 300)
        scrollBy(0, 20000)
        scrollBy(0, -20000)
    }

    fun List<View>.row(title: String): View = single { it.findViewById<TextView>(R.id.item_title)?.text?.toString() == title }

    fun View.click(id: Int) = requireViewById<View>(id).performClick()
    fun Activity.click(id: Int) = requireViewById<View>(id).performClick()

    /** The view of the dialog of type [T] once the screen shows it. */
    inline fun <reified T : Fragment> FragmentActivity.dialog(): View {
        TestSupport.waitFor { supportFragmentManager.fragments.any { it is T } }
        return supportFragmentManager.fragments.filterIsInstance<T>().single().requireView()
    }

    fun View.text(id: Int): String = requireViewById<TextView>(id).text.toString()
}
