package app.json

import java.util.concurrent.Executor

// Runs each command directly on the calling thread.
object DirectExecutor : Executor {
  /**
   * Runs synchronously; exceptions from the command reach the caller and nothing is queued.
   */
  override fun execute(command: Runnable) {
    command.run()
  }
}
