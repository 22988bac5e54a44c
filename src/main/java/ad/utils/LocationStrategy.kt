/*
 * Collects the device position and several city-name guesses and stores them in private shared
 * preferences, where getSavedLocation and getCityNames read them back. startLocation sends two
 * remote city lookups, then, if permitted, requestLocation seeds from the newest last-known fix
 * and registers network and GPS listeners whose timeout tasks share one Timer. Each fix runs
 * through onNewLocation, which filters by provider, distance, accuracy and count before
 * geocodeLocation saves the coordinates and resolves a city both remotely and with the platform
 * Geocoder. The listeners, timer, lastLocation, locationCount and lastRequestTime are shared
 * object state, and startLocation must run before any other method touches the lateinit
 * locationManager.
 */
package ad.utils

import ad.AdViewFactory
import ad.repository.AdRepository
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import androidx.annotation.RequiresPermission
import androidx.core.content.ContextCompat
import java.util.ArrayList
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 定位策略
 */

object LocationStrategy {

    /**
     * 网络定位侦听器
     */
    private var networkListener: LocationListenerTask? = null

    /**
     * GPS定位侦听器
     */
    private var gpsListener: LocationListenerTask? = null


    /**
     * GPS定位是否可用
     */
    private var gpsEnabled = false

    /**
     * 最后一次的定位信息
     */
    private var lastLocation: Location? = null

    /**
     * 网络定位是否可用
     */
    private var networkEnabled = false

    /**
     * Location Manager
     */
    private lateinit var locationManager: LocationManager

    /**
     * 上次请求定位时间
     */
    private var lastRequestTime = 0L

    /**
     * 定位超时计时器
     */
    private var locationTimer: Timer? = null

    /**
     * 定位次数
     */
    private var locationCount = 0

    /**
     * 最大定位次数，达到此次数后只接受精度足够的定位
     */
    private const val MAX_LOCATION_COUNT = 3

    /**
     * 经纬度变更最小距离 10米，小于此距离视为重复坐标
     */
    private const val MIN_DISTANCE_METERS = 10F

    /**
     * 定位最小时间
     */
    private const val MIN_TIME_MS = 1000L

    /**
     * 定位最大等待时间
     */
    private const val TIMER_DELAY_MS = 30 * 1000L

    /**
     * 定位可接受的精度，单位：米
     */
    private const val ACCEPTABLE_ACCURACY_METERS = 1000F

    /**
     * 配置文件 Name
     */
    private const val PREFS_NAME = "SSP_AD_LOCATION_STRATEGY"

    /**
     * Entry point that assigns locationManager, so it has to be called first. The two remote city
     * lookups are sent before the permission check, so they run even when location permission is
     * denied.
     */
    fun startLocation(context: Context) {

        AdLog.tag("LocationStrategy").debug("start location")

        fetchCityBySohu()

        fetchCityByIp()

        //获取位置信息
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The provider flags are read once here, and requestLocation and onNewLocation use these
        // snapshots, so a provider switched on later is not registered by this call.
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // Below API 23 permissions are granted at install, so the request goes ahead unchecked; on
        // newer versions both fine and coarse permission must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //判断是否获取到定位权限
            if (ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                //判断是否有定位权限
                requestLocation()
            } else {
                AdLog.tag("LocationStrategy").debug("location fail , no permission")
            }
        } else {
            requestLocation()
        }
    }

    /**
     * 请求定位，先尝试读取上一次的定位缓存信息，再尝试请求网络和GPS定位
     */
    @RequiresPermission(anyOf = [android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION])
    private fun requestLocation() {
        //上次定位
        val location = getLastKnownLocation()

        AdLog.tag("LocationStrategy").debug("request location")

        //网络定位
        GlobalScope.launch(Dispatchers.IO) {
            // A non-daemon timer shared by both listeners; each listener is also a TimerTask, so
            // the same object is scheduled as its own 30 second timeout.
            val timer = Timer(false)
            // Kept in the object so stopLocationUpdates can cancel it, which also discards
            // whichever timeout task has not fired yet.
            locationTimer = timer

            if (networkEnabled) {
                networkListener = LocationListenerTask()
                // Updates are delivered on the main looper even though registration happens in an
                // IO coroutine, so onNewLocation runs on the main thread. A minimum distance of 0
                // lets every update through; close points are filtered later by isNotDuplicate.
                locationManager.requestLocationUpdates(
                     LocationManager.NETWORK_PROVIDER,
                    MIN_TIME_MS,
                    0F,
                    networkListener!!,
                    Looper.getMainLooper()
                )
                // After 30 s run() stops all updates if either listener is still registered,
                // whether or not an accepted fix arrived.
                timer.schedule(networkListener!!, TIMER_DELAY_MS)
            }

            //GPS定位
            if (gpsEnabled) {
                gpsListener = LocationListenerTask()
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    MIN_TIME_MS,
                    0F,
                    gpsListener!!,
                    Looper.getMainLooper()
                )
                timer.schedule(gpsListener!!, TIMER_DELAY_MS)
            }
        }

        //处理上一次定位信息
        if (location != null) {
            // The cached fix counts toward MAX_LOCATION_COUNT: with it the count starts at 1, so
            // the second usable live fix already reaches 3 and is geocoded only if accurate and
            // from the preferred provider.
            locationCount++ // 累加定位次数
            AdLog.tag("LocationStrategy").debug("last location")
            // geocodeLocation also sets lastLocation, so live fixes are compared with this cached
            // one; its fix time is earlier than lastRequestTime, set just after, so
            // isUsableLocation does not treat it as a current GPS fix.
            geocodeLocation(location)
        }
        //记录本次请求时间
        lastRequestTime = System.currentTimeMillis()
    }

    /**
     * 获取上一次的最佳定位
     */
    @RequiresPermission(anyOf = [android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION])
    private fun getLastKnownLocation(): Location? {
        //获取上次gps定位
        val gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        //获取上次网络定位
        val networkLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        //判断上次定位哪个较新
        return if (networkLoc != null && (gpsLoc == null || gpsLoc.time <= networkLoc.time)) {
            //网络定位较新
            networkLoc
        } else {
            //使用GPS较新
            gpsLoc
        }
    }

    /**
     * Decides per fix whether to geocode and whether to stop updates. Example with GPS enabled: a
     * network fix with 50 m accuracy, 30 m from the stored one, at count 1 is geocoded but updates
     * continue, because only a GPS fix counts as usable; the same fix at count 3 is dropped.
     */
    private fun onNewLocation(loc: Location) {

        // Fixes rejected here do not increase locationCount, so they never bring the count closer
        // to the limit.
        if (isUsableLocation(loc)) {
            //更新定位计数
            locationCount++

            //是否达到最大次数
            val hasMax = locationCount >= MAX_LOCATION_COUNT

            //精度是否够用
            val accurate = isAccurate(loc)

            //是否非重复
            val notDuplicate = isNotDuplicate(loc)

            //是否可用源
            val usable = if (gpsEnabled) loc.provider == LocationManager.GPS_PROVIDER else true

            // This branch runs only for a point at least 10 m from the stored fix.
            if (notDuplicate) {

                // From the third counted fix on, a fix that is inaccurate or from the
                // non-preferred provider is dropped entirely, and updates continue until one
                // qualifies or the timeout fires.
                if (hasMax) {//达到最大次数
                    if (accurate && usable) {
                        //停止更新位置
                        stopLocationUpdates()
                        //转换地址
                        geocodeLocation(loc)
                    }
                } else {//及时转换
                    // Before the limit every distinct fix is geocoded, but updates stop only when
                    // it is also accurate and from the preferred provider.
                    if (accurate && usable) {
                        //停止更新位置
                        stopLocationUpdates()
                    }
                    //转换地址
                    geocodeLocation(loc)
                }

            }
        }
        // Logged for every incoming fix, rejected ones included.
        AdLog.tag("LocationStrategy").debug("check location $locationCount")
    }


    /**
     * 转换经纬度
     */
    private fun geocodeLocation(location: Location) {
        // Set before any lookup so the next fix's provider and distance checks compare with this
        // one even if both geocoders fail.
        lastLocation = location
        // Stored as "latitude,longitude" text, the format getSavedLocation splits back apart.
        saveLastLocation(location)
        // The lookups run off the calling thread, which is the main thread for location updates.
        GlobalScope.launch(Dispatchers.IO) {
            // Stays null if the platform geocoder throws or returns nothing, in which case no
            // local city is saved.
            var result: List<Address>? = null
            try {

                // The remote reply is handled only inside its callback and never feeds result; the
                // platform geocoder below is queried whatever the remote request does.
                AdRepository.http.get {
                    baseURL = "https://api.map.baidu.com/geocoder"
                    timeout = 10000L
                    data = mapOf(
                        "output" to "json",
                        "location" to "${location.latitude},${location.longitude}"
                    )
                    then{
                        try {
                            //解析百度返回数据
                            val json = JSONObject(it.data)
                            // getJSONObject throws when a key is missing, so a reply without
                            // result or addressComponent ends in the empty catch rather than
                            // skipping the let block.
                            val addressComponent = json.getJSONObject("result")?.getJSONObject("addressComponent")
                            addressComponent?.let {
                                val city = it.optString("city")
                                // Empty names are not written, so an earlier saved remote city
                                // survives a reply without one.
                                if (!city.isNullOrEmpty()) {
                                    LocationStrategy.saveBaiduCity(city)
                                }
                                AdLog.tag("LocationStrategy").debug("baidu location")
                                AdLog.tag("LocationStrategy").debug(json.toString())
                                AdLog.tag("LocationStrategy").debug(city)
                            }
                        }catch (e: Throwable){}
                    }
                }

                //系统内置地址转换
                val gc = Geocoder(AdViewFactory.context, Locale.getDefault())
                // Asks for at most one address, using the factory's context rather than the one
                // given to startLocation.
                result = gc.getFromLocation(location.latitude, location.longitude, 1)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // A null result and an empty list both yield no address, and then nothing is saved.
            val address = if (result == null || result.isEmpty()) null else result[0]

            if (address != null) {
                AdLog.tag("LocationStrategy").debug("native location")
                AdLog.tag("LocationStrategy").debug(address.toString())

                // A null locality is saved as an empty string, which overwrites any earlier local
                // city and is then skipped by getCityNames.
                val city = address.locality ?: ""
                //存储地址
                saveLocalCity(city)
            }
        }

    }

    /**
     * The reply wraps a JSON object in other text, so the object is cut out and its "cname" field
     * stored; any parse failure is swallowed and leaves the saved value unchanged.
     */
    private fun fetchCityBySohu() {
        AdRepository.http.get {
            baseURL = "http://pv.sohu.com/cityjson"
            timeout = 10000L
            data = mapOf("ie" to "utf-8")
            then{
                try {
                    //解析Sohu返回数据
                    val string = it.data
                    // Keeps everything from the first "{" to the last "}" inclusive, e.g. text of
                    // the form var x = {"cname":"A"}; becomes {"cname":"A"}. With no brace,
                    // indexOf gives -1 and substring throws into the catch.
                    val s = string.substring(string.indexOf("{"), string.lastIndexOf("}") + 1)
                    val json = JSONObject(s)
                    val city = json.optString("cname")
                    if (!city.isNullOrEmpty()) {
                        LocationStrategy.saveSohuCity(city)
                    }

                    AdLog.tag("LocationStrategy").debug("sohu location , result = $s , city = $city")
                }catch (e: Throwable){}
            }
        }
    }

    /**
     * Sends no query parameters and parses the whole body as JSON, storing its "city" field when
     * non-empty; failures are swallowed.
     */
    private fun fetchCityByIp() {
        AdRepository.http.get {
            baseURL = "http://iplocation.7654.com/v1"
            timeout = 10000L
            then{
                try {
                    val s = it.data
                    val ipCity = JSONObject(s).optString("city")
                    if (!ipCity.isNullOrEmpty()) {
                        LocationStrategy.saveIpCity(ipCity)
                    }
                    AdLog.tag("LocationStrategy").debug("iplocation location , result = $s , city = $ipCity")
                }
                catch (e: Throwable){}
            }
        }
    }

    /**
     * 新的定位是否可用
     */
    private fun isUsableLocation(loc: Location): Boolean {
        var usable = true
        // A network fix is rejected only when the stored fix is a GPS fix taken after the last
        // request time, i.e. within the current session; with no stored fix every fix is accepted.
        if (lastLocation != null) {
            //只允许更精确的provider接管当前的定位
            val lastOptimal = lastLocation!!.time > lastRequestTime && lastLocation!!.provider == LocationManager.GPS_PROVIDER
            val newInferior = loc.provider == LocationManager.NETWORK_PROVIDER
            if (lastOptimal && newInferior) {
                usable=false
                AdLog.tag("LocationStrategy").debug("inferior location")
            }
        }
        return usable
    }

    /**
     * 非重复坐标
     */
    private fun isNotDuplicate(loc: Location): Boolean {
        var notDuplicated = true
        // With no stored fix every point counts as new; a point under 10 m from the stored one is
        // a duplicate and is never geocoded.
        if (lastLocation != null && distanceMeters(lastLocation!!.latitude, lastLocation!!.longitude, loc.latitude, loc.longitude) < MIN_DISTANCE_METERS) {
            //重复坐标
            notDuplicated = false
            AdLog.tag("LocationStrategy").debug("duplicate location")
        }
        return notDuplicated
    }

    /**
     * 获取点之间距离（米）
     */
    private fun distanceMeters(latitude1: Double, longitude1: Double, latitude2: Double, longitude2: Double): Float {
        // Haversine formula with the earth radius in miles, so r * c is miles and the factor 1609
        // turns it into meters. Example: one degree of latitude gives c ≈ 0.017453, r * c ≈ 69.09
        // miles, about 111,170 m.
        val r = 3958.75 // 地球半径，单位英里

        val dLat = Math.toRadians(latitude2 - latitude1)
        val dLng = Math.toRadians(longitude2 - longitude1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(latitude1)) * cos(Math.toRadians(latitude2)) * sin(dLng / 2) * sin(dLng / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))

        return (r * c).toFloat() * 1609
    }

    /**
     * 检测给定的 Location 是否满足可接受的精度范围
     */
    private fun isAccurate(loc: Location): Boolean {
        // Accuracy is the estimated radius in meters; the test is strict, so exactly 1000 fails,
        // while a fix with no accuracy reports 0 and passes.
        return loc.accuracy < ACCEPTABLE_ACCURACY_METERS
    }

    /**
     * 停止当前的定位更新
     */
    @Synchronized
    private fun stopLocationUpdates() {
        // Synchronized because it is reached from the main thread through onNewLocation and from
        // the Timer thread through run(). A repeat call finds both listeners and the timer already
        // null and only logs.
        if (gpsListener != null) {
            //取消GPS侦听
            locationManager.removeUpdates(gpsListener!!)
        }
        if (networkListener != null) {
            //取消网络侦听
            locationManager.removeUpdates(networkListener!!)
        }
        gpsListener = null
        networkListener = null
        // The timeouts are no longer needed, and cancelling ends the timer's thread.
        locationTimer?.cancel()
        locationTimer = null
        AdLog.tag("LocationStrategy").debug("stop location")
    }

    /**
     *  定位侦听器及超时任务
     */
    class LocationListenerTask  : TimerTask(), LocationListener {

        /**
         * 执行定时任务（超时）
         */
        override fun run() {
            // Runs on the Timer thread 30 s after scheduling; it stops updates only if a listener
            // is still registered, so a timeout after an accepted fix does nothing.
            if (LocationStrategy.gpsListener != null || LocationStrategy.networkListener != null) {
                LocationStrategy.stopLocationUpdates()
            }
        }

        /**
         * 定位发生变化时
         * @param location 新的 Location
         */
        override fun onLocationChanged(location: Location?) {
            // Null updates are ignored; each accepted fix is passed on before the provider is
            // logged.
            if (location != null) {
                LocationStrategy.onNewLocation(location)
                AdLog.tag("LocationStrategy").debug("location , onLocationChanged -> ${location.provider }")
            }
        }

        /**
         * 当定位设备被启用时
         * @param provider 定位设备类型
         */
        override fun onProviderEnabled(provider: String?) {
            // Returns early only when both permissions are missing; with either one granted the
            // newest last-known fix is handled at once.
            if (ContextCompat.checkSelfPermission(
                    AdViewFactory.context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    AdViewFactory.context,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            AdLog.tag("LocationStrategy").debug("location , onProviderEnabled -> $provider")
            //读取最后的定位信息
            val location = LocationStrategy.getLastKnownLocation()
            // Afterwards only this listener is unregistered; its timeout task and the other
            // provider's listener stay active.
            if (location != null) {
                //立即更新
                LocationStrategy.onNewLocation(location)
            }
            //停止更新
            LocationStrategy.locationManager.removeUpdates(this)
        }

        /**
         * 定位设备服务状态发生变化时
         * @param provider 定位设备类型
         * @param status 当前状态
         * @param extras 附加信息
         */
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        /**
         * 定位设备服务被禁用时
         * @param provider 定位设备类型
         */
        override fun onProviderDisabled(provider: String?) {}


    }

    /**
     * apply() writes asynchronously, so a read right after may still see the previous value in
     * storage but not in memory.
     */
    private fun saveLastLocation(location:Location) {
        val sp = AdViewFactory.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("__location__", "${location.latitude},${location.longitude}")
        editor.apply()
    }

    /**
     * The city keys end in b, l, s and i, one per source, and getCityNames reads them in the order
     * l, b, s, i.
     */
    private fun saveBaiduCity(city: String) {
        val sp = AdViewFactory.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("city_name_b", city)
        editor.apply()
    }

    private fun saveLocalCity(city: String) {
        val sp = AdViewFactory.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("city_name_l", city)
        editor.apply()
    }

    private fun saveSohuCity(city: String) {
        val sp = AdViewFactory.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("city_name_s", city)
        editor.apply()
    }

    private fun saveIpCity(city: String) {
        val sp = AdViewFactory.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString("city_name_i", city)
        editor.apply()
    }

    /**
     * Rebuilds a Location from the stored text with only latitude and longitude set, always
     * labelled as the GPS provider whatever the real source was. Missing text gives null, and
     * malformed text throws into the catch, which also returns null.
     */
    fun getSavedLocation(): Location? {
        val sp = AdViewFactory.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = "__location__"
        val value = sp.getString(key, "")

        return try {
            if (value.isNullOrEmpty()) {
                null
            } else {
                val location = Location(LocationManager.GPS_PROVIDER)
                val sub = value.split(",")
                location.latitude = sub[0].toDouble()
                location.longitude = sub[1].toDouble()
                location
            }
        }catch (e: Throwable){
            return null
        }

    }

    /**
     * Joins the non-empty stored names with commas in the fixed order local, remote geocoder, then
     * the two IP-based lookups; duplicates are kept. Example: local "X" and IP "Y" give "X,Y";
     * nothing stored gives an empty string.
     */
    fun getCityNames(): String {
        val results = ArrayList<String>()
        if (!TextUtils.isEmpty(getPrefString("city_name_l"))) {
            results.add(getPrefString("city_name_l"))
        }
        if (!TextUtils.isEmpty(getPrefString("city_name_b"))) {
            results.add(getPrefString("city_name_b"))
        }
        if (!TextUtils.isEmpty(getPrefString("city_name_s"))) {
            results.add(getPrefString("city_name_s"))
        }
        if (!TextUtils.isEmpty(getPrefString("city_name_i"))) {
            results.add(getPrefString("city_name_i"))
        }
        return TextUtils.join(",", results)
    }

    /**
     * A missing key and a null value both come back as an empty string.
     */
    private fun getPrefString(key: String): String {
        return AdViewFactory.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "").orEmpty()
    }

}
