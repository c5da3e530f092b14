// Test stand-in for the React Native host (its runtime's native libraries can't load on a desktop
// JVM): bridge maps as JavaOnlyMap/JavaOnlyArray, a BridgeReactContext whose JS event emitter
// records what the modules emit, and a Promise that records how it was settled.
package com.daltanor

import android.content.Context
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** `Arguments` would build native maps; registered in robolectric.properties. */
@Implements(value = Arguments::class, isInAndroidSdk = false)
class ShadowArguments {
    companion object {
        /**
         * These return plain Java maps and arrays, so modules can build results without a native
         * runtime.
         */
        @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
        @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
    }
}

/** [base] is what the device gives the app (the test application unless a test stands in for it). */
class JsHost(base: Context = RuntimeEnvironment.getApplication()) : BridgeReactContext(base) {
    /** Every event emitted to JS, as (name, payload). */
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()

    /**
     * Always reports an instance, so module code that checks for one goes on to emit events.
     */
    override fun hasActiveReactInstance(): Boolean = true

    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T {
        // Only the device event emitter is stubbed; asking for any other JS module fails this
        // check with IllegalStateException.
        check(jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        // Each emit appends to events, and CopyOnWriteArrayList takes these writes from any
        // thread.
        return DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> events += name to data } as T
    }

    /** The single module that [pkg] creates, as the React host takes it. */
    @Suppress("UNCHECKED_CAST")
    fun <M : NativeModule> module(pkg: ReactPackage): M = pkg.createNativeModules(this).single() as M

    /**
     * Throws ClassCastException when an event of that name carried something other than a map.
     */
    fun payloads(name: String): List<JavaOnlyMap> = events.filter { it.first == name }.map { it.second as JavaOnlyMap }
}

/** Records the first settlement; [await] returns it or fails after [timeoutSec]. */
class JsPromise : Promise {
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null
    private val done = CountDownLatch(1)

    /**
     * True only once settled with no rejection code.
     */
    val resolved: Boolean get() = done.count == 0L && code == null

    fun await(timeoutSec: Long = 20): JsPromise {
        // Fails with IllegalStateException when nothing settles within the timeout.
        check(done.await(timeoutSec, TimeUnit.SECONDS)) { "promise not settled in ${timeoutSec}s" }
        return this
    }

    /**
     * Waits with the default timeout; a rejection or a non-map value fails with the code and
     * message in the error text.
     */
    fun map(): JavaOnlyMap = await().let { value as? JavaOnlyMap ?: error("not a map: code=$code message=$message value=$value") }

    /**
     * The lock and count check let the first settlement win and ignore later ones. The fields are
     * written before countDown, so a thread returning from await sees them.
     */
    @Synchronized private fun settle(v: Any?, c: String?, m: String?) {
        if (done.count == 0L) return
        value = v; code = c; message = m
        done.countDown()
    }

    override fun resolve(value: Any?) = settle(value, null, null)
    override fun reject(code: String, message: String?) = settle(null, code, message)
    override fun reject(code: String, throwable: Throwable?) = settle(null, code, throwable?.message)
    override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code, message)
    /**
     * Rejections that carry no code are recorded under the code "error".
     */
    override fun reject(throwable: Throwable) = settle(null, "error", throwable.message)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = settle(null, "error", throwable.message)
    override fun reject(code: String, userInfo: WritableMap) = settle(null, code, null)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = settle(null, code, throwable?.message)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = settle(null, code, message)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = settle(null, code, message)
    @Deprecated("") override fun reject(message: String) = settle(null, "error", message)
}
