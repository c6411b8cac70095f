package ipc;


/**
 * The ethernet module as the console and recovery code name it; EthernetManagerModuleProxy
 * implements it.
 */
public interface EthernetManagerModule extends IEthernetManagerModule {
}
