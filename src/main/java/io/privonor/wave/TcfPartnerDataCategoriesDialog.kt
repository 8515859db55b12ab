/*
 * Shows a dialog that lists data categories by name and description in a RecyclerView. The
 * secondary constructor turns the map into a JSON string in the arguments, and the map is rebuilt
 * lazily from there on first use, so a dialog recreated through the no-arg constructor still finds
 * its data. onCreateView inflates the layout and builds the binding by hand. onViewCreated then
 * sorts the categories, maps them to list items and gives them to the adapter, so it relies on the
 * binding set up in onCreateView.
 */
package io.privonor.wave

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

internal class TcfPartnerDataCategoriesDialog() : DialogFragment() {
  // The categories travel in the arguments as JSON, so the FragmentManager can recreate the
  // dialog, e.g. after a rotation.
  constructor(dataCategories: Map<String, DataCategory>) : this() {
    arguments = Bundle().apply { putString("dataCategories", JsonCollectionConverter.toJsonObject(dataCategories).toString()) }
  }

  private val dataCategories: Map<String, DataCategory> by lazy {
    val json = JSONObject(requireArguments().getString("dataCategories")!!)
    // Each JSON key becomes a map key again; the !! makes a category that fromJson returns as null
    // throw instead of being dropped.
    json.keys().asSequence().associateWith { DataCategory.fromJson(json.getJSONObject(it))!! }
  }
  lateinit var binding: DialogTcfPartnerDataCategoriesBinding
  private val adapter by lazy { MultiTypeItemAdapter() }

  override fun getTheme(): Int = R.style.DialogTheme

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val view = inflater.inflate(R.layout.dialog_tcf_partner_data_categories, container, false)
    // id always holds the view currently being looked up, so the exception below names whichever
    // required view was missing.
    var id = R.id.ad_pref_title
    val title = view.findViewById<TextView>(id)
    if (title != null) {
      id = R.id.data_category_list
      val list = view.findViewById<RecyclerView>(id)
      if (list != null) {
        binding = DialogTcfPartnerDataCategoriesBinding(
          view as LinearLayout,
          title,
          list,
        )
        return view
      }
    }
    throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    Logger.logInfo("TCFPartnerDataCategoriesDialog#onViewCreated: new view")
    // Sorting by each category's own id gives a fixed order no matter how the map orders its keys;
    // the keys are then discarded.
    adapter.submitList(dataCategories.toList().sortedBy { it.second.id }.map { (_, value) ->
      DataCategoryItem(
        value.name,
        value.description
      )
    })

    binding.dataCategoryList.adapter = adapter
  }
}
