/*
 * Base for fragments hosted by a BaseActivity: it keeps a nullable link to that activity and
 * forwards logging, toasts, colours, drawables, strings and loader calls to it. The link is set in
 * onCreate and onViewCreated and cleared when the view, the attachment or the fragment ends.
 * Between onResume and onPause a receiver listens for the network-change action and calls
 * changeUi, which subclasses override along with setViewsColorsByTheme.
 */
package com.symebex.bilimland.ui.fragment.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toolbar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.symebex.bilimland.R
import com.symebex.bilimland.ui.activity.BaseActivity
import com.symebex.bilimland.ui.activity.MainActivity
import com.symebex.bilimland.utils.NetworkCheckReceiver
import com.symebex.bilimland.utils.enums.IntentExtraKey

abstract class BaseFragment: Fragment() {
    private var baseActivity:BaseActivity? = null
    lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the host activity is not a BaseActivity.
        baseActivity = activity as BaseActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onDestroyView clears the link, so a view restored from the back stack sets it again.
        baseActivity = activity as BaseActivity
    }

    /**
     * Needs toolbar assigned before the call, and throws if the toolbar has no navigation icon
     * after the up button is enabled. Tints that icon white with BlendModeColorFilter from API 29
     * on, and with PorterDuff below it.
     */
    fun setArrowButtonColor(){
        (activity as AppCompatActivity).setActionBar(toolbar)
        activity?.actionBar!!.setDisplayHomeAsUpEnabled(true)
        activity?.actionBar!!.setDisplayShowHomeEnabled(true)
        activity?.actionBar!!.title = ""
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            toolbar.navigationIcon!!.colorFilter =
                BlendModeColorFilter(ContextCompat.getColor(activity!!, R.color.white), BlendMode.SRC_ATOP)
        }
        else{
            toolbar.navigationIcon!!.setColorFilter(ContextCompat.getColor(activity!!, R.color.white),PorterDuff.Mode.SRC_ATOP)
        }
    }


    open fun changeUi(isConnected:Boolean){

    }


    open fun setViewsColorsByTheme(){

    }


    open fun cancelLoader(){
        (activity as BaseActivity).cancelLoader()
    }

    /**
     * Expects the host to be a MainActivity whose layout holds R.id.swipe; that refresh layout is
     * handed to the activity's loader.
     */
    open fun showLoader(){
            (activity as BaseActivity).showLoader((activity as MainActivity).findViewById<SwipeRefreshLayout>(R.id.swipe))
       }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so the two calls stay paired and the receiver
        // only runs while the fragment is resumed.
        activity!!.registerReceiver(changeUiReceiver, IntentFilter(NetworkCheckReceiver.NETWORK_CHANGE_ACTION))
    }
    override fun onPause() {
        super.onPause()
        activity!!.unregisterReceiver(changeUiReceiver)
    }
    fun isOnline():Boolean{
        val connMgr = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        // True while a network is connected or still connecting; false when no network is active.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting)
    }

    // Updates the UI when the network state broadcast arrives; status "1" means connected
    var changeUiReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == NetworkCheckReceiver.NETWORK_CHANGE_ACTION) {
                // The activity check comes first. If isNet is false, throws, or there is no link,
                // changeUi gets false whatever the broadcast says. Otherwise a status such as "0"
                // also gives false.
                if(checkStatus()){
                    val extras = intent.extras
                    // Throws if the intent carries no extras.
                    val status = extras!!.getString(IntentExtraKey.STATUS.constantKey)
                    if(status=="1")
                        changeUi(true)
                    else changeUi(false)
                }
                else changeUi(false)
            }
        }
    }
    private fun checkStatus():Boolean{
        if(baseActivity != null){
            try {
                return baseActivity!!.isNet()
            }catch (e:Exception){
                return false
            }
        }
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The link is cleared at onDestroyView, onDetach and onDestroy, whichever comes first.
        // Until a new view is created, the helpers below return null or do nothing.
        killActivityLink()
    }

    override fun onDetach() {
        super.onDetach()
        killActivityLink()
    }

    override fun onDestroy() {
        super.onDestroy()
        killActivityLink()
    }

    private fun killActivityLink(){
        if (baseActivity != null)
        baseActivity = null
    }
    fun onLog(tag:String,msg:String,t:Throwable? = null){
        baseActivity?.onLog(tag,msg,t)
    }
    fun showToast(msg:Any,isLength:Boolean = false){
        baseActivity?.showToast(msg, isLength)
    }
    /**
     * Returns null instead of a colour while no activity link is held.
     */
    fun getColor(resources: Int,theme: Resources.Theme? = null):Int?{
        return baseActivity?.getColor(resources,theme)
    }
    fun getDrawable(resources: Int,theme: Resources.Theme? = null):Drawable?{
        return baseActivity?.getDrawable(resources, theme)
    }
    fun getStr(str: Int):String?{
        return baseActivity?.getStr(str)
    }

}
