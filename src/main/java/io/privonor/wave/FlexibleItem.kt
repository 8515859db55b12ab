/*
 * Base type for list items shown by a multi-type adapter: each item creates its view binding,
 * binds itself to a holder and reports its view type. A holder's link to its current item is
 * cleared on unbind.
 */
package io.privonor.wave

import android.view.View

import androidx.viewbinding.ViewBinding

import java.util.concurrent.atomic.AtomicLong

internal abstract class FlexibleItem {
    /**
     * The counter is shared by all items and decremented atomically, so ids run -1, -2, -3 and so
     * on, each unique within the process even across threads.
     */
    val identifier: Long = idGenerator.decrementAndGet()

    open fun unbindViewHolder(holder: MultiTypeItemAdapter.ItemViewHolder) {
        holder.currentItem = null
    }

    abstract fun isSameItem(item: FlexibleItem): Boolean

    abstract fun createViewBinding(view: View): ViewBinding

    abstract fun bindViewHolder(viewHolder: MultiTypeItemAdapter.ItemViewHolder, position: Int, payloads: List<Any>)

    abstract val itemViewType: Int

    open val payload: Any?
        get() = null

    private companion object {
        private val idGenerator = AtomicLong(0L)
    }
}
