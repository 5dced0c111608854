/*
 * Scales a WebView by pinch gestures, never below 1x, and keeps the last gesture's factor in
 * preScale as the base for the next one.
 */
package com.ralledor.remote_ctrl_web.view

import android.util.Log
import android.view.ScaleGestureDetector
import android.webkit.WebView

class ScaleGestureListener(private val view : WebView) : ScaleGestureDetector.OnScaleGestureListener {

    private val tag = "ScaleGestureListener"


    private var scale : Float = 0f

    /**
     *
     * 上次的缩放倍数
     */
    private var preScale = 1f

    /**
     * onScale returns false, so previousSpan stays at the gesture's starting span and the change
     * is cumulative. Starting from preScale 1, a span going from 200 to 400 gives 1 + 200/500 =
     * 1.4.
     */
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        var previousSpan = detector.previousSpan
        var currentSpan = detector.currentSpan
        Log.d(tag,"onScale: previousSpan:$previousSpan currentSpan:$currentSpan")
        //如果此次两指的距离小于上一次两指的距离
        if (currentSpan < previousSpan) {
            //得到要缩放的倍数
            scale = preScale - (previousSpan - currentSpan)/500
        } else {
            //如果此次两指的距离不小于上一次两指的距离
            scale = preScale + (currentSpan - previousSpan)/500
        }
        Log.d(tag,"onScale: $scale")
        if(scale<=1f){
            scale = 1f
        }
        //根据缩放倍数进行缩放
        view.scaleX = scale
        view.scaleY = scale
        return false
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        // preScale is saved only at gesture end, so each pinch starts from the factor the previous
        // one left.
        preScale = scale
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        return true
    }
}
