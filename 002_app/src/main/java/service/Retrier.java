package service;

/** What a RetryPolicy keeps on a RetryJob between its tries. */
public interface Retrier {
}
