package service;

/** A growing-delay retry policy whose subclass says which failures are worth a retry. */
public abstract class BaseService extends RetryController {
}
