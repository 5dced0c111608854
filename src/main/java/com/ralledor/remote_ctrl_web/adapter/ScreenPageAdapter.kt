/*
 * Feeds a horizontal-style list of screen page tabs: there are pageCounts items, each labelled
 * with screenStr plus a one-based index. One item at a time counts as selected; it gets a themed
 * image background, and every other item gets a flat colour. A tap reports the view and position
 * to the registered listener, then moves the selection and rebinds every item.
 */
package com.ralledor.remote_ctrl_web.adapter

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralledor.nova_remote_ctrl.R
import com.ralledor.remote_ctrl_web.util.AssetsUtil
import com.ralledor.remote_ctrl_web.util.UxUtil

class ScreenPageAdapter(private val context: Context, private val pageCounts: Int, private val themeName: String,
private val screenStr: String, private val language: String) :
    RecyclerView.Adapter<ScreenPageAdapter.ScreenViewHolder>() {

    /**
     * Starts at 0, so the first tab shows as selected until a tap changes it.
     */
    private var selectedPosition = 0
    private lateinit var mInflater: LayoutInflater
    /**
     * Must be set through setOnItemClickListener before any item is tapped.
     */
    private lateinit var listener: (View, Int) -> Unit

    fun setOnItemClickListener(listener: (View, Int) -> Unit) {
        this.listener = listener
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ScreenViewHolder {
        mInflater = LayoutInflater.from(context)
        // Item width depends only on language: "zh" gives 60 dp and any other value gives 80 dp,
        // converted to pixels before it is applied.
        val width = if(this.language == "zh") {
            60.0f
        } else {
            80.0f
        }
        val itemView = mInflater.inflate(R.layout.screen_page_item, parent, false)
        val lp = itemView.layoutParams
        lp.width = UxUtil.dp2px(context, width).toInt()
        itemView.layoutParams = lp
        val textView = itemView.findViewById<TextView>(R.id.tv_page_item)
        return ScreenViewHolder(itemView, textView)
    }

    override fun onBindViewHolder(
        holder: ScreenViewHolder,
        position: Int
    ) {
        // For example screenStr "Screen" at position 0 shows "Screen1".
        val text = "$screenStr${position + 1}"
        holder.mText.text = text
        //给控件设置数据
        Log.d("ScreenPageAdapter", "position:$position  selectedPosition:$selectedPosition")
        if (selectedPosition == position) {
            holder.itemView.background = getItemDrawable()
        } else {
            holder.itemView.background = null
            // Clears the selected image first, since recycled holders may still carry it.
            holder.itemView.setBackgroundColor(0xff09132E.toInt())
        }
        holder.mText.setOnClickListener {
            listener.invoke(it, position)
            selectedPosition = position
            // Rebinds every item so the old selection loses its image and the new one gains it.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return pageCounts
    }

    inner class ScreenViewHolder(view: View, textView: TextView) : RecyclerView.ViewHolder(view) {
        var mText: TextView = textView
    }

    /**
     * Looks for the image at images/<themeName>/bg_remote_screen_page.png in assets, e.g.
     * themeName "dark" gives images/dark/bg_remote_screen_page.png, and falls back to the bundled
     * mipmap when AssetsUtil returns null.
     */
    private fun getItemDrawable(): Drawable {
        val path = "images/$themeName/bg_remote_screen_page.png"
        val bitmap = AssetsUtil.getImageFromAssetsFile(context, path)
        if(bitmap == null) {
            return context.resources.getDrawable(R.mipmap.bg_remote_screen_page, null)
        }
        return BitmapDrawable(context.resources, bitmap)
    }
}
