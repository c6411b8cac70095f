package valberen.ipc;

import ashy.earl.valberen.ValbeRenService;

/**
 * The shell service's binder interface ("ashy.earl.valberen.IValbeRenService": 1 getVersion,
 * 2 getService, 4 installModule) as the server's clients see it; the calls are those of
 * ValbeRenService, and ValbeRenProxy adds installModule.
 */
public interface IValbeRenService extends ValbeRenService {
}
