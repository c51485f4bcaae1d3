/*
 * Builds Retrofit on the host base URL and the shared HTTP client, then creates ContentService
 * from it, so provideService takes provideRetrofit's result.
 */
package app.remote.network.di

import android.content.Context
import com.calletro.di.component.ComponentHolder
import com.calletro.reactnative.utils.ContentService
import com.calletro.util.server.ServerUtil
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Provides the Retrofit service that downloads plug-in files as text, over the SDK's HTTP client.
 */
class RemoteModule(private val context: Context) {
    /**
     * The OkHttp client comes from the app-wide ComponentHolder, and scalar conversion hands
     * response bodies over as plain strings.
     */
    fun provideRetrofit(): Retrofit = Retrofit.Builder()
        .baseUrl(ServerUtil.getHostBaseUrl())
        .client(ComponentHolder.getInstance().networkComponent.calletro2Client.client)
        .addConverterFactory(ScalarsConverterFactory.create())
        .build()

    fun provideService(retrofit: Retrofit): ContentService = retrofit.create(ContentService::class.java)
}
