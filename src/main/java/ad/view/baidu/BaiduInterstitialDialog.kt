/*
 * Shows a Baidu native ad as a dialog that neither touches outside nor the back key can close. It
 * loads the main image, ad mark and Baidu logo, fills the title and description, and sends taps on
 * the image, title or description to NativeResponse.handleClick. SDK click and exposure events
 * from registerViewForInteraction go to InterstitialCallback. Dismissal, reached through the close
 * icon, reports onClose. The show and dismiss listener overrides are empty, so outside callers
 * cannot replace the dismiss listener set in init.
 */
package ad.view.baidu

import ad.utils.AdLog
import ad.utils.loadImage
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.android.sdk.lib.common.util.ScreenUtils
import com.baidu.mobads.sdk.api.NativeResponse
import selviria.ad.R
import kotlin.math.roundToInt

class BaiduInterstitialDialog(context: Context, data: NativeResponse, callback: InterstitialCallback,
) : Dialog(context, R.style.link_insert_dialog) {
   private var callback: InterstitialCallback

   init {
      // 点击屏幕其他区域或者按返回键不关闭Dialog
      setCancelable(false)
      this.callback = callback
      val contentView =
         LayoutInflater.from(context).inflate(R.layout.link_baidu_ad, null) as ViewGroup
      setContentView(contentView)

      // Dismissing here triggers the listener registered at the end of init, which calls onClose.
      contentView.findViewById<View>(R.id.baidu_dislike_icon_img).setOnClickListener { dismiss() }
      val mainImage: ImageView = contentView.findViewById(R.id.baidu_large_img)
      loadImage(mainImage, data.getImageUrl())
      val adMark: ImageView = contentView.findViewById(R.id.baidu_ad_logo)
      loadImage(adMark, data.getAdLogoUrl())
      val logo: ImageView = contentView.findViewById(R.id.baidu_logo)
      loadImage(logo, data.getBaiduLogoUrl())
      val mainTitle: TextView = contentView.findViewById(R.id.baidu_title)
      val mainDescription: TextView = contentView.findViewById(R.id.baidu_desc)
      mainTitle.text = data.getTitle()
      mainDescription.text = data.getDesc()
      // A manual tag lasts for one logging call, so it is set again before each debug.
      AdLog.tag("BaiduInterstitialDialog").debug(
         "title = " + data.getTitle()
      )
      AdLog.tag("BaiduInterstitialDialog").debug(
         "desc = " + data.getDesc()
      )
      // 设置点击
      mainImage.setOnClickListener { v -> data.handleClick(v) }
      mainTitle.setOnClickListener { v -> data.handleClick(v) }
      mainDescription.setOnClickListener { v -> data.handleClick(v) }

      // The width is the screen width minus 20dp. The height keeps the picture's ratio; for
      // example, a width of 1000 with a 1200x600 picture gives 1000 / 1200 * 600 = 500.
      val imageWidth = ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(20f)
      val imageHeight =
         if (data.getMainPicWidth() > 0 && data.getMainPicHeight() > 0) {
            imageWidth / data.getMainPicWidth() * data.getMainPicHeight()
         } else {
            // When either picture dimension is zero or negative, the height equals the width and
            // the image area is square.
            ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(20f)
         }


      // New FrameLayout params are created only when the view has none; otherwise the existing
      // params are resized in place.
      if (mainImage.layoutParams == null) {
         mainImage.layoutParams = FrameLayout.LayoutParams(imageWidth.roundToInt(),
            imageHeight.roundToInt())
      } else {
         mainImage.layoutParams.width = imageWidth.roundToInt()
         mainImage.layoutParams.height = imageHeight.roundToInt()
      }

      bindLogoClick(logo, data)
      // 设置广告可视化检测回调
      data.registerViewForInteraction(contentView, object : NativeResponse.AdInteractionListener {
         override fun onAdClick() {
            // The callback always receives mainImage, whichever view the user tapped.
            this@BaiduInterstitialDialog.callback.onClick(mainImage)
         }

         override fun onAdUnionClick() {}
         override fun onADExposed() {
            this@BaiduInterstitialDialog.callback.onExposed(contentView)
         }

         override fun onADExposureFailed(code: Int) {}
         override fun onADStatusChanged() {}
      })
      // super is called because this class's own setOnDismissListener ignores its argument.
      super.setOnDismissListener { this@BaiduInterstitialDialog.callback.onClose() }
   }

   // 设置广告logo整个区域的点击可跳转注册布局（需复现广告样式）
   private fun bindLogoClick(logo: View, nrAd: NativeResponse) {
      logo.setOnClickListener { nrAd.unionLogoClick() }
   }

   /**
    * These no-op overrides stop callers from replacing the dismiss listener that reports onClose
    * or from adding a show listener.
    */
   override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {}
   override fun setOnShowListener(listener: DialogInterface.OnShowListener?) {}

   // 重写返回键的时候，不关闭Dialog
   override fun onBackPressed() {}

   /**
    * Receives dismissal, SDK-reported click and exposure events for one dialog.
    */
   interface InterstitialCallback {
      /**
       *  广告消失
       */
      fun onClose()

      /**
       *  广告点击
       *  @param view view
       */
      fun onClick(view: View)

      /**
       *  广告展示了
       *  @param container container
       */
      fun onExposed(container: ViewGroup)
   }
}
