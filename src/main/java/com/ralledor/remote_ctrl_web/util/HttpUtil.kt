/*
 * Sends blocking HTTP GET, POST and PUT requests through HttpURLConnection and returns the
 * response body as a string. Each call opens its own connection and sets its headers. POST and PUT
 * then write the body as UTF-8. Each call reads the reply through a BufferedReader decoded with
 * the given charset, and only the first line of the body is kept. No state is shared between calls
 * apart from the log tag.
 */
package com.ralledor.remote_ctrl_web.util

import android.util.Log
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Objects

object HttpUtil {

    private val TAG = "HttpUtil"

    /**
     * No request method is set, so this stays a GET. An empty body leaves readLine null and
     * returns an empty string.
     */
    fun sendGetRequest(url: String, charset: String = "utf-8"): String {
        Log.d(TAG, "get url:>>>${url}")
        val buffer = StringBuffer()
        //创建一个URL对象
        var mURL = URL(url)
        //使用openConnection方法，创建HttpURLConnection对象
        var httpConn = mURL.openConnection() as HttpURLConnection
        // 设置字符编码
        httpConn.setRequestProperty("Accept-Charset", charset)
        //设置请求参数类型 -> 表单请求
        httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Reading responseCode sends the request. Any code of 300 or above, including an
        // unfollowed redirect, throws before the body is read.
        var responseCode = httpConn.responseCode
        if (responseCode >= 300) {
            throw Exception("HTTP Request is not success, Response code is $responseCode")
        }
        val `is` = httpConn.getInputStream()
        val isr = InputStreamReader(`is`,charset)
        val br = BufferedReader(isr)
        // Only one line is read, so a multi-line response is cut at its first line break.
        br.use {
            var temp : String? = br.readLine()
            if(Objects.nonNull(temp)) buffer.append(temp)
        }
        br.close()
        isr.close()
        `is`.close()
        return buffer.toString()
    }

    /**
     * No request method is set, but turning on doOutput makes HttpURLConnection send a POST. The
     * charset argument only decodes the reply.
     */
    fun sendPostRequest(reqBody: String, url: String , charset: String = "utf-8"): String {
        Log.d(TAG, "reqBody:${reqBody},get url:>>>${url}")
        val buffer = StringBuffer()
        //创建一个URL对象
        var mURL = URL(url)
        //使用openConnection方法，创建HttpURLConnection对象
        var httpConn = mURL.openConnection()
        // 使用URL连接进行输出
        httpConn.setRequestProperty("accept" , "*/*")
        httpConn.setRequestProperty("Content-Type" , "application/json; charset=utf-8")
        httpConn.setRequestProperty("connection" , "Keep-Alive")
        httpConn.doOutput = true
        httpConn.doInput = true
        // The body is sent as UTF-8, as the header says.
        DataOutputStream(httpConn.getOutputStream()).use { wr -> wr.write(reqBody.toByteArray(Charsets.UTF_8)) }
        // Unlike GET, the status is not checked here. HttpURLConnection's getInputStream throws an
        // IOException for error responses instead.
        var br = BufferedReader(InputStreamReader(httpConn.getInputStream(),charset))
        br.use { br ->
            var temp : String? = br.readLine()
            if(temp != null) buffer.append(temp)
        }
        br.close()
        return buffer.toString()
    }

    fun sendPutRequest(reqBody: String, url: String , charset: String = "utf-8"): String {
        Log.d(TAG, "reqBody:${reqBody},get url:>>>${url}")
        val buffer = StringBuffer()
        //创建一个URL对象
        var mURL = URL(url)
        var httpConn = mURL.openConnection() as HttpURLConnection
        httpConn.requestMethod = "PUT"
        httpConn.setDoOutput(true)
        // The header names no charset, although the body below is written as UTF-8.
        httpConn.setRequestProperty("Content-Type", "application/json")
        // 使用URL连接进行输出
        DataOutputStream(httpConn.getOutputStream()).use { wr -> wr.write(reqBody.toByteArray(Charsets.UTF_8)) }
        var br = BufferedReader(InputStreamReader(httpConn.getInputStream(),charset))
        br.use { br ->
            var temp : String? = br.readLine()
            if(temp != null) buffer.append(temp)
        }
        br.close()
        return buffer.toString()
    }

}
