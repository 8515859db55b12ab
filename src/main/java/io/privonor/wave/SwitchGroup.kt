/*
 * Links one master switch to a set of child switches by id. A tap on the master sets every child
 * to match it. Any child change re-checks the master: all children on turns it on, and any child
 * off turns it off.
 */
package io.privonor.wave

import androidx.appcompat.widget.SwitchCompat

internal class SwitchGroup {
    private val children = mutableMapOf<String, SwitchCompat>()
    private lateinit var master: SwitchCompat

    fun bindMaster(
        master: SwitchCompat,
        onGroupToggle: ((Boolean) -> Unit)?
    ) {
        this.master = master
        // Uses a click listener, so setting master.isChecked from code (as the children do) does
        // not cascade back to the children.
        master.setOnClickListener {
            onGroupToggle?.invoke(this.master.isChecked)

            // if master toggles, toggle the children as well
            children.values.forEach { c ->
                c.isChecked = this.master.isChecked
            }
        }
    }

    fun addChild(id: String, child: SwitchCompat, changeListener: (Boolean) -> Unit) {
        // bindMaster must run before any child changes, or reading the lateinit master throws.
        child.setOnCheckedChangeListener { _, isChecked ->
            changeListener.invoke(isChecked)

            if (!isChecked) {
                // one child not toggled, disable master
                master.isChecked = false
            }

            // Example: with three children, two on, turning the third on makes all three on, so
            // the master is set to on.
            if (children.values.all { it.isChecked }) {
                // all children toggled, enable master
                master.isChecked = true
            } else if (children.values.none { it.isChecked }) {
                master.isChecked = false
            }
        }

        // A repeated id replaces the stored switch, but the old switch keeps its listener and can
        // still move the master.
        children[id] = child
    }
}
