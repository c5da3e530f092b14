package com.daltanor

import android.app.Application

import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory
import com.facebook.imagepipeline.core.DownsampleMode
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.modules.network.CookieJarContainer
import com.facebook.react.modules.network.ForwardingCookieHandler
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.shell.MainPackageConfig
import com.daltanor.ingest.NativeIngestPackage
import com.daltanor.media.NativeMediaPackage

import okhttp3.JavaNetCookieJar

/**
 * Owns the single React host for the process, built lazily on first access.
 */
class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    // The main package config carries the custom image pipeline below; the
    // app's own native packages are added after the auto-linked ones.
    val packages =
        PackageList(this, MainPackageConfig(buildImagePipelineConfig())).packages.apply {
          // Added after the auto-linked packages so the list already holds every linked module
          // first.
          add(NativeIngestPackage())
          add(NativeMediaPackage())
        }
    DefaultReactHost.getDefaultReactHost(applicationContext, packages)
  }

  /**
   * Fresco pipeline with a dedicated, size-capped disk cache and automatic
   * downsampling.
   */
  private fun buildImagePipelineConfig(): ImagePipelineConfig {
    // OkHttp as the image transport, sharing React Native's cookie handling.
    val okHttpClient = OkHttpClientProvider.createClient()
    (okHttpClient.cookieJar as CookieJarContainer).setCookieJar(
        JavaNetCookieJar(ForwardingCookieHandler()))

    // Disk cache in the app cache directory, with smaller caps when the device
    // is low on disk space.
    val diskConfig = DiskCacheConfig.newBuilder(this)
        .setBaseDirectoryPath(cacheDir)
        .setBaseDirectoryName("image_cache")
        .setMaxCacheSize(IMAGE_DISK_CACHE_BYTES)
        .setMaxCacheSizeOnLowDiskSpace(IMAGE_DISK_CACHE_BYTES / 4)
        .setMaxCacheSizeOnVeryLowDiskSpace(IMAGE_DISK_CACHE_BYTES / 16)
        .build()

    val builder = OkHttpImagePipelineConfigFactory.newBuilder(this, okHttpClient)
        // Decode images close to their display size.
        .setDownsampleMode(DownsampleMode.AUTO)
        .setMainDiskCacheConfig(diskConfig)

    // Turns on binary XML decoding in Fresco's experiments, so compiled XML drawables can load
    // through the pipeline.
    builder.experiment().setBinaryXmlEnabled(true)

    return builder.build()
  }

  override fun onCreate() {
    super.onCreate()
    // Must run after super.onCreate so the application context is ready before React Native loads.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }

  /**
   * 512 MiB gives 128 MiB on low disk space and 32 MiB on very low disk space.
   */
  private companion object {
    // Image disk cache ceiling; the low-disk-space caps are fractions of it.
    const val IMAGE_DISK_CACHE_BYTES: Long = 512L * 1024 * 1024
  }
}
