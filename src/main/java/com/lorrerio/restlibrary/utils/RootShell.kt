/*
 * Runs single shell commands with root through libsu and keeps up to four idle shells for reuse.
 * acquire takes the most recently released shell and probes it with "true", closing dead ones
 * until one answers or the pool is empty, and only then opens a new shell. execute runs one job,
 * closes shells that have stopped answering and returns the others through release. Only takeIdle,
 * release and closeIdleShells lock the pool, while probing and opening happen outside the lock, so
 * concurrent callers can each open their own shell.
 */
package com.lorrerio.restlibrary.utils

import com.topjohnwu.superuser.NoShellException
import com.topjohnwu.superuser.Shell
import kotlin.collections.ArrayDeque

/**
 * Root command access backed by libsu, with a small pool of reusable idle shells.
 */
object RootShell {

    class UnavailableException(command: String) : Exception("Root shell unavailable for: $command")

    private const val OPEN_TIMEOUT_SECONDS = 60L

    /** Upper bound of idle shells kept for reuse. */
    private const val MAX_IDLE_SHELLS = 4

    /**
     * Used as a stack: shells are added and removed at the end, always under the object's lock.
     */
    private val idleShells = ArrayDeque<Shell>()

    /**
     * The command handed to libsu when a new shell is built.
     */
    internal var suCommand: String = "su"

    @JvmStatic
    fun isAvailable(): Boolean {
        // A successful check leaves its shell in the pool, so the next command can reuse it.
        val shell = acquire() ?: return false
        release(shell)
        return true
    }

    /**
     * No root shell makes run throw, while output returns null in the same case.
     */
    @JvmStatic
    fun run(command: String): Int = execute(command)?.code ?: throw UnavailableException(command)

    @JvmStatic
    fun output(command: String): List<String>? = execute(command)?.out

    private fun execute(command: String): Execution? {
        val shell = acquire() ?: return null
        val out = mutableListOf<String>()
        val result = shell.newJob()
            .add(command)
            .to(out)
            .exec()
        // A job that never ran, or exit code 1 from a shell that no longer answers, means the
        // shell is dead: drop it instead of returning it to the pool.
        val code = result.code
        if (code == Shell.Result.JOB_NOT_EXECUTED || (code == 1 && !answers(shell))) {
            shell.close()
            return null
        }
        release(shell)
        return Execution(code, out)
    }

    private fun answers(shell: Shell): Boolean = shell.newJob().add("true").exec().isSuccess

    private fun acquire(): Shell? {
        while (true) {
            val shell = takeIdle() ?: return open()
            // A shell that fails the probe is closed and the loop tries the next idle one.
            if (answers(shell)) return shell
            shell.close()
        }
    }

    @Synchronized
    private fun takeIdle(): Shell? = idleShells.removeLastOrNull()

    private fun open(): Shell? = try {
        val shell = Shell.Builder.create().setTimeout(OPEN_TIMEOUT_SECONDS).build(suCommand)
        // A shell that opens without root is closed, so callers only ever get root shells.
        if (shell.isRoot) shell else {
            shell.close()
            null
        }
    } catch (_: NoShellException) {
        // A failed open counts as root being unavailable instead of an error.
        null
    }

    @Synchronized
    private fun release(shell: Shell) {
        // Once four shells are idle, any further shell is closed instead of kept.
        if (idleShells.size < MAX_IDLE_SHELLS) idleShells.addLast(shell) else shell.close()
    }

    /** Closes every idle shell in the pool. */
    @Synchronized
    internal fun closeIdleShells() {
        // Each pass closes one shell, and the loop returns once the pool is empty.
        while (true) idleShells.removeLastOrNull()?.close() ?: return
    }

    private class Execution(val code: Int, val out: List<String>)
}
