/*
 * Makes an ImageView that the user can drag around the screen and that fires a callback on a
 * short, still tap. Touch events are routed by action. DOWN records the start point and time, MOVE
 * shifts the view's layout by the finger's delta clamped to the screen, and UP decides whether the
 * gesture was a click. setOnClickListener must be called before any click, because onClick is
 * lateinit.
 */
package com.ralledor.remote_ctrl_web.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.widget.ImageView

/**
 * 自定义 ImageView 可移动，响应点击
 */
class DragImageView : ImageView {

    private val tag = "DragImageView"

    private lateinit var onClick: () -> Unit

    private var lastX = 0
    private var lastY = 0
    private var downX = 0
    private var downY = 0
    private var screenHeight = 0//屏幕高度
    private var screenWidth = 0//屏幕宽度
    private var touchDownTs = 0L // 点击时间戳

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet){
        val dm = resources.displayMetrics
        screenWidth = dm.widthPixels
        // The bottom drag limit is kept 50 px above the full display height.
        screenHeight = dm.heightPixels - 50
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        Log.d(tag,event.toString())
        when(event.action){
            MotionEvent.ACTION_DOWN -> down(event)
            MotionEvent.ACTION_MOVE -> move(event)
            MotionEvent.ACTION_UP -> up(event)
        }
        // Returning true claims every event, so MOVE and UP keep arriving after DOWN.
        return true
    }

    /**
     * 手指按下
     */
    private fun down(event : MotionEvent){
        lastX = event.rawX.toInt()
        lastY = event.rawY.toInt()
        downX = event.rawX.toInt()
        downY = event.rawY.toInt()
        touchDownTs = System.currentTimeMillis()
    }

    /**
     * 手指移动
     */
    private fun move(event : MotionEvent){
        //x轴移动距离
        var x = event.rawX - lastX
        //y轴移动距离
        var y = event.rawY - lastY

        // For example, a view at left 100 and width 80 moved by -130 gives left -30. That is
        // clamped to left 0 and right 80, which keeps the width.
        var left = left + x
        var right = right + x
        var top = top + y
        var bottom = bottom + y

        if (left < 0) {
            left = 0f
            right = width + left
        }

        if (right > screenWidth) {
            right = screenWidth.toFloat()
            left = right - width
        }

        if (top < 0) {
            top = 0f
            bottom = height + top
        }

        if (bottom > screenHeight) {
            bottom = screenHeight.toFloat()
            top = bottom - height
        }

        this.layout(left.toInt(),top.toInt(),right.toInt(),bottom.toInt())
        // lastX and lastY advance on each move, so the next delta is measured from this event, not
        // from DOWN.
        lastX = event.rawX.toInt()
        lastY = event.rawY.toInt()
    }

    /**
     * 手指抬起
     */
    private fun up(event : MotionEvent){
        var durationTs = System.currentTimeMillis() - touchDownTs
        // Compared with the DOWN point, so a drag that ends where it last moved is no click. A
        // click also needs a press of under 100 ms.
        var isClick = Math.abs(event.rawX - downX) < 1 && Math.abs(event.rawY - downY) < 1 && durationTs < 100 // 执行点击事件
        Log.d(tag,"isClick:$isClick")
        if(isClick)
            onClick()
    }

    fun setOnClickListener(click :()-> Unit){
        this.onClick = click
    }

}
