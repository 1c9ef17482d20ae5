/*
 * Provides the app's one OkHttpClient through Hilt. An interceptor adds a Bearer header with the
 * token from AuthRepository to each request. An authenticator answers a 401 by asking
 * AuthRepository for a replacement token and sending the request again once.
 */
package de.valvitor.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import de.valvitor.repositories.AuthRepository
import javax.inject.Singleton
import okhttp3.OkHttpClient

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    /**
     * The one client of the app, the image loader's too. It signs each request in with the stored
     * token; on a 401 it refreshes the tokens once and repeats the request, so a refresh token alone
     * is enough.
     */
    @Provides
    @Singleton
    fun okHttpClient(authRepository: AuthRepository): OkHttpClient {
        // Token refreshes go through this bare client. It has neither the interceptor nor the
        // authenticator, so a refused refresh cannot start another refresh.
        val plain = OkHttpClient()
        return plain.newBuilder()
            .addInterceptor { chain ->
                val token = authRepository.getToken()
                val request = chain.request()
                chain.proceed(
                    if (token.isNullOrBlank()) request
                    else request.newBuilder().header("Authorization", "Bearer $token").build(),
                )
            }
            .authenticator { _, response ->
                if (response.priorResponse != null) return@authenticator null
                // The token that failed is read from the request itself, so refreshTokens can tell
                // whether another call has already replaced it.
                val failedToken = response.request.header("Authorization")?.removePrefix("Bearer ")
                val token = authRepository.refreshTokens(plain, failedToken) ?: return@authenticator null
                response.request.newBuilder().header("Authorization", "Bearer $token").build()
            }
            .build()
    }
}
