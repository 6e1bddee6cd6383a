package com.github.joeseesun.joka_mobile.modules.mobilekit

import app.view.ByteWriter
import app.view.NativeHandles

/** The MobileKit module that Native.init loads by its INSTANCE. */
object MygoModule : NativeHandles() {
    /** Runs block as the task's coroutine; the task ends by sending what block wrote. */
    @Suppress("UNCHECKED_CAST")
    fun launchTask(task: Long, block: suspend (ByteWriter) -> Unit) =
        runTask(task, block as Function2<ByteWriter, Any?, Any?>)
}
