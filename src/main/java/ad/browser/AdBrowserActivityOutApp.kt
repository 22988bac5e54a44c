package ad.browser

/**
 * 在独立任务中打开的广告落地页
 */
class AdBrowserActivityOutApp : AdBrowserActivity()
