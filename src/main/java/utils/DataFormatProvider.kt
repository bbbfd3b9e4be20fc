/*
 * Reaches the Hilt singleton graph through an entry point, so code that is not built by injection
 * can still get the serialization format.
 */
package utils

import android.content.Context
import app.serialization.SerializationInterface
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * Gives classes that are not injected the app's serialization format.
 */
class DataFormatProvider(private val applicationContext: Context) {

    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface DataFormatComponent {
        fun getDataFormat(): SerializationInterface
    }

    /**
     * Looks up the entry point on every call; it needs the application to be a Hilt application.
     */
    fun get(): SerializationInterface =
        EntryPointAccessors.fromApplication(applicationContext, DataFormatComponent::class.java).getDataFormat()
}
