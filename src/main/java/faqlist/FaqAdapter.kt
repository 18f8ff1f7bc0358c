/*
 * Binds a fixed list of FAQ question and answer pairs to RecyclerView rows. onCreateViewHolder
 * inflates a row and the holder looks up its two text views once; onBindViewHolder then fills them
 * for each position.
 */
package faqlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.handlers.IdResources
import app.handlers.LayoutResources

/**
 * Shows each FAQ entry in an item_faq row, the question above its answer.
 */
class FaqAdapter(private val items: List<FaqItem>) : RecyclerView.Adapter<FaqAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val question: TextView = view.findViewById(IdResources.tvQuestion)
        val answer: TextView = view.findViewById(IdResources.tvAnswer)
    }

    /**
     * The row is not attached to parent here, because RecyclerView adds it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutResources.item_faq, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.question.text = items[position].question
        holder.answer.text = items[position].answer
    }

    override fun getItemCount(): Int = items.size
}
