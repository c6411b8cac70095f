package app.job;

/**
 * What drives a MessageLoop from outside its own threads (LooperPump): the runnable it posts to
 * attach the loop is built with its host.
 */
public interface LoopHost {
}
