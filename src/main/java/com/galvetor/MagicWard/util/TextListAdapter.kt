/*
 * Shared base for the filter, subscription and tool lists; each subclass supplies only the items,
 * a label function and a tap callback.
 */
package com.galvetor.MagicWard.util

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvetor.MagicWard.R

/** A row of R.layout.row_text items: each shows its label and hands its item on when tapped. */
open class TextListAdapter<T>(private val items: List<T>, private val label: (T) -> CharSequence,
                              private val onClick: (T) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = items.size

    /**
     * The row layout's root must be a TextView, since onBindViewHolder casts itemView to one.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_text, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Text and click handler are reset on every bind, so a recycled row never keeps the
        // previous item's label or tap target.
        val item = items[position]
        (holder.itemView as TextView).text = label(item)
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
