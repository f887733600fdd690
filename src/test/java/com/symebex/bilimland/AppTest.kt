package com.symebex.bilimland

import android.os.Looper
import com.symebex.bilimland.stub.ApiServer
import io.paperdb.Paper
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf

/** Runs the app under Robolectric against the API stand-in; each test starts with no user data. */
@RunWith(AppTestRunner::class)
abstract class AppTest {
    companion object {
        val server: ApiServer by lazy { ApiServer.start() }
    }

    @Before
    fun pointAppAtServer() {
        System.setProperty("bilimland.api.url", server.baseUrl())
    }

    @After
    fun clearApp() {
        Paper.book().destroy()
        stopKoin()
    }

    /** Runs the main looper until [done] holds, while requests run on their own threads. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(20)
        }
    }
}
