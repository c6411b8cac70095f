package app.job

// Other names the callers use for the task classes of this package.
typealias ArgTask = FunctionArgTask
typealias RunnableTask = FunctionTask
typealias FunctionTask1 = Arg3Task
typealias TaskScope = MessageLoop
