/*
 * Declares the Koin singletons: an ObjectTools built from the context, and the private "default"
 * SharedPreferences with one shared Editor.
 */
package com.symebex.bilimland.di

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.symebex.bilimland.tools.ObjectTools
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val AppModule = module {
    single { ObjectTools(androidContext()) }
    single { getSharedPrefs(androidApplication()) }
    // Opens the same "default" file as the single above, so this single Editor writes to the
    // preferences the app reads.
    single { getSharedPrefs(androidApplication()).edit() }
}

fun getSharedPrefs(androidApplication: Application): SharedPreferences {
    return androidApplication.getSharedPreferences("default", Context.MODE_PRIVATE)
}
