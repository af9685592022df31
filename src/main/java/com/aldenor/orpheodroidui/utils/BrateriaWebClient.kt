/*
 * Routes WebView link clicks by URL scheme. Web links follow the two constructor flags, tel and
 * mailto open dial and mail activities, intent links become https, and stop and glossaire links
 * open app screens keyed by an integer authority. Returning true tells the WebView not to load the
 * URL itself; unknown schemes get default WebViewClient behaviour. Every launch goes through
 * startActivity, and each handler is open for subclasses to replace.
 */
package com.aldenor.orpheodroidui.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.MailTo
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import com.aldenor.orpheodroidui.stop.StopLauncher
import com.aldenor.orpheodroidui.stop.glossaire.GlossaireItemDialog

open class BrateriaWebClient constructor(private val externalNavigation: Boolean = false, private val internalNavigation: Boolean = false) : WebViewClient() {

  override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
    return when (request?.url?.scheme) {
      "http", "https" -> overrideHttpLoading(view, request)
      "tel" -> overrideTelephoneLoading(view, request)
      "mailto" -> overrideMailLoading(view, request)
      "intent" -> overrideIntentLoading(view, request)
      "stop" -> overrideStopLoading(view, request)
      "glossaire" -> overrideGlossaireLoading(view, request)
      else -> super.shouldOverrideUrlLoading(view, request)
    }
  }

  protected open fun overrideStopLoading(view: WebView?, request: WebResourceRequest?): Boolean {
     request?.url?.authority?.toIntOrNull()?.let { stopId ->
       val activity = view?.context as Activity? ?: return false
       return StopLauncher.openStop(
         activity,
         stopId,
         isIntro = activity.intent.getBooleanExtra("EXTRA_STOP_IS_INTRO", false),
       )
     }
    return false
  }

  protected open fun overrideHttpLoading(view: WebView?, request: WebResourceRequest?): Boolean {
    // If no browser can be found, false lets the WebView load the page itself; without
    // externalNavigation, pages are blocked unless internalNavigation allows loading in place.
    return if (externalNavigation)
      startExternalBrowser(view?.context ?: return false, request?.url ?: return false)
    else !internalNavigation
  }

  protected open fun overrideTelephoneLoading(view: WebView?, request: WebResourceRequest?): Boolean {
      val intent = Intent(Intent.ACTION_DIAL, request?.url ?: return false)
      return startActivity(view?.context ?: return false, intent)
  }

  protected open fun overrideMailLoading(view: WebView?, request: WebResourceRequest?): Boolean {
    // Only the parsed To string and cc string are sent, each as a one-element array.
    request?.url?.toString()?.let { mailTo: String ->
      val mailSeq: MailTo = MailTo.parse(mailTo)
      val intent = Intent(Intent.ACTION_SEND).apply {
        putExtra(Intent.EXTRA_EMAIL, arrayOf(mailSeq.to))
        putExtra(Intent.EXTRA_TEXT, mailSeq.body)
        putExtra(Intent.EXTRA_SUBJECT, mailSeq.subject)
        mailSeq.cc?.let { putExtra(Intent.EXTRA_CC, arrayOf(it)) }
        type = "message/rfc822"
      }
      return startActivity(view?.context ?: return false, intent)
    }
    return false
  }

  protected open fun overrideGlossaireLoading(view: WebView?, request: WebResourceRequest?): Boolean {
    // Same integer-authority rule as stop links; true once the dialog is shown.
    request?.url?.authority?.toIntOrNull()?.let { glossaireItemId: Int ->
      val fragmentActivity = view?.context as FragmentActivity? ?: return false
      GlossaireItemDialog.showDialog(fragmentActivity.supportFragmentManager, glossaireItemId)
      return true
    }
    return false
  }

  // "intent://" links are opened in the external browser as https
  protected open fun overrideIntentLoading(view: WebView?, request: WebResourceRequest?): Boolean {
    val intentString = request?.url?.toString()?.replace("intent://", "https://")
    return startExternalBrowser(view?.context ?: return false, Uri.parse(intentString ?: return false))
  }

  private fun startExternalBrowser(context: Context, uri: Uri) = startActivity(context, Intent(Intent.ACTION_VIEW, uri))

  /**
   * A missing handler app yields false instead of crashing; other exceptions propagate.
   */
  private fun startActivity(context: Context, intent: Intent) : Boolean {
    try {
      context.startActivity(intent)
      return true
    } catch (exception: ActivityNotFoundException) {
      exception.printStackTrace()
    }
    return false
  }
}
