/*
 * Shows a list of backend systems held in one replaceable list. Rows are bound from that list and
 * hand the tapped system to the listener.
 */
package com.prilavik.one.preferences.view.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prilavik.one.R
import com.prilavik.one.data.BackendSystem

/**
 * Rows of backend systems: the name, and the saved user name when there is one. A tap goes to
 * [Listener.onBackendSystemClick].
 */
class BackendSystemsAdapter(
    private val listener: Listener
) : RecyclerView.Adapter<BackendSystemsAdapter.ViewHolder>() {

    /** Receives the tapped system. */
    interface Listener {
        fun onBackendSystemClick(backendSystem: BackendSystem)
    }

    private var items: List<BackendSystem> = emptyList()

    /** Shows [items]; null shows none. */
    fun setItems(items: List<BackendSystem>?) {
        // Keeps the given list reference; later changes to it show only after another notify.
        this.items = items.orEmpty()
        // Redraws every row; there is no diffing of old and new items.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.backend_system_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val system = items[position]
        holder.name.text = system.name
        holder.userName.text = system.userName.orEmpty()
        // Set on every bind because holders are reused: a row without a user name must hide a name
        // left from its previous item.
        holder.userName.visibility = if (system.userName.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Replaced on each bind, so the click always reports the system now shown in this row.
        holder.itemView.setOnClickListener { listener.onBackendSystemClick(system) }
    }

    /** One row. */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.backend_system_name)
        val userName: TextView = view.findViewById(R.id.backend_system_user)
    }
}
