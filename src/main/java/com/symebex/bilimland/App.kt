/*
 * Initializes Paper storage and the Koin container at process start, then has the injected
 * ObjectTools check the app version.
 */
package com.symebex.bilimland

import android.app.Application
import com.symebex.bilimland.di.AppModule
import com.symebex.bilimland.tools.ObjectTools
import io.paperdb.Paper
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class App : Application() {
    /**
     * Lazy delegate: resolved on first read, which must come after startKoin or no module is
     * registered yet.
     */
    val obj: ObjectTools by inject()

    override fun onCreate() {
        super.onCreate()
        Paper.init(this)
        startKoin {
            androidContext(this@App)
            modules(AppModule)
        }
        obj.onCheckAppVersion(this)
    }
}
